/*
 * One constant of ResourceEnum.CPU_TYPE as offered to the page: its code, architecture name and
 * description.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.dbhub;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoDbHubCpuTypeEnumVO {

    private Integer code;

    private String name;

    private String description;
}
