/*
 * Builds monitoring records and alarm events from cluster metrics, turns them into JSON and POSTs
 * them over HTTP. Each public send method fills a field object and hands it to createDi,
 * createDi2, createDi3 or createDi3Small, which wrap it in a QX_DI or QX_DI2 envelope. The
 * matching sendDi method then serializes that envelope as a one-element JSON array, posts it with
 * sendJson, and logs the status code and payload to its own channel logger. Per-cluster settings
 * come from objCached.getCfg() by cluster id. The two alarm methods use objCached.QxWarning to
 * drop repeats, and save each new warning through moDbCmService before pushing it.
 */
package com.pelvovex.service.watchDogs.service.cm;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.QX_DI;
import com.pelvovex.service.watchDogs.data.cm.QX_DI2;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_ClusterInfo;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_IMPORT;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_SQL;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_SessionCount;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_Top;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_Top10;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_USER;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields2;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields3;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields4;
import com.pelvovex.service.watchDogs.data.cm.QX_Warning;
import com.pelvovex.service.watchDogs.data.cm.QxDiDataSpace;
import com.pelvovex.service.watchDogs.data.cm.QxDiDdTableStatus;
import com.pelvovex.service.watchDogs.data.cm.QxDiWarning;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
    http推送数据
*/
@SuppressWarnings("all")
@Component
public class HttpUtil {

    //业务类别
    public static final String EVENT_BUSINESS_TYPE = "RS_DBS_A";
    //空闲数据库连接数
    public static final String EI_SESSION_WAIT = EVENT_BUSINESS_TYPE + "-1-30-04";
    /**
     * Each *_TITLE constant is the EVENT_TITLE sent together with the event code declared just
     * above it. Each code is EVENT_BUSINESS_TYPE followed by a fixed suffix.
     */
    public static final String EI_SESSION_WAIT_TITLE = "虚谷数据库空闲数据库连接异常";
    //最大数据库连接数
    public static final String EI_SESSION_MAX = EVENT_BUSINESS_TYPE + "-1-30-05";
    public static final String EI_SESSION_MAX_TITLE = "虚谷数据库数据库连接数异常";
    //集群最大连接数
    public static final String CLUSTER_SESSION_MAX = EVENT_BUSINESS_TYPE + "-1-30-08";
    public static final String EI_CLUSTER_SESSION_MAX_TITLE = "虚谷数据库集群连接数异常";
    //库最大连接数
    public static final String DB_SESSION_MAX = EVENT_BUSINESS_TYPE + "-1-30-09";
    public static final String EI_DB_SESSION_MAX_TITLE = "虚谷数据库库连接数异常";
    //用户最大连接数
    public static final String USER_SESSION_MAX = EVENT_BUSINESS_TYPE + "-1-30-10";
    public static final String EI_USER_SESSION_MAX_TITLE = "虚谷数据库用户连接数异常";
    //全局消耗内存最大
    public static final String G_MEM_MAX = EVENT_BUSINESS_TYPE + "-1-30-11";
    public static final String EI_G_MEM_TITLE = "虚谷数据库全局消耗内存超过阈值";
    //事务执行内存消耗最大
    public static final String TRANS_MEM_MAX = EVENT_BUSINESS_TYPE + "-1-30-12";
    public static final String EI_TRANS_MEM_TITLE = "虚谷数据库事务执行内存消耗超过阈值";
    //视图失效
    public static final String VIEW_INVALID = EVENT_BUSINESS_TYPE + "-1-30-13";
    public static final String VIEW_INVALID_TITLE = "虚谷数据库视图失效";
    //索引失效
    public static final String INDEX_INVALID = EVENT_BUSINESS_TYPE + "-1-30-14";
    public static final String INDEX_INVALID_TITLE = "虚谷数据库索引失效";

    //节点会话数超预警阈值
    public static final String NODE_SESSION_MAX = EVENT_BUSINESS_TYPE + "-1-30-15";
    public static final String NODE_SESSION_TITLE = "虚谷数据库节点连接数超过阈值";
    //重发包数超预警阈值
    public static final String RESEND_MAX = EVENT_BUSINESS_TYPE + "-1-30-16";
    public static final String RESEND_TITLE = "虚谷数据库重发包数超过阈值";

    //网卡丢包
    public static final String NETWORKCARD_DISCARD = EVENT_BUSINESS_TYPE + "-2-31-02";
    /**
     * The constants from here up are public so other classes can use them. In the shown code only
     * EI_SESSION_WAIT and EI_SESSION_MAX and their titles are used, by the two alarm methods.
     */
    public static final String NETWORKCARD_DISCARD_TITLE = "虚谷数据库节点网卡严重丢包";

