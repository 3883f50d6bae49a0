/*
 * Describes one database driver by type, version, driver class name, path and the names of its JAR
 * files, with Swagger labels for each property and a Lombok builder.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.driver;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DatabaseTypeDriverVO {
    /**
     * The id is a primitive int, so it defaults to 0 rather than null when it is not set.
     */
    @ApiModelProperty(value = "id")
    private int id;
    @ApiModelProperty(value = "驱动类型")
    private String driverType;
    @ApiModelProperty(value = "驱动版本")
    private String driverVersion;
    @ApiModelProperty(value = "驱动类名")
    private String driverClass;
    @ApiModelProperty(value = "版本路径")
    private String driverPath;
    @ApiModelProperty(value = "驱动JAR")
    private List<String> jarFiles;
}
