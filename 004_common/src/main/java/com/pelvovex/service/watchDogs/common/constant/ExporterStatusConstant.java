package com.pelvovex.service.watchDogs.common.constant;

/**
 * exporter状态符号类
 */
public class ExporterStatusConstant {

    // 在线,启动
    public static final short ONLINE = 5;

    // 下线,关闭
    public static final short OFFLINE = 6;

}
