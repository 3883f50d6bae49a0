/*
 * Holds one snapshot of host runtime metrics (JVM and OS details, uptime, CPU, memory, swap, disk
 * and network lists) together with database counts, returned as a response; it computes nothing
 * itself.
 */
package com.pelvovex.service.watchDogs.common.dto;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field; primitive
 * fields read as zero until set, while cpuUsage, being a boxed Double, stays null like the object
 * fields.
 */
@Data
public class SystemRuntimeInfoResponse {

    /**
     * 系统端 JVM 虚拟机信息
     */
    private JvmInfo jvmInfo;

    /**
     * 系统端 OS 操作系统信息
     */
    private OSInfo osInfo;

    /**
     * 系统端运行时长
     */
    private String runTime;

    /**
     * CPU使用率
     */
    private Double cpuUsage;

    /**
     * CPU 最大频率
     */
    private String cpuMaxFreq;

    /**
     * CPU 当前频率
     */
    private String cpuCurrentFreq;

    /**
     * 总内存大小
     */
    private long totalMemory;

    /**
     * 已使用内存大小
     */
    private long usedMemory;

    /**
     * 内存使用率
     */
    private double memoryUsage;

    /**
     * 总交换内存大小
     */
    private long swapTotalMemory;

    /**
     * 已使用交换内存大小
     */
    private long swapUsedMemory;

    /**
     * 磁盘信息
     */
    private List<DisksInfo> disksList;


    /**
     * 网络信息
     */
    private List<NetworkInfo> networkInfos;

    /**
     * 数据库库数量
     */
    private int drivesNumber;

    /**
     * 数据库链路数量
     */
    private int linksNumber;

    /**
     * 数据库版本号
     */
    private int versionNumber;

    /**
     * 表数量
     */
    private int resourceNumber;
}
