/*
 * One sample of how many gstores a database of a cluster holds, taken at the given local time
 * text. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

/**
 * 数据库存储增量
 */
@Data
public class CmDbIncrease {

    private Long cid;//集群id
    private Long dbId;//数据库id
    private String dbName;//数据库名
    private Long num;//存储个数
    private String time;//采集时间
}
