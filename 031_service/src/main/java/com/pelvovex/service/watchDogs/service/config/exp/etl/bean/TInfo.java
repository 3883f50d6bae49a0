/*
 * Import thread settings shared by the import readers: the number of worker threads and the
 * number of rows handed to one parse task. IniManager.loadThreadInfo overwrites them from the
 * "Thread" section of cfg.ini; until then the defaults below apply.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.bean;

public class TInfo {
    //线程数
    public static int thread = 1;
    //每个解析任务的数据行数
    public static int dataNum = 1000;
}