    //自己的日志
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);
    //ei日志
    private static final Logger loggerEi = LoggerFactory.getLogger("eiLog");
    //di日志
    private static final Logger loggerDi = LoggerFactory.getLogger("diLog");
    //健康指标di日志
    private static final Logger loggerHealthDi = LoggerFactory.getLogger("diLog2");
    //大屏di日志
    private static final Logger loggerScreenDi = LoggerFactory.getLogger("diLog3");
    //小屏di日志
    private static final Logger loggerSmallScreenDi = LoggerFactory.getLogger("diLog4");


    //DI消息类型--集群状态信息
    private static final String CLUSTER_DI = "RT.DB.CLUSTER.DI";
    //DI消息类型--数据库连接数信息
    private static final String COUNT_DI = "RT.DB.CONNECT.COUNT.DI";
    //DI消息类型--天擎健康指标接口
    private static final String QX_HEALTH_DI = "CMADAAS.HEALTH.DATA.DI";
    //DI消息类型--天擎性能指标接口
    private static final String QX_PERF_DI = "CMADAAS.PERF.DATA.DI";
    //DI消息类型--天擎大屏接口
    private static final String QX_SCREEN_DI = "CMADAAS.SERVICE.SHOW";
    //DI消息类型--长耗时执行SQL
    private static final String TOP_RANKTEN_DI = "RT.DB.TOP.RANKTEN.DI";
    //DI消息类型--执行时间统计
    private static final String RESPTIMESTAT_DI = "RT.DB.RESPTIMESTAT.DI";
    //DI消息类型--用户会话连接数统计
    private static final String USER_SESSION_COUNT = "RT.DB.USER.COUNT.DI";
    //DI消息类型--异常告警信息
    private static final String WARNING_DI = "RT.DB.WARNING.DI";
    //DI消息类型--存储映射
    private static final String DATASPACE_DI = "RT.DB.DATASPACE.DI";
    //DI消息类型--表（对象）信息监控
    private static final String STATUX_DI = "RT.DB.STATUS.DI";
    //DI消息类型--入库程序异常信息
    private static final String IMPORT_DI = "RT.DB.IMPORT.DI";

    /*
        DI消息时间格式
    */
    private static final DateTimeFormatter EVENT_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss");
    /**
     * sendInfo formats a single instant with both patterns. In EVENT_TIME the space is then
     * replaced by 'T', giving the shape yyyyMMddTHHmmss, while ORG_TIME keeps the dashed date and
     * colon-separated time.
     */
    private static final DateTimeFormatter ORG_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /*
        协同告警发送失败的
     */
    public static List<QX_Warning> failed = new Vector<QX_Warning>();

    /**
     * Saves newly raised warnings and raises the repeat count of warnings already known, both by
     * alarm key.
     */
    @Resource
    private MoDbCmServiceImpl moDbCmService;
    /**
     * Supplies the per-cluster config map (getCfg) and the shared QxWarning map that the alarm
     * methods use to detect repeats.
     */
    @Resource
    private ObjCached objCached;

    /*
        post方式
    */
    public int sendJson(String url, String param) {
        // Declared outside the try so the finally block can disconnect on every path, including
        // failures after the connection was opened.
        HttpURLConnection conn = null;
        try {
            // 参数校验
            if (param == null) {
                // Thrown on purpose so it is caught below and turned into the same -1 result as
                // network errors. Callers therefore never see an exception from this method.
                throw new IllegalArgumentException("param cannot be null");
            }

            URL realUrl = new URL(url);
            conn = (HttpURLConnection) realUrl.openConnection();

            // 请求配置
            conn.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx answer comes back to the caller as its status
            // code rather than being chased.
            conn.setInstanceFollowRedirects(false);
            // 30 seconds, applied to both connecting and reading. A receiver that is unreachable
            // or stalls can block the calling thread for up to about 30 s per phase.
            int timeout = 1000 * 30;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            // 请求头
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "*/*");
            // Asks the server not to keep the connection alive, which matches the disconnect in
            // finally.
            conn.setRequestProperty("Connection", "close");

            // 发送数据
            conn.setDoOutput(true);
            // try-with-resources closes the body stream before the response code is read, which
            // completes the request.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(param.getBytes(StandardCharsets.UTF_8));
            }

            // Returns whatever status the server sends, such as 200, 400 or 500. Callers only log
            // it, and a non-2xx code does not throw here.
            return conn.getResponseCode();

        } catch (MalformedURLException e) {
            log.error("Invalid URL format: {}", url, e);
            return -1;
        } catch (IOException e) {
            // Only the message is logged, not the stack trace. Timeouts and refused connections
            // end up here and return -1.
            log.error("IO error during request: {}", e.getMessage());
            return -1;
        } catch (IllegalArgumentException e) {
            log.error("Invalid parameter: {}", e.getMessage());
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //发送协同告警
    public void sendInfo(String url, QX_Fields file) {
        try {
            LocalDateTime now = LocalDateTime.now();
            // With no date given, the time 08:05:09 becomes the shape yyyyMMddT080509.
            file.setEVENT_TIME(EVENT_TIME_FORMATTER.format(now).replace(" ", "T"));
            file.setORG_TIME(ORG_TIME_FORMATTER.format(now));

            QX_Warning warning = new QX_Warning();
            warning.setFields(file);

            // The receiver takes a list, so even a single alarm is sent as a one-element array.
            List<QX_Warning> list = Collections.singletonList(warning);
            String param = JSON.toJSONString(list);
            int sendResult = sendJson(url, param);
            // Logs the status code (-1 on failure) and the payload. Nothing is retried or queued.
            loggerEi.info("{}\t{}", sendResult, param);
        } catch (Exception e) {
            // Every error is caught, so a failed push never stops the alarm loops that call this
            // method.
            loggerEi.error("Didn't send info", e);
        }
    }

    //发送di值
    public int sendDi(String url, QX_DI file) {
        // Same wrapping as sendDi2, sendDi3 and sendDi3Small. The four differ only in envelope
        // type and in which logger gets the result line.
        List<QX_DI> list = new ArrayList<>();
        list.add(file);
        String param = JSON.toJSONString(list);
        int ret = sendJson(url, param);
        loggerDi.info(ret + "\t" + param);
        return ret;
    }

    //发送di值
    public int sendDi2(String url, QX_DI2 file) {
        List<QX_DI2> list = new ArrayList<>();
        list.add(file);
        String param = JSON.toJSONString(list);
        int ret = sendJson(url, param);
        // Health and performance records both log to the diLog2 channel.
        loggerHealthDi.info(ret + "\t" + param);
        return ret;
    }

    //发送di值
    public int sendDi3(String url, QX_DI file) {
        List<QX_DI> list = new ArrayList<>();
        list.add(file);
        String param = JSON.toJSONString(list);
        int ret = sendJson(url, param);
        // Large-screen records log to the diLog3 channel.
        loggerScreenDi.info(ret + "\t" + param);
        return ret;
    }

    //集群状态信息
    public int sendClusterInfo(String url, String clusterName, Map<String, String> map,
                               float totalSpace, float usedSpace) {
        QX_DI_ClusterInfo d = new QX_DI_ClusterInfo();
        d.setCLUSTER_NAME(clusterName);
        //集群状态：0是正常，1是不正常
        if (map == null) {
            d.setCLUSTER_STATUS("1");
        } else {
            d.setCLUSTER_STATUS("0");
            //节点数
            d.setNODES_COUNT(String.valueOf(map.size()));
        }
        d.setNODES_STATUS(JSON.toJSONString(map));
        d.setCLUSTER_DISK_USED(String.valueOf(usedSpace));
        d.setCLUSTER_DISK_RAM(String.valueOf(totalSpace));
        //磁盘使用率
        if (totalSpace == 0) {
            d.setCLUSTER_DISK_USAGE("0");
        } else {
            DecimalFormat df = new DecimalFormat("0.0000");
            // Four decimals of the ratio. For example, usedSpace 1.5 with totalSpace 4 gives
            // 0.375, formatted as "0.3750".
            d.setCLUSTER_DISK_USAGE(df.format(usedSpace / totalSpace));
        }
        // Both timestamps hold the same epoch-millisecond string, unlike the other records, which
        // use Date objects.
        String timeString = String.valueOf(System.currentTimeMillis());
        d.setDATA_TIME(timeString);
        d.setSEND_TIME(timeString);

        return createDi(url, "集群状态信息",CLUSTER_DI,d);
    }

    //数据库连接数信息
    public int sendSessionCount(String url, String clusterName, Integer count,
                                String nodesConCount, Integer nodesCount) {
        QX_DI_SessionCount s = new QX_DI_SessionCount();
        s.setCLUSTER_NAME(clusterName);
        s.setCONNECT_COUNT(count);
        s.setNODES_CONCOUNTS(nodesConCount);
        s.setNODES_COUNT(nodesCount);
        s.setDATA_TIME(new Date());
        s.setSEND_TIME(new Date());

        return createDi(url, "数据库连接数信息",COUNT_DI,s);
    }

    //长耗时执行SQL
    public int sendTopSql(String url, String clusterName, List<QX_DI_Top> topSql) {
        QX_DI_Top10 top10 = new QX_DI_Top10();
        top10.setCLUSTER_NAME(clusterName);
        top10.setDATA_TIME(new Date());
        top10.setSEND_TIME(new Date());
        // Only indexes 0 to 9 map to TOP1 through TOP10. Extra entries are ignored, and a shorter
        // list leaves the later TOP fields unset.
        for (int i = 0; i < topSql.size(); i++) {
            switch (i) {
                case 0:
                    top10.setTOP1(JSON.toJSONString(topSql.get(i)));
                    break;
                case 1:
                    top10.setTOP2(JSON.toJSONString(topSql.get(i)));
                    break;
                case 2:
                    top10.setTOP3(JSON.toJSONString(topSql.get(i)));
                    break;
                case 3:
                    top10.setTOP4(JSON.toJSONString(topSql.get(i)));
                    break;
                case 4:
                    top10.setTOP5(JSON.toJSONString(topSql.get(i)));
                    break;
                case 5:
                    top10.setTOP6(JSON.toJSONString(topSql.get(i)));
                    break;
                case 6:
                    top10.setTOP7(JSON.toJSONString(topSql.get(i)));
                    break;
                case 7:
                    top10.setTOP8(JSON.toJSONString(topSql.get(i)));
                    break;
                case 8:
                    top10.setTOP9(JSON.toJSONString(topSql.get(i)));
                    break;
                case 9:
                    top10.setTOP10(JSON.toJSONString(topSql.get(i)));
                    break;
            }
        }

        return createDi(url, "SQL处理时间TOP10",TOP_RANKTEN_DI,top10);
    }

    //执行时间统计
    public int sendSqlTime(String url, String clusterName, Map<String, Long> stat) {
        QX_DI_SQL s = new QX_DI_SQL();
        s.setCLUSTER_NAME(clusterName);
        // The statistics map is sent as a JSON string inside the record, not as a nested object.
        s.setRESPTIME(JSON.toJSONString(stat));
        s.setDATA_TIME(new Date());
        s.setSEND_TIME(new Date());

        return createDi(url, "SQL时间统计",RESPTIMESTAT_DI,s);
    }

    //用户会话连接数统计
    public int sendUserSessionCount(String url, String clusterName, Map<String, Integer> count) {
        // The per-user count map is flattened to a JSON string. The same instant is used for the
        // data and send times.
        QX_DI_USER s = new QX_DI_USER(clusterName, JSON.toJSONString(count), new Date(), new Date());

        return createDi(url, "用户连接数统计",USER_SESSION_COUNT,s);
    }

    //异常告警信息
    public int sendWarning(String url, String clusterName, List<Object> warnings) {
        // The whole warning list travels as a single JSON string field.
        QxDiWarning warning = new QxDiWarning(clusterName, JSON.toJSONString(warnings), new Date(), new Date());

        return createDi(url, "异常告警信息",WARNING_DI,warning);
    }

    //存储映射
    public int sendDataSpace(String url, String clusterName, Map map) {
        QxDiDataSpace warning = new QxDiDataSpace(clusterName, JSON.toJSONString(map), new Date(), new Date());

        return createDi(url, "存储映射",DATASPACE_DI,warning);
    }

    //库表状态
    public int sendDbTableStatus(String url, String clusterName, Map dataSpace) {
        QxDiDdTableStatus qxDiDdTableStatus = new QxDiDdTableStatus(clusterName, JSON.toJSONString(dataSpace), new Date(), new Date());

        return createDi(url, "库表状态",STATUX_DI,qxDiDdTableStatus);
    }

    //存储量
    public void sendGstoreSize(Boolean onScreen, Long cid, Float size) {
        // The config for this cluster id drives every choice below: display name, on/off switches,
        // thresholds and target URIs.
        DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
        String clusterName;
        //如果是虚谷集群，使用如下字段
        if ("STDB-XUGU".equalsIgnoreCase(db_cmConfig.getClusterName())) {
            clusterName = "要素数据库（虚谷）";
        } else {//否则 使用如下字段
            clusterName = "虚谷集群" + db_cmConfig.getClusterName();
        }
        //是否开启了健康指标数据
        if ("on".equals(db_cmConfig.getOnHealthDi())&&!onScreen) {
            QX_Fields2 f = QX_Fields2.builder().GROUP_NAME("数据存储").DATA_TIME(getHourStr())
                    .DATA_FLOW(db_cmConfig.getDataFlow()).SUBGROUP(clusterName)
                    .HEALTH_INDEX("存储量（TB）").MAX_CAPACITY((float) (db_cmConfig.getMaxGstoreSize()))
                    .BIZ_NUM(size).PERIOD_STAT("上一日").build();

            // Health metrics go to diUri2 as a QX_DI2 envelope under the health type, stamped with
            // getHourStr.
            createDi2(db_cmConfig.getDiUri2(), "天擎系统健康指标数据信息", QX_HEALTH_DI, f);
        }

        //是否开启了大屏指标数据
        if ("on".equals(db_cmConfig.getOnScreenDi())&&onScreen) {
            QX_Fields4 qxFields4 = QX_Fields4.builder().CCCC(db_cmConfig.getCccc()).GROUP_NAME("CMADAAS-SOD")
                    .SUBGROUP_NAME(clusterName).METRICS_NAME("存储容量（TB）")
                    .METRICS_THRESHOLD((float) db_cmConfig.getMaxGstoreSize()).METRICS_STAT(size)
                    .RECORD_TIME(DateUtil.now())
                    .PERIOD_STAT("逐日").build();
            // Large-screen metrics go to diUri3 under QX_SCREEN_DI, using the first cccc value
            // from the config.
            createDi3(db_cmConfig.getDiUri3(), QX_SCREEN_DI, "天擎大屏指标DI信息","天擎各业务系统大屏指标", qxFields4);

        }

    }

    //小屏存储量
    public void sendGstoreSizeSmall(Boolean onScreen, Long cid, Float storeSize) {
        log.info(StrUtil.format("cid:{},storesize:{}",cid,storeSize));
        DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
        String clusterName;
        //如果是虚谷集群，使用如下字段
        if ("STDB-XUGU".equalsIgnoreCase(db_cmConfig.getClusterName())) {
            clusterName = "要素数据库（虚谷）";
        } else {//否则 使用如下字段
            clusterName = "虚谷集群" + db_cmConfig.getClusterName();
        }

        //是否开启了小屏指标数据
        if ("on".equals(db_cmConfig.getOnScreenDi2())&&onScreen) {
            QX_Fields4 qxFields4 = QX_Fields4.builder().CCCC(db_cmConfig.getCccc2()).GROUP_NAME("CMADAAS-SOD")
                    .SUBGROUP_NAME(clusterName)
                    .METRICS_NAME("存储容量（TB）")
                    .METRICS_THRESHOLD((float) db_cmConfig.getMaxGstoreSize()).METRICS_STAT(storeSize)
                    .RECORD_TIME(DateUtil.now()).PERIOD_STAT("逐日").build();
            createDi3Small(db_cmConfig.getDiUri4(), QX_SCREEN_DI+".DETAIL", "天擎小屏指标DI信息","天擎各业务系统小屏指标", qxFields4);

        }

    }


    //小屏数据条目
    public void sendTableNumSmall(Boolean onScreen, Long cid, Integer tableNum) {

        DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
        String clusterName;
        //如果是虚谷集群，使用如下字段
        if ("STDB-XUGU".equalsIgnoreCase(db_cmConfig.getClusterName())) {
            clusterName = "要素数据库（虚谷）";
        } else {//否则 使用如下字段
            clusterName = "虚谷集群" + db_cmConfig.getClusterName();
        }

        //是否开启了小屏指标数据
        if ("on".equals(db_cmConfig.getOnScreenDi2())&&onScreen) {
            QX_Fields4 qxFields4 = QX_Fields4.builder().CCCC(db_cmConfig.getCccc2()).GROUP_NAME("CMADAAS-SOD")
                    .SUBGROUP_NAME(clusterName)
                    .METRICS_NAME("存储记录")
                    .METRICS_THRESHOLD((float) db_cmConfig.getMaxTableNum()).METRICS_STAT((float) tableNum)
                    .RECORD_TIME(DateUtil.now()).PERIOD_STAT("逐日").build();
            createDi3Small(db_cmConfig.getDiUri4(), QX_SCREEN_DI+".DETAIL", "天擎小屏指标DI信息","天擎各业务系统小屏指标", qxFields4);

        }
    }

    //小屏慢请求
    public void sendSlowSqlCountSmall(Boolean onScreen, Long cid, Float count) {

        DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
        String clusterName;
        //如果是虚谷集群，使用如下字段
        if ("STDB-XUGU".equalsIgnoreCase(db_cmConfig.getClusterName())) {
            clusterName = "要素数据库（虚谷）";
        } else {//否则 使用如下字段
            clusterName = "虚谷集群" + db_cmConfig.getClusterName();
        }

        //是否开启了小屏指标数据
        if ("on".equals(db_cmConfig.getOnScreenDi2())&&onScreen) {
            // Same small-screen envelope as the storage and table-count methods. Only the metric
            // name, threshold and value differ.
            QX_Fields4 qxFields4 = QX_Fields4.builder().CCCC(db_cmConfig.getCccc2()).GROUP_NAME("CMADAAS-SOD").
                    SUBGROUP_NAME(clusterName)
                    .METRICS_NAME("慢请求（>3秒）记录数（个）")
                    .METRICS_THRESHOLD((float) db_cmConfig.getMaxSlowSqlNum()).METRICS_STAT(count)
                    .RECORD_TIME(DateUtil.now()).PERIOD_STAT("逐日").build();
            createDi3Small(db_cmConfig.getDiUri4(), QX_SCREEN_DI+".DETAIL", "天擎小屏指标DI信息","天擎各业务系统小屏指标", qxFields4);

        }
    }

    //慢请求
    public void sendSlowSqlCount(Boolean onScreen, Long cid, Float count) {
        DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
        String clusterName;
        //如果是虚谷集群，使用如下字段
        if ("STDB-XUGU".equalsIgnoreCase(db_cmConfig.getClusterName())) {
            clusterName = "要素数据库（虚谷）";
        } else {//否则 使用如下字段
            clusterName = "虚谷集群" + db_cmConfig.getClusterName();
        }
        //是否开启了健康指标数据
        if ("on".equals(db_cmConfig.getOnHealthDi())&&!onScreen) {
            QX_Fields3 f = QX_Fields3.builder().GROUP_NAME("数据存储").DATA_TIME(getHourStr())
                    .DATA_FLOW(db_cmConfig.getDataFlow()).SUBGROUP(clusterName)
                    .PERF_INDEX("慢请求（>3秒）记录数（个）").PERF_THRESHOLD((float) db_cmConfig.getMaxSlowSqlNum()).
                            RUN_STAT(count)
                    .PERIOD_STAT("近24小时").build();
            createDi2(db_cmConfig.getDiUri2(), "天擎系统性能指标数据信息", QX_PERF_DI, f);

        }

        //是否开启了大屏指标数据
        if ("on".equals(db_cmConfig.getOnScreenDi())&&onScreen) {
            QX_Fields4 qxFields4 = QX_Fields4.builder().CCCC(db_cmConfig.getCccc()).GROUP_NAME("CMADAAS-SOD")
                    .SUBGROUP_NAME(clusterName)
                    .METRICS_NAME("慢请求（>3秒）记录数（个）")
                    .METRICS_THRESHOLD((float) db_cmConfig.getMaxSlowSqlNum()).METRICS_STAT(count)
                    .RECORD_TIME(DateUtil.now()).PERIOD_STAT("逐日").build();
            createDi3(db_cmConfig.getDiUri3(), QX_SCREEN_DI, "天擎大屏指标DI信息","天擎各业务系统大屏指标", qxFields4);

        }

    }

    //连接数峰值
    public void sendConnMaxCount(Boolean onScreen, Long cid, Float count) {
        DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
        String clusterName;
        //如果是虚谷集群，使用如下字段
        if ("STDB-XUGU".equalsIgnoreCase(db_cmConfig.getClusterName())) {
            clusterName = "要素数据库（虚谷）";
        } else {//否则 使用如下字段
            clusterName = "虚谷集群" + db_cmConfig.getClusterName();
        }

        //是否开启了健康指标数据
        if ("on".equals(db_cmConfig.getOnHealthDi())&&!onScreen) {
            QX_Fields2 f = QX_Fields2.builder().GROUP_NAME("数据存储").DATA_TIME(getHourStr())
                    .DATA_FLOW(db_cmConfig.getDataFlow()).SUBGROUP(clusterName)
                    .HEALTH_INDEX("连接数峰值（个）").MAX_CAPACITY(Float.valueOf(db_cmConfig.getMaxConnNum() + ""))
                    .BIZ_NUM(count).PERIOD_STAT("近24小时").build();

            createDi2(db_cmConfig.getDiUri2(), "天擎系统健康指标数据信息", QX_HEALTH_DI, f);
        }

        //是否开启了大屏指标数据
        if ("on".equals(db_cmConfig.getOnScreenDi())&&onScreen) {
            QX_Fields4 qxFields4 = QX_Fields4.builder().CCCC(db_cmConfig.getCccc()).
                    GROUP_NAME("CMADAAS-SOD").SUBGROUP_NAME(clusterName).METRICS_NAME("连接数峰值（个）").
                    METRICS_THRESHOLD(Float.valueOf(db_cmConfig.getMaxConnNum() + "")).METRICS_STAT(count)
                    .RECORD_TIME(DateUtil.now()).PERIOD_STAT("逐日").build();
            createDi3(db_cmConfig.getDiUri3(), QX_SCREEN_DI, "天擎大屏指标DI信息","天擎各业务系统大屏指标", qxFields4);

        }

    }

    //创建数据文件，并发送di
    private int createDi(String url, String name, String type, Object file) {
        QX_DI d = new QX_DI();
        d.setName(name);
        d.setMessage("");
        d.setOccur_time(new Date());
        d.setType(type);
        d.setFields(file);
        return sendDi(url, d);
    }

    /**
     * QX_DI2 envelopes carry no message, and results are logged to the health channel.
     */
    private int createDi2(String url, String name, String type, Object qxFields2) {
        QX_DI2 d = new QX_DI2();
        d.setName(name);
        d.setOccur_time(new Date());
        d.setType(type);
        d.setFields(qxFields2);
        return sendDi2(url, d);
    }

    /**
     * Note that the parameters here are ordered type then name, the reverse of createDi and
     * createDi2. Callers pass the type constant second.
     */
    private int createDi3(String url, String type, String name,String message, Object qxFields2) {
        QX_DI d = new QX_DI();
        d.setType(type);
        d.setName(name);
        d.setMessage(message);
        d.setOccur_time(new Date());
        d.setFields(qxFields2);
        return sendDi3(url, d);
    }

    /**
     * Same as createDi3, but sent through sendDi3Small, which logs to the small-screen channel.
     */
    private int createDi3Small(String url, String type, String name,String message, Object qxFields2) {
        QX_DI d = new QX_DI();
        d.setType(type);
        d.setName(name);
        d.setMessage(message);
        d.setOccur_time(new Date());
        d.setFields(qxFields2);
        return sendDi3Small(url, d);
    }

    public int sendDi3Small(String url, QX_DI file) {
        List<QX_DI> list = new ArrayList<>();
        list.add(file);
        String param = JSON.toJSONString(list);
        int ret = sendJson(url, param);
        // Small-screen records log to the diLog4 channel.
        loggerSmallScreenDi.info(ret + "\t" + param);
        return ret;
    }

    /*
        入库失败预警
     */
    public int sendImportWarning(String url, String clusterName, List warings) {
        // Builds the same envelope that createDi would, but inline. The warning list is sent as a
        // JSON string.
        QX_DI_IMPORT di = new QX_DI_IMPORT();
        di.setClusterName(clusterName);
        di.setImportList(JSON.toJSONString(warings));
        di.setDateTime(new Date());
        di.setSendTime(new Date());

        QX_DI d = new QX_DI();
        d.setName("入库程序异常信息");
        d.setMessage("");
        d.setOccur_time(new Date());
        d.setType(IMPORT_DI);
        d.setFields(di);

        return sendDi(url, d);
    }

    //空闲连接超时预警
    public void sendSessionWait(String url, List<Map<String, Object>> list, String eventDataFrom, Long cid, int sessionWaitTime,Map<Long,String> clusterIpMap) {
        // The placeholders are, in order: display cluster, node IP, session id, application IP and
        // idle threshold in minutes.
        final String eventSummary = "集群%s节点%s的数据库连接%s异常，应用IP%s空闲时间超过阈值%s分钟";
        for (Map<String, Object> map : list) {
            // Looked up on every row although cid never changes inside the loop.
            DB_CmConfig db_cmConfig = objCached.getCfg().get(cid);
            //value值，包装成了json对象字符串
            QX_Fields qxFields = new QX_Fields();

            //告警对象（节点IP）
            String kObject = clusterIpMap.getOrDefault(Long.valueOf(String.valueOf(map.get("nodeid"))), "");
            //告警缓存键
            String key = cid + ":" + map.get("nodeid")+ ":" + map.get("session_id") + ":" + map.get("ip");
            //是否包含dataFrom
            qxFields.setGROUP_ID(EVENT_BUSINESS_TYPE);
            // Only an empty string skips DATA_FROM. A null value is not equal to "" and so is set.
            if (!"".equals(eventDataFrom)) {
                qxFields.setDATA_FROM(eventDataFrom);
            }
            qxFields.setEVENT_TYPE(EI_SESSION_WAIT);
            qxFields.setEVENT_TITLE(EI_SESSION_WAIT_TITLE);
            // kObject is the node IP from clusterIpMap, found by nodeid parsed as a Long, or empty
            // if missing. A non-numeric nodeid throws NumberFormatException and ends the loop.
            qxFields.setKObject(kObject);
            qxFields.setKEvent(String.format(eventSummary,db_cmConfig.getEiCluster(),
                    kObject, map.get("session_id"),map.get("ip"), sessionWaitTime));
            qxFields.setKResult("");
            // The key is cid, nodeid, session_id and ip joined by colons, for example
            // "3:2:15:<ip>". Each idle session is therefore alarmed on its own.
            qxFields.setKIndex(key);
            qxFields.setEVENT_LEVEL("1");
            qxFields.setEVENT_CONTROL("请联系" + map.get("ip") + "负责人排查程序");
            qxFields.setEVENT_SUGGEST("请联系" + map.get("ip") + "负责人排查程序");
            qxFields.setEVENT_TRAG("1、数据库连接冗余 2、应用持有数据库资源未释放");
            qxFields.setEVENT_EXT2(kObject);

            // The cached value is a map whose only key is this alarm serialized to JSON.
            Map<String, Boolean> val = new HashMap<>(16);
            val.put(JSONObject.toJSONString(qxFields), true);
            //新告警则存储并推送，已有告警只累计次数
            if (objCached.QxWarning.get(key) == null) {
                // Cached before the push, so a failed push is not tried again on the next cycle.
                objCached.QxWarning.put(key, val);
                // 初始化一个新的预警信息对象数组
                BeanWarning bw = new BeanWarning();
                bw.setType("空闲超时");
                bw.setIp((String) map.get("ip"));
                bw.setCid(cid);
                // 异常明细合成
                bw.setDetail(String.format(eventSummary,objCached.getCfg().get(cid).getEiCluster(),
                        kObject, map.get("session_id"),map.get("ip"), sessionWaitTime));
                bw.setKey(key);
                bw.setResolved("N");
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd " +
                        "HH:mm:ss")));
                long l = cid;
                // Unboxes cid. A null cid would throw here, after the cache entry was already
                // written.
                moDbCmService.storeNewWarning(bw, l);
                //推
                sendInfo(url, qxFields);
            } else {
                //防止一直推
                if ("on".equals(db_cmConfig.getTypeSessionTime())) {
                    objCached.QxWarning.put(key, val);
                }
                moDbCmService.updateWarningNumByKey(key);
            }
        }
    }

    //应用连接数超限预警
    public void sendSessionMaxNum(String url, List<Map<String, Object>> list, Long cid, String eventDataFrom,
                                  int sessionMaxNum) {
        // The placeholders are, in order: display cluster, node IP, application IP and the
        // connection threshold.
        final String eventSummary = "集群%s节点%s上的应用IP%s数据库连接数异常,超过阈值%s";
        for (Map<String, Object> map : list) {
            QX_Fields qxFields = new QX_Fields();
            // The key is cid, node_ip and ip joined by colons, with no session part. This gives
            // one alarm per application IP per node, however many sessions it holds.
            String key = cid + ":" + map.get("node_ip") + ":" + map.get("ip");
            qxFields.setGROUP_ID(EVENT_BUSINESS_TYPE);
            if (!"".equals(eventDataFrom)) {
                qxFields.setDATA_FROM(eventDataFrom);
            }
            qxFields.setEVENT_TYPE(EI_SESSION_MAX);
            qxFields.setEVENT_TITLE(EI_SESSION_MAX_TITLE);
            qxFields.setKObject((String) map.get("node_ip"));
            qxFields.setKEvent(String.format(eventSummary,objCached.getCfg().get(cid).getEiCluster(),
                    map.get("node_ip"),
                    map.get("ip"), sessionMaxNum));
            qxFields.setKResult("");
            qxFields.setKIndex(key);

            // Raised at level "2", where idle-session alarms use "1".
            qxFields.setEVENT_LEVEL("2");
            qxFields.setEVENT_CONTROL("请联系" + map.get("ip") + "负责人排查程序");
            qxFields.setEVENT_SUGGEST("请联系" + map.get("ip") + "负责人排查程序");
            qxFields.setEVENT_TRAG("未使用应用IP负载均衡策略");
            qxFields.setEVENT_EXT2((String) map.get("node_ip"));

            Map<String, Boolean> val = new HashMap<>(20);
            val.put(JSONObject.toJSONString(qxFields), true);
            // Same dedup as sendSessionWait: a new key is cached, saved and pushed once.
            if (objCached.QxWarning.get(key) == null) {
                objCached.QxWarning.put(key, val);
                // 初始化一个新的预警信息对象数组
                BeanWarning bw = new BeanWarning();
                bw.setType("应用连接数异常");
                bw.setIp((String) map.get("ip"));
                bw.setCid(cid);
                // 异常明细合成
                bw.setDetail(String.format(eventSummary, objCached.getCfg().get(cid).getEiCluster(),
                        map.get("node_ip"), map.get("ip"),
                        sessionMaxNum));
                bw.setKey(key);
                bw.setResolved("N");
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                long l = cid;
                moDbCmService.storeNewWarning(bw, l);
                //推
                sendInfo(url, qxFields);
            } else {
                // Unlike sendSessionWait, repeats always refresh the cached JSON, with no config
                // switch.
                objCached.QxWarning.put(key, val);
                moDbCmService.updateWarningNumByKey(key);
            }

        }
    }


    /*
       当天零点后30秒的时间字符串
    */
    public String getHourStr() {
        // Start of the current day plus 30 seconds, so the value is 00:00:30 today whatever the
        // time of the call.
        Date date = DateUtil.offsetSecond(DateUtil.beginOfDay(new Date()), 30);
        // Date.toString uses the JVM default time zone and the fixed pattern "EEE MMM dd HH:mm:ss
        // zzz yyyy", not an ISO format.
        return date.toString();
    }
}
