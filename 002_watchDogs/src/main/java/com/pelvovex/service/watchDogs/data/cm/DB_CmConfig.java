/*
 * Monitoring settings of one cluster (instance): the switches ("on" or anything else) for each
 * gather, warning type, DI and EI push, their thresholds and intervals, the SNMP credentials
 * (stored encrypted) and the DI and EI endpoints with their push intervals in minutes and the cron
 * texts built from them. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

/**
 * 集群监控配置
 */
@Data
public class DB_CmConfig {

    private Long currCluster;//集群(实例)id
    private String clusterName;//集群名
    private String cloudOs;//节点机操作系统

    // ---------- 采集开关与周期 ----------
    private String onNode;//节点状态采集
    private Integer intervalNode;//节点状态采集周期
    private String onTrans;//事务采集
    private Integer intervalTrans;//事务采集周期(分钟)
    private String onDiscardMsg;//丢包采集
    private Integer intervalDiscard;//丢包采集周期(分钟)
    private Integer discardMsgNum;//丢包数阈值
    private String onDsk;//磁盘空间监控
    private Integer thresholdDsk;//磁盘使用率阈值(%)
    private String onNetIn;//网卡下行监控
    private Integer thresholdNetIn;//网卡下行阈值
    private String onNetOut;//网卡上行监控
    private Integer thresholdNetOut;//网卡上行阈值
    private String onDiscardsIn;//接收丢包率监控
    private Integer thresholdDiscardsIn;//接收丢包率阈值(万分比)
    private String onDiscardsOut;//发送丢包率监控
    private Integer thresholdDiscardsOut;//发送丢包率阈值(万分比)
    private String onIoIn;//磁盘写入监控
    private Integer thresholdIoIn;//磁盘写入阈值(MB/s)
    private String onIoOut;//磁盘读取监控
    private Integer thresholdIoOut;//磁盘读取阈值(MB/s)
    private String tempFileOn;//临时文件监控
    private Integer tempFile;//临时文件阈值
    private String tableStorePrecentOn;//表存储占比监控
    private Integer tableStorePrecent;//表存储占比阈值(%)

    // ---------- 告警阈值 ----------
    private Integer transcostWarnning;//事务耗时阈值
    private Integer transMemory;//事务内存阈值
    private Integer handleCount;//句柄数阈值
    private Integer memPercent;//内存使用率阈值
    private Integer clusterSessionMax;//集群会话数上限
    private Integer nodeSessionMax;//节点会话数上限
    private String dbSessionMax;//库会话数上限
    private String userSessionMax;//用户会话数上限(每行一个)
    private String ntpIp;//时钟服务器ip
    private Integer timeError;//时钟误差阈值
    private Integer intervalResend;//重发数阈值
    private Integer intervalGlobalMemory;//全局内存阈值(M)
    private Integer copyNum;//副本数

    // ---------- 告警类型开关 ----------
    private String typeNode;
    private String typeTrans;
    private String typeDiscardMsg;
    private String typeMemoryGlobal;
    private String typeMemoryTran;
    private String typeDsk;
    private String typeNet;
    private String typeDiscards;
    private String typeIo;
    private String typeTrc;
    private String typeHandleCount;
    private String typeMem;
    private String typeSessionMax;
    private String typeSessionTime;
    private String typeClock;
    private String typeSync;
    private String typeProtect;
    private String typeTablespace;
    private String typeTempFile;
    private String typeDdlModify;
    private String typeParamModify;
    private String typeSpaceDiskPercent;
    private String typeTableStore;
    private String typeObjectInvalid;
    private String typeRootLose;
    private String typeResendMsg;
    private String typeOther;
    private String typeDeadLock;
    private String typeGsto;
    private String typePro;

    // ---------- SNMP ----------
    private String snmpPwd;//团体名(加密)
    private String snmpV3On;//是否使用snmp v3
    private String snmpV3User;//v3用户(加密)
    private String snmpV3Pwd;//v3认证密码(加密)
    private String snmpV3Priv;//v3加密密码(加密)

    // ---------- EI ----------
    private String onEi;//EI推送
    private String eiUri;
    private String eiDataFrom;
    private String eiCluster;//EI中的集群名
    private Integer eiSessionWait;//空闲会话超时阈值
    private Integer eiSessionMaxNum;//最大会话数阈值
    private String onSny;//同步工具监控
    private Integer intervalSny;//同步工具监控周期

    // ---------- DI ----------
    private String onDi;//DI推送
    private String diUri;
    private Integer intervalClusterInfo;
    private Integer intervalSessionCount;
    private Integer intervalTopSql;
    private Integer intervalSqlCost;
    private Integer intervalUserSessionCount;
    private String onHealthDi;//健康指标DI
    private String diUri2;
    private Integer diUri2Time;//推送间隔(分钟)
    private String diUri2TimeStr;//推送cron
    private String onScreenDi;//大屏DI
    private String diUri3;
    private Integer diUri3Time;
    private String diUri3TimeStr;
    private String onScreenDi2;//小屏DI
    private String diUri4;
    private Integer diUri4Time;
    private String diUri4TimeStr;
    private String cccc;//大屏CCCC
    private String cccc2;//小屏CCCC
    private String dataFlow;
    private Integer maxGstoreSize;//存储量上限(TB)
    private Integer maxTableNum;//表数量上限
    private Integer maxSlowSqlNum;//慢请求数上限
    private Integer maxConnNum;//连接数上限
}
