/*
 * Carries one cluster's response-time sample between Java objects and JSON through fastjson. Each
 * field's @JSONField fixes its JSON key to the uppercase name, and the plain getters and setters
 * let the serializer read and fill it.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class QX_DI_SQL {
    @JSONField(name = "CLUSTER_NAME")
    private String CLUSTER_NAME;
    /**
     * RESPTIME is kept as a String, so its text is stored as received, with no numeric parsing or
     * range check here.
     */
    @JSONField(name = "RESPTIME")
    private String RESPTIME;
    @JSONField(name = "DATA_TIME")
    private Date DATA_TIME;
    @JSONField(name = "SEND_TIME")
    private Date SEND_TIME;

    public String getCLUSTER_NAME() {
        return CLUSTER_NAME;
    }

    public void setCLUSTER_NAME(String CLUSTER_NAME) {
        this.CLUSTER_NAME = CLUSTER_NAME;
    }

    public String getRESPTIME() {
        return RESPTIME;
    }

    public void setRESPTIME(String RESPTIME) {
        this.RESPTIME = RESPTIME;
    }

    public Date getDATA_TIME() {
        return DATA_TIME;
    }

    public void setDATA_TIME(Date DATA_TIME) {
        this.DATA_TIME = DATA_TIME;
    }

    public Date getSEND_TIME() {
        return SEND_TIME;
    }

    public void setSEND_TIME(Date SEND_TIME) {
        this.SEND_TIME = SEND_TIME;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and dates use Date.toString, so a missing cluster
        // name prints as CLUSTER_NAME='null'.
        return "QX_DI_SQL{" +
                "CLUSTER_NAME='" + CLUSTER_NAME + '\'' +
                ", RESPTIME='" + RESPTIME + '\'' +
                ", DATA_TIME=" + DATA_TIME +
                ", SEND_TIME=" + SEND_TIME +
                '}';
    }
}
