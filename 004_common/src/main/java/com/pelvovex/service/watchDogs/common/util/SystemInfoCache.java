/*
 * Spring component that rebuilds a snapshot of OS, JVM, CPU, memory, disk and network figures
 * every five seconds and keeps the latest one in a volatile field for readers. Each run builds a
 * fresh response object and only then swaps it in, so a reader never sees a half-filled snapshot.
 * The field stays null until the first run succeeds, and a failed run keeps the previous snapshot.
 */
package com.pelvovex.service.watchDogs.common.util;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.pelvovex.service.watchDogs.common.dto.JvmInfo;
import com.pelvovex.service.watchDogs.common.dto.OSInfo;
import com.pelvovex.service.watchDogs.common.dto.OSRuntimeInfo;
import com.pelvovex.service.watchDogs.common.dto.SystemRuntimeInfoResponse;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 用于缓存系统信息的组件
 */
@Component
public class SystemInfoCache {

    private static final Logger log = LoggerFactory.getLogger(SystemInfoCache.class);

    /**
     * 缓存的系统运行时信息
     */
    @Getter
    private volatile SystemRuntimeInfoResponse cachedSystemInfo;

    /**
     * 每5秒更新一次系统信息缓存
     */
    @Scheduled(fixedRate = 5000)
    public void updateSystemInfo() {
        // Any exception in any step aborts only this run; nothing is assigned, so readers keep the
        // last good snapshot.
        try {

            // 获取JVM信息
            JvmInfo jvmInfo = SystemInfoUtil.getJvmInfo();
            OSInfo systemInfo = SystemInfoUtil.getSystemInfo();
            String bootTime = systemInfo.getBootTime();
            // Stays empty when no boot time is reported; otherwise the boot time must match
            // yyyy-MM-dd HH:mm:ss, and the elapsed time up to now is turned into a readable
            // duration string.
            String runTime = "";
            if (StrUtil.isNotEmpty(bootTime)) {
                DateTime dateTime = DateUtil.parse(bootTime, "yyyy-MM-dd HH:mm:ss");
                runTime = DateUtil.formatBetween(dateTime, DateUtil.date());
            }
            // 获取运行时信息
            OSRuntimeInfo runtimeInfo = SystemInfoUtil.getOSRuntimeInfo();
            SystemRuntimeInfoResponse systemInfoNext = new SystemRuntimeInfoResponse();
            // 设置操作系统信息
            systemInfoNext.setOsInfo(systemInfo);
            // 设置JVM信息
            systemInfoNext.setJvmInfo(jvmInfo);
            systemInfoNext.setRunTime(runTime);

            // formatRate returns text that is parsed back to a double; if that text is not
            // numeric, parseDouble throws and the whole run is skipped.
            systemInfoNext.setCpuUsage(Double.parseDouble(SystemInfoUtil.formatRate(runtimeInfo.getCpuUsage())));
            systemInfoNext.setCpuMaxFreq(runtimeInfo.getCpuMaxFreq());
            systemInfoNext.setCpuCurrentFreq(runtimeInfo.getCpuCurrentFreq());
            systemInfoNext.setTotalMemory(runtimeInfo.getTotalMemory());
            systemInfoNext.setUsedMemory(runtimeInfo.getUsedMemory());
            // Memory usage is a fraction from 0 to 1, e.g. 4 GiB used of 16 GiB gives 0.25; a
            // total of 0 is reported as 0.0 instead of dividing by zero.
            if(runtimeInfo.getTotalMemory()>0) {
                systemInfoNext.setMemoryUsage(runtimeInfo.getUsedMemory() * 1.0 / runtimeInfo.getTotalMemory());
            }else {
                systemInfoNext.setMemoryUsage(0.0);
            }
            systemInfoNext.setSwapTotalMemory(runtimeInfo.getSwapTotalMemory());
            systemInfoNext.setSwapUsedMemory(runtimeInfo.getSwapUsedMemory());
            systemInfoNext.setDisksList(runtimeInfo.getDisksList());
            systemInfoNext.setNetworkInfos(SystemInfoUtil.getNetworkInfo());

            // The fully built object is published in one assignment to the volatile field, so the
            // getter returns either the old or the new complete snapshot.
            synchronized (this) {
                cachedSystemInfo = systemInfoNext;
            }
        } catch (Exception e) {
            // 发生异常时记录日志，但不中断定时任务
            log.error("更新系统信息时发生异常 {}", e.getMessage());
        }
    }

}
