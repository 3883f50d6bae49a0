/*
 * Carries a cluster's import-monitoring record for fastjson: the cluster name, the import list as
 * one String, and the data and send times as java.util.Date, with each JSON key fixed by
 * @JSONField.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

/**
 * @Description="数据导入信息实时监控DI"
 */
public class QX_DI_IMPORT {
    @JSONField(name="CLUSTER_NAME")
    private String clusterName;

    /**
     * The whole list is a single String, and this class leaves any inner structure to the producer
     * and consumer.
     */
    @JSONField(name="IMPORT_LIST")
    private String importList;

    /**
     * The field is named dateTime but its JSON key is DATA_TIME, so renaming the field leaves the
     * payload unchanged.
     */
    @JSONField(name="DATA_TIME")
    private Date dateTime;

    @JSONField(name="SEND_TIME")
    private Date sendTime;

    public String getClusterName(){
        return clusterName;
    }
    public void setClusterName(String clusterName){
        this.clusterName = clusterName;
    }

    public String getImportList(){
        return importList;
    }

    public void setImportList(String importList){
        this.importList = importList;
    }

    public Date getDateTime(){
        return dateTime;
    }

    public void setDateTime(Date dateTime){
        this.dateTime = dateTime;
    }

    public Date getSendTime(){
        return sendTime;
    }

    public void setSendTime(Date sendTime){
        this.sendTime = sendTime;
    }

}
