/*
 * Bundles init parameters, database and table statistics and the compatibility analysis in one
 * Lombok @Data object.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

// 数据库概览类
@Data
public class DatabaseOverview {
    private List<InitParam> initParams;
    private DatabaseStats databaseStats;
    private TableStats tableStats;
    private CompatibilityAnalysis compatibility;
}
