/*
 * Request payload that pairs one schema name with the list of per-table configurations, built
 * through Lombok-generated accessors or builder.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TaskConfigCreateReqVo {
    private String schema;

    private List<TableConfigReqVo> tableConfigs;
}
