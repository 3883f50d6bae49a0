/*
 * Carries cluster-level status as a fastjson payload. Every field is a String, including counts,
 * disk figures and timestamps, and each @JSONField fixes the upper-case JSON key. Plain getters
 * and setters expose the fields, and toString prints all nine values in declaration order.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @Description="集群信息DI"
 */
public class QX_DI_ClusterInfo {
    /**
     * The annotation ties the key to the field's own upper-case name, so the key does not depend
     * on how the serializer would derive a name from the getter.
     */
    @JSONField(name="CLUSTER_NAME")
    private String CLUSTER_NAME;

    @JSONField(name="CLUSTER_STATUS")
    private String CLUSTER_STATUS;

    @JSONField(name="NODES_STATUS")
    private String NODES_STATUS;

    /**
     * The count is kept as text, and nothing here parses it or checks its range, so a non-numeric
     * value passes through unchanged.
     */
    @JSONField(name="NODES_COUNT")
    private String NODES_COUNT;

    /**
     * DATA_TIME and SEND_TIME are plain strings, so their format is whatever the producer writes,
     * and no conversion to a date happens here.
     */
    @JSONField(name="DATA_TIME")
    private String DATA_TIME;

    @JSONField(name="SEND_TIME")
    private String SEND_TIME;

    /**
     * The three disk fields are set independently: CLUSTER_DISK_USAGE is never computed from RAM
     * and USED.
     */
    @JSONField(name="CLUSTER_DISK_RAM")
    private String CLUSTER_DISK_RAM;

    @JSONField(name="CLUSTER_DISK_USED")
    private String CLUSTER_DISK_USED;

    @JSONField(name="CLUSTER_DISK_USAGE")
    private String CLUSTER_DISK_USAGE;

    public String getCLUSTER_NAME(){
        return CLUSTER_NAME;
    }
    public void setCLUSTER_NAME(String CLUSTER_NAME){
        this.CLUSTER_NAME = CLUSTER_NAME;
    }

    public String getCLUSTER_STATUS(){
        return CLUSTER_STATUS;
    }

    public void setCLUSTER_STATUS(String CLUSTER_STATUS){
        this.CLUSTER_STATUS = CLUSTER_STATUS;
    }

    public String getNODES_STATUS(){
        return NODES_STATUS;
    }

    public void setNODES_STATUS(String NODES_STATUS){
        this.NODES_STATUS = NODES_STATUS;
    }

    public String getNODES_COUNT(){
        return NODES_COUNT;
    }

    public void setNODES_COUNT(String NODES_COUNT){
        this.NODES_COUNT = NODES_COUNT;
    }

    public String getDATA_TIME(){
        return DATA_TIME;
    }

    public void setDATA_TIME(String DATA_TIME){
        this.DATA_TIME = DATA_TIME;
    }

    public String getSEND_TIME(){
        return SEND_TIME;
    }

    public void setSEND_TIME(String SEND_TIME){
        this.SEND_TIME = SEND_TIME;
    }

    public String getCLUSTER_DISK_RAM(){
        return CLUSTER_DISK_RAM;
    }

    public void setCLUSTER_DISK_RAM(String CLUSTER_DISK_RAM){
        this.CLUSTER_DISK_RAM = CLUSTER_DISK_RAM;
    }

    public String getCLUSTER_DISK_USED(){
        return CLUSTER_DISK_USED;
    }

    public void setCLUSTER_DISK_USED(String CLUSTER_DISK_USED){
        this.CLUSTER_DISK_USED = CLUSTER_DISK_USED;
    }

    public String getCLUSTER_DISK_USAGE(){
        return CLUSTER_DISK_USAGE;
    }

    public void setCLUSTER_DISK_USAGE(String CLUSTER_DISK_USAGE){
        this.CLUSTER_DISK_USAGE = CLUSTER_DISK_USAGE;
    }

    @Override
    public String toString() {
        return "QX_DI_ClusterInfo{" +
                "CLUSTER_NAME='" + CLUSTER_NAME + '\'' +
                ", CLUSTER_STATUS='" + CLUSTER_STATUS + '\'' +
                ", NODES_STATUS='" + NODES_STATUS + '\'' +
                ", NODES_COUNT='" + NODES_COUNT + '\'' +
                ", DATA_TIME='" + DATA_TIME + '\'' +
                ", SEND_TIME='" + SEND_TIME + '\'' +
                ", CLUSTER_DISK_RAM='" + CLUSTER_DISK_RAM + '\'' +
                ", CLUSTER_DISK_USED='" + CLUSTER_DISK_USED + '\'' +
                ", CLUSTER_DISK_USAGE='" + CLUSTER_DISK_USAGE + '\'' +
                '}';
    }
}
