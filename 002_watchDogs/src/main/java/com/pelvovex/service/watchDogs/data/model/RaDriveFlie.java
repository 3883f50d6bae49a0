/*
 * Plain record pairing a driver id with a file name, built on the generic BaseModel typed with
 * Long; it holds no logic beyond its getters and setters.
 */
package com.pelvovex.service.watchDogs.data.model;

import org.mybatis.extend.generic.model.BaseModel;

public class RaDriveFlie extends BaseModel<Long> {
    /**
     * 驱动id
     */
    private String driverId;

    /**
     * 文件名
     */
    private String fileName;

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
