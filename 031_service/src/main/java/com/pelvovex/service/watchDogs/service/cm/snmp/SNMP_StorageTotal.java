/*
 * Storage totals of one host read over SNMP, one object for memory ("mem") and one for disk
 * ("dsk"): total and used size in KB, for memory also the free, buffer and cache values, and the
 * storage rows the totals were built from.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import java.io.Serializable;
import java.util.Vector;

import lombok.Data;

@Data
public class SNMP_StorageTotal implements Serializable {
    //类型：mem内存，dsk磁盘
    private String name;
    //总大小
    private long total;
    //已使用大小
    private long used;
    //空闲大小
    private long free;
    //缓冲区大小
    private long buffer;
    //缓存大小
    private long cache;
    //明细
    private Vector<SNMP_Storage> detailList = new Vector<>();

    public SNMP_StorageTotal() {
    }

    public SNMP_StorageTotal(String name) {
        this.name = name;
    }
}
