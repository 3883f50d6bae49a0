/*
 * One stored sample of a cluster's total session count, taken at the given local time text
 * (yyyy-MM-dd HH:mm:ss). Lombok generates the accessors and an all-arguments constructor.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 集群会话数报告
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterSessionReport {

    private Long cid;//集群id
    private Integer sessionNum;//会话数
    private String time;//采集时间

    /**
     * 会话数，insertSessionReport 以 total 读取
     */
    public Integer getTotal() {
        return sessionNum;
    }
}
