/*
 * Pairs a cluster name with its per-user connection count text and with the data and send times,
 * mapped to JSON by fastjson under uppercase keys.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class QX_DI_USER {
    @JSONField(name = "CLUSTER_NAME")
    private String CLUSTER_NAME;
    /**
     * Held as a String, so its content passes through here without any parsing.
     */
    @JSONField(name = "USER_CONNECT_COUNT")
    private String USER_CONNECT_COUNT;
    @JSONField(name = "DATA_TIME")
    private Date DATA_TIME;
    @JSONField(name = "SEND_TIME")
    private Date SEND_TIME;

    /**
     * The only constructor takes all four values and checks none of them, so null arguments are
     * stored as they are. With no no-argument constructor, every instance starts fully assigned by
     * its caller.
     */
    public QX_DI_USER(String CLUSTER_NAME, String USER_CONNECT_COUNT, Date DATA_TIME, Date SEND_TIME) {
        this.CLUSTER_NAME = CLUSTER_NAME;
        this.USER_CONNECT_COUNT = USER_CONNECT_COUNT;
        this.DATA_TIME = DATA_TIME;
        this.SEND_TIME = SEND_TIME;
    }

    public String getCLUSTER_NAME() {
        return CLUSTER_NAME;
    }

    public void setCLUSTER_NAME(String CLUSTER_NAME) {
        this.CLUSTER_NAME = CLUSTER_NAME;
    }

    public String getUSER_CONNECT_COUNT() {
        return USER_CONNECT_COUNT;
    }

    public void setUSER_CONNECT_COUNT(String USER_CONNECT_COUNT) {
        this.USER_CONNECT_COUNT = USER_CONNECT_COUNT;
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
}
