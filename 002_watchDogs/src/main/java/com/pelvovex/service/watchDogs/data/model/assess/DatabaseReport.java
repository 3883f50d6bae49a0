/*
 * Top-level assessment report combining task metadata, an overview, one profile per database and a
 * summary.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

@Data
public class DatabaseReport {
    // 任务名称
    private String taskName;
    private String exportTime;

    private String sourceDbType;

    /**
     * Defaults to XUGUDB; a setter call can replace it.
     */
    private String targetDbType = "XUGUDB";

    private String migrationDifficultyLevel;
    private ReportDescription description;
    private DatabaseOverview overview;
    private List<DatabaseProfile> profiles;
    private ReportSummary summary;
}
