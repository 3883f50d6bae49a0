/*
 * Holds statistics for each database, one combined total entry and user role statistics.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

/**
 * 数据库统计信息类（支持多个数据库的独立统计）
 */
@Data
public class DatabaseStats {
    private List<DatabaseInfo> databases;
    private DatabaseInfo total;
    private UserRoleStats userRoleStats;
}
