/*
 * Collects one batch of rows, either as object arrays or as raw byte arrays, in two separate lists
 * that callers fill with add, read through the getters and empty with clear.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import java.util.LinkedList;
import java.util.List;

public class BatchDbData {

    private List<Object[]> dataList = new LinkedList<>();

    private List<byte[]> dataStreamList = new LinkedList<>();

    public BatchDbData() {
    }

    public void add(Object[] data) {
        // A null row is dropped silently, so it never counts toward size.
        if (data == null)
            return;
        this.dataList.add(data);
    }

    public void add(byte[] data) {
        if (data == null)
            return;
        this.dataStreamList.add(data);
    }

    public void clear() {
        this.dataList.clear();
        this.dataStreamList.clear();
    }

    public List<Object[]> getDatas() {
        return this.dataList;
    }

    public List<byte[]> getDataStreams() {
        return this.dataStreamList;
    }

    public int size() {
        // The longer list sets the size, so a batch holding 3 rows and 5 byte arrays reports 5.
        return Math.max(this.dataList.size(), this.dataStreamList.size());
    }
}
