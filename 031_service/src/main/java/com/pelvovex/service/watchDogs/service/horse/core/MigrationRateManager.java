/*
 * Keeps one MigrationRate per task id in a concurrent map and routes byte counts to it by id.
 * Calls for ids that are not registered are silently ignored. getAllMigrationRate recalculates
 * every task before returning the map.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 迁移速率管理器
 */
@Component
public class MigrationRateManager {
    private final Map<Long, MigrationRate> migrationRateMap = new ConcurrentHashMap<>();


    public void registerTask(Long taskId) {
        // Replaces any existing entry for the same id and stops that entry's push loop.
        MigrationRate previous = migrationRateMap.put(taskId, new MigrationRate(taskId));
        if (previous != null) {
            previous.stopPush();
        }
    }

    // 取消注册迁移任务
    public void unregisterTask(Long taskId) {
        MigrationRate migrationRate = migrationRateMap.get(taskId);
        if (migrationRate != null) {
            // Stopping first lets a running push loop exit on its next flag check before the entry
            // is dropped.
            migrationRate.stopPush();
            migrationRateMap.remove(taskId, migrationRate);
        }
    }

    public MigrationRate getMigrationRate(Long taskId) {
        return migrationRateMap.get(taskId);
    }

    public void addBytesRead(Long taskId, Long startTimeMs, Long endTimeMs, long newBytes) {
        MigrationRate migrationRate = migrationRateMap.get(taskId);
        if (migrationRate != null) {
            migrationRate.addBytesRead(newBytes);
            // The read total drives the read rate; the window records the same bytes along with
            // their time span.
            migrationRate.getReadCouter().recordCompletedTask(startTimeMs, endTimeMs, newBytes);
        }
    }

    public void addBytesWritten(Long taskId, Long startTimeMs, Long endTimeMs, long newBytes) {
        MigrationRate migrationRate = migrationRateMap.get(taskId);
        if (migrationRate != null) {
            // Only the window feeds the write rate calculation.
            migrationRate.getWriteCouter().recordCompletedTask(startTimeMs, endTimeMs, newBytes);
            migrationRate.addBytesWritten(newBytes);
        }
    }

    public Map<Long, MigrationRate> getAllMigrationRate() {
        for (Map.Entry<Long, MigrationRate> entry : migrationRateMap.entrySet()) {
            MigrationRate migrationRate = entry.getValue();
            migrationRate.calculateRates();
        }
        // Returns the live map rather than a copy, so callers see later registrations and
        // removals.
        return migrationRateMap;
    }
}
