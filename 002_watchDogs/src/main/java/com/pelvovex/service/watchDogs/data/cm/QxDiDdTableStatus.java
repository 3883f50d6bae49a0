/*
 * Carries a per-cluster table-status count with its data and send times as a plain bean, filled by
 * the four-argument constructor or by setters after the empty one. The fastjson annotations decide
 * the JSON key of each field independently of its Java name.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class QxDiDdTableStatus {
    @JSONField(name = "CLUSTER_NAME")
    private String clusterName;
    /**
     * The key GASTORE_NUM is spelled differently from the field gstoreNum; only this annotation
     * links them, so the key text must stay as written.
     */
    @JSONField(name = "GASTORE_NUM")
    private String gstoreNum;
    @JSONField(name = "DATA_TIME")
    private Date dataTime;
    @JSONField(name = "SEND_TIME")
    private Date sendTime;

    public QxDiDdTableStatus() {
    }

    public QxDiDdTableStatus(String clusterName, String gstoreNum, Date dataTime, Date sendTime) {
        this.clusterName = clusterName;
        this.gstoreNum = gstoreNum;
        this.dataTime = dataTime;
        this.sendTime = sendTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getGstoreNum() {
        return gstoreNum;
    }

    public void setGstoreNum(String gstoreNum) {
        this.gstoreNum = gstoreNum;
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
