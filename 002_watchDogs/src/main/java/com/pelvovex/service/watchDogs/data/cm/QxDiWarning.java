/*
 * Carries a cluster's warnings with their data and send times as a plain bean, filled by the
 * four-argument constructor or by setters after the empty one. The fastjson annotations map each
 * field to an upper-case JSON key.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class QxDiWarning {
    @JSONField(name = "CLUSTER_NAME")
    private String clusterName;
    /**
     * The warnings travel as one String, not a collection, so any splitting into items happens
     * outside this class.
     */
    @JSONField(name = "WARNING_LIST")
    private String warningList;
    /**
     * The field is named dateTime but is bound to the key DATA_TIME, matching the other records'
     * dataTime.
     */
    @JSONField(name = "DATA_TIME")
    private Date dateTime;
    @JSONField(name = "SEND_TIME")
    private Date sendTime;

    public QxDiWarning() {
    }

    public QxDiWarning(String clusterName, String warningList, Date dateTime, Date sendTime) {
        this.clusterName = clusterName;
        this.warningList = warningList;
        this.dateTime = dateTime;
        this.sendTime = sendTime;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getWarningList() {
        return warningList;
    }

    public void setWarningList(String warningList) {
        this.warningList = warningList;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
