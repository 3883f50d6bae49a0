/*
 * Computes an overall completion percentage from item counts across modules. Each module's total
 * and processed counts live in maps, and two atomic running sums are adjusted by deltas whenever a
 * module's numbers change, so the overall figure needs no iteration. setModuleTotalItems should
 * run for a module before its processed count is reported, because processed counts are clamped to
 * the module's total and an unknown module counts as total 0.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DynamicProgressCalculator {

    private final ConcurrentHashMap<String, Integer> moduleTotalItems;
    private final ConcurrentHashMap<String, Integer> moduleProcessedItems;
    private final AtomicInteger totalItems;
    private final AtomicInteger processedItems;


    public DynamicProgressCalculator() {
        this.moduleTotalItems = new ConcurrentHashMap<>();
        this.moduleProcessedItems = new ConcurrentHashMap<>();
        this.totalItems = new AtomicInteger(0);
        this.processedItems = new AtomicInteger(0);

    }

    /**
     * 设置模块总项目数
     */
    public void setModuleTotalItems(String module, Integer total) {
        // 验证参数
        if (total == null || total < 0) {
            // A null or negative total is treated as 0, so a module can be registered with no
            // items and adds nothing to the sum.
            total = 0;
        }

        // 如果模块已存在，先移除旧的总数
        if (moduleTotalItems.containsKey(module)) {
            // The old total is subtracted before the new one is added, so re-registering does not
            // double count. For example, 100 then 80 moves the sum 100 → 0 → 80.
            totalItems.addAndGet(-moduleTotalItems.get(module));
        }

        moduleTotalItems.put(module, total);
        Integer oldModuleProcessed = moduleProcessedItems.put(module, 0);
        if (oldModuleProcessed != null) {
            processedItems.addAndGet(-oldModuleProcessed);
        }
        totalItems.addAndGet(total);
    }

    /**
     * 更新模块已处理项目数
     */
    public void updateModuleProcessedItems(String module, Integer processed) {
        if (processed == null || processed < 0) {
            processed = 0;
        }

        // 确保不超过总数
        int moduleTotal = moduleTotalItems.getOrDefault(module, 0);
        // Clamps to the registered total: with a total of 50, reporting 60 stores 50.
        if (processed > moduleTotal) {
            processed = moduleTotal;
        }

        // put returns the previous count, so only the difference is applied. For example, old 20
        // and new 35 adds 15; a first report adds the whole value.
        Integer oldProcessed = moduleProcessedItems.put(module, processed);
        if (oldProcessed != null) {
            processedItems.addAndGet(processed - oldProcessed);
        } else {
            processedItems.addAndGet(processed);
        }
    }

    /**
     * 增加模块已处理项目数
     */
    public synchronized void incrementModuleProcessedItems(String module, Integer increment) {
        if (increment == null || increment < 0) {
            increment = 0;
        }

        int currentProcessed = moduleProcessedItems.getOrDefault(module, 0);
        // Goes through updateModuleProcessedItems so the same clamping and delta bookkeeping apply
        // to increments.
        updateModuleProcessedItems(module, currentProcessed + increment);
    }

    /**
     * 计算总体进度百分比
     */
    public int calculateOverallProgress() {
        // 当总数为0时返回0
        if (totalItems.get() <= 0) {
            return 0;
        }

        // 计算总体进度百分比
        return (int) Math.round(processedItems.get() * 100.0 / totalItems.get());
    }

    /**
     * 获取进度信息
     */
    public String getProgressInfo() {
        return String.format("总进度: %d/%d (%d%%)",
                processedItems.get(),
                totalItems.get(),
                calculateOverallProgress());
    }

    /**
     * 获取模块进度信息
     */
    public String getModuleProgressInfo(String module) {
        int moduleTotal = moduleTotalItems.getOrDefault(module, 0);
        int moduleProcessed = moduleProcessedItems.getOrDefault(module, 0);
        int progress = moduleTotal > 0 ? (int) Math.round(moduleProcessed * 100.0 / moduleTotal) : 0;

        return String.format("%s: %d/%d (%d%%)", module, moduleProcessed, moduleTotal, progress);
    }

    /**
     * 获取总项目数
     */
    public int getTotalItems() {
        return totalItems.get();
    }

    /**
     * 获取已处理项目数
     */
    public int getProcessedItems() {
        return processedItems.get();
    }

    /**
     * 获取模块总项目数
     */
    public int getModuleTotalItems(String module) {
        return moduleTotalItems.getOrDefault(module, 0);
    }

    /**
     * 获取模块已处理项目数
     */
    public int getModuleProcessedItems(String module) {
        return moduleProcessedItems.getOrDefault(module, 0);
    }
}
