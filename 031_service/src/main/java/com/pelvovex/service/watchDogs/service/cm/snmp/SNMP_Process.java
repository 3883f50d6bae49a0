/*
 * One process found on a host over SNMP: host address, cluster name, pid and process name, its
 * CPU time and share of the host's CPU time, and its memory and share of the host memory. When
 * the process is missing, SnmpUtil returns a placeholder whose process name holds the warning
 * text.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import java.io.Serializable;

import lombok.Data;

@Data
public class SNMP_Process implements Serializable {
    //主机IP
    private String ip;
    //集群名称
    private String clusterName;
    //进程号
    private String pid;
    //进程名称
    private String pName;
    //进程CPU时间
    private String cpuTime;
    //进程CPU使用率（%）
    private Double cpuUsed;
    //进程内存
    private String mem;
    //进程内存使用率（%）
    private Double memUsed;
}
