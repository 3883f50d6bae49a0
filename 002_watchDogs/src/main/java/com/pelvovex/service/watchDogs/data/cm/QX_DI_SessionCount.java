/*
 * Holds one cluster's connection snapshot for fastjson: a total connection count, a per-node count
 * text and a node count, each stamped with data and send times. @JSONField fixes the keys, and the
 * accessors are plain, with no checks that the totals agree with each other.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class QX_DI_SessionCount {
    @JSONField(name = "CLUSTER_NAME")
    private String CLUSTER_NAME;
    @JSONField(name = "CONNECT_COUNT")
    private int CONNECT_COUNT;
    @JSONField(name = "NODES_CONCOUNTS")
    private String NODES_CONCOUNTS;
    @JSONField(name = "NODES_COUNT")
    private Integer NODES_COUNT;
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

    public int getCONNECT_COUNT() {
        return CONNECT_COUNT;
    }

    public void setCONNECT_COUNT(int CONNECT_COUNT) {
        this.CONNECT_COUNT = CONNECT_COUNT;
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

    public String getNODES_CONCOUNTS() {
        return NODES_CONCOUNTS;
    }

    public void setNODES_CONCOUNTS(String NODES_CONCOUNTS) {
        this.NODES_CONCOUNTS = NODES_CONCOUNTS;
    }

    public Integer getNODES_COUNT() {
        return NODES_COUNT;
    }

    public void setNODES_COUNT(Integer NODES_COUNT) {
        this.NODES_COUNT = NODES_COUNT;
    }

    @Override
    public String toString() {
        // The text shows the cluster name, the connection count and both timestamps. The two node
        // fields are not part of it.
        return "QX_DI_SessionCount{" +
                "CLUSTER_NAME='" + CLUSTER_NAME + '\'' +
                ", CONNECT_COUNT=" + CONNECT_COUNT +
                ", DATA_TIME=" + DATA_TIME +
                ", SEND_TIME=" + SEND_TIME +
                '}';
    }
}
