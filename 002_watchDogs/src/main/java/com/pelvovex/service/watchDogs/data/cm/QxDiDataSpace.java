/*
 * Carries one data-space usage record for a cluster as a plain bean, using the four-argument
 * constructor or the empty one plus setters. The fastjson annotations bind camel-case fields to
 * upper-case JSON keys, so the key names, not the field names, fix the wire format.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

/**
 * 数据空间使用情况表
 */
public class QxDiDataSpace {
    @JSONField(name = "CLUSTER_NAME")
    private String clusterName;
    @JSONField(name = "DATA_SPACE")
    private String dataSpace;
    @JSONField(name = "DATA_TIME")
    private Date dataTime;
    /**
     * Both dates are stored as the given Date references; the constructor, getters and setters
     * share the same mutable object rather than copying it.
     */
    @JSONField(name = "SEND_TIME")
    private Date sendTime;

    public QxDiDataSpace() {
    }

    public QxDiDataSpace(String clusterName, String dataSpace, Date dataTime, Date sendTime) {
        this.clusterName = clusterName;
        this.dataSpace = dataSpace;
        this.dataTime = dataTime;
        this.sendTime = sendTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDataSpace() {
        return dataSpace;
    }

    public void setDataSpace(String dataSpace) {
        this.dataSpace = dataSpace;
    }

    public Date getDataTime() {
        return dataTime;
    }

    public void setDataTime(Date dataTime) {
        this.dataTime = dataTime;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
