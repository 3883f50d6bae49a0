/*
 * Location of the JDBC drivers folder. Driver jars live under
 * <working directory>/drivers/<database type in lower case>/<driver version>/, the same relative
 * "drivers" folder that the driver records store and that RaDriverServiceImpl deletes from.
 */
package com.pelvovex.service.watchDogs.service.config;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class DriverConfig {

    //驱动根目录名
    public static final String DRIVERS_DIR = "drivers";

    /**
     * 驱动根目录的绝对路径
     */
    public String getDriversBasePath() {
        return System.getProperty("user.dir") + File.separator + DRIVERS_DIR;
    }
}
