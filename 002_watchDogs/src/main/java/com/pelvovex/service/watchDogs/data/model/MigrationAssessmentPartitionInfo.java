/*
 * The partitioned-table facts of an assessed source database as a metadata provider returns
 * them.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

/**
 * 迁移评估分区表信息
 */
@Data
public class MigrationAssessmentPartitionInfo {
}
