/*
 * Gathers the input for creating a driver, namely its type, version, class and path, plus JAR file
 * names and JAR file ids.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.driver;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nothing here links fileName to fileIdList by position or checks that the two lists are the same
 * length.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DriveCreateVo {
    //驱动类型
    private String driverType;
    //驱动版本
    private String driverVersion;
    //驱动类
    private String driverClass;
    //驱动路径
    private String driverPath;
    //jar包名称
    private List<String> fileName;
    //驱动jar包id列表
    private List<Long> fileIdList;


}
