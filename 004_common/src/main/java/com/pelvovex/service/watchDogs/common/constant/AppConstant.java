package com.pelvovex.service.watchDogs.common.constant;

/**
 * 原生产品相关常量
 */
public class AppConstant {

    /**
     * 用于区分项目打包的类型
     */
    public static String PROJECT_TYPE = System.getProperty("project.type", "default");
    /**
     * debug类型
     */
    public static String DEBUG_TYPE = System.getProperty("debug.type", "default");

    /**
     * 流式迁移标记
     */
    public static String STREAM_IF = System.getProperty("streamIf", "false");

}
