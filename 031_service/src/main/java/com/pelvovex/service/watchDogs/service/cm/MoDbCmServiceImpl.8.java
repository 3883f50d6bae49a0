/*
 * Watches database clusters and raises, updates or resolves warnings for them. Node clocks are
 * read over SNMP in parallel and compared with the NTP server's time. The sync tool's per-thread
 * counters are compared with the previous run's values, and session counts are copied from the
 * cluster into a local table. Warnings are kept in three places: the database through
 * moDbCmMapper, objCached.warningMap, and objCached.QxWarning, which holds JSON event payloads.
 * Events go to each ";"-separated URI in the cluster config through httpUtil. Config comes from
 * objCached.getCfg() keyed by cluster id, so it must be loaded before any method runs.
 */
package com.pelvovex.service.watchDogs.service.cm;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.cm.SessionTotal;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpV3Util;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    /**
     * Shared logger; failures in this class are logged rather than rethrown, so callers never see
     * them.
     */
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    /**
     * Custom mapper used for session totals and for finding, storing and updating warning rows.
     */
    @Resource
    private MoDbCmMapper moDbCmMapper;

    /**
     * Used only to read the cluster's name by primary key, which becomes part of clock-warning
     * keys and texts.
     */
    @Resource
    private MoDbActualMapper moDbActualMapper;

    /**
     * Posts a QX_Fields event to one URI; every push in this class goes through it, once per
     * configured URI.
     */
    @Resource
    private HttpUtil httpUtil;

    /**
     * Shared cache that holds the per-cluster config plus warningMap, snyMap and QxWarning, which
     * all methods here read and write.
     */
    @Resource
    private ObjCached objCached;

    /** 节点连接数超过阈值时推送告警信息 */
    public void sendNodesessionEI(boolean b,
                                  String cname,
                                  String nodeIp,
                                  DB_CmConfig dbCmConfig,
                                  BeanWarning bw,
                                  String eiKIndex) {
        // Nothing is built or sent unless event pushing is switched on for this cluster with the
        // exact value "on".
        if ("on".equals(dbCmConfig.getOnEi())) {
            String uri = dbCmConfig.getEiUri();
            String[] eiUriStr = null;
            if (StringUtils.isNotBlank(uri)) {
                // A blank URI leaves eiUriStr null, so the fields are still built but the loop at
                // the end sends nothing.
                eiUriStr = uri.split(";");
            }

            QX_Fields fields = new QX_Fields();
            fields.setGROUP_ID("RS_DBS_A");
            // Only an exact empty string skips DATA_FROM; a null source still reaches the setter.
            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            }
            fields.setEVENT_TYPE("RS_DBS_A-1-30-15");
            fields.setEVENT_TITLE("示例数据库节点连接数超过阈值");
            fields.setKObject(nodeIp);
            fields.setKEvent(bw.getDetail());
            fields.setKResult("");
            // The caller's eiKIndex identifies the event, so a later push with the same index and
            // level "0" can clear it.
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("联系示例工程师");
            fields.setEVENT_SUGGEST("1、排查业务应用是否使用过多连接\n2、联系示例工程师");
            fields.setKComment("");
            fields.setEVENT_TRAG("应用连接未释放");
            fields.setEVENT_EXT2("");
            // b chooses the level: "2" raises the event and "0" marks it recovered.
            if (b) {
                fields.setEVENT_LEVEL("2");
            } else {
                fields.setEVENT_LEVEL("0");
            }

            if (!Objects.isNull(eiUriStr)) {
                for (String eiUri : eiUriStr) {
                    httpUtil.sendInfo(eiUri, fields);
                }
            }
        }
    }

    /**
     * Counts sessions grouped by node, database, client IP, user and SQL text, then stores all
     * rows in one batch for cluster cid; a null connection makes it do nothing.
     */
    public void getSessionNum(Long cid) {
        Connection conC = null;
        Statement ps = null;
        ResultSet rs = null;
        // The NOT LIKE filter matches the start of this same query, so the monitor's own session
        // is left out of the counts; the OR keeps sessions that have no SQL text.
        String sql = "select c.node_ip nodeip,count(*) total,db_name login_database,ip login_ip,user_name login_user , c.node_id nid "
                   + ",sys_all_thd_session.SQL from sys_all_sessions a  LEFT JOIN sys_all_thd_session  "
                   + "ON a.session_id = sys_all_thd_session.session_id AND a.nodeid =sys_all_thd_session.nodeid "
                   + "left join sys_clusters c on a.nodeid = c.node_id WHERE  "
                   + "( sys_all_thd_session.SQL not like '%select c.node_ip nodeip,count(*) total,db_name login_database,ip login_ip,user_name login_user , c.node_id nid%' or sql is NULL) "
                   + "group by nodeip,login_database,login_ip,login_user,nid,sys_all_thd_session.SQL ";

        try {
            conC = getConCloud(cid);
            if (conC != null) {
                ps = conC.createStatement();
                rs = ps.executeQuery(sql);
                List<SessionTotal> sessionTotalList = new ArrayList<>();
                while (rs.next()) {
                    SessionTotal st = new SessionTotal();
                    st.setCid(cid);
                    String nodeIp = rs.getString("nodeip");
                    // Node addresses may carry a port; "host:5138" is stored as "host" so rows
                    // match nodes stored by host alone.
                    if (nodeIp.contains(":")) {
                        st.setNodeIp(nodeIp.substring(0, nodeIp.indexOf(":")));
                    } else {
                        st.setNodeIp(rs.getString("nodeip"));
                    }
                    st.setTotal(rs.getInt("total"));
                    st.setLoginUser(rs.getString("login_user"));
                    st.setLoginIp(rs.getString("login_ip"));
                    st.setLoginDatabase(rs.getString("login_database"));
                    st.setNid(rs.getInt("nid"));

                    sessionTotalList.add(st);
                }
                // Inserted once after all rows are read; an exception while reading skips the
                // insert entirely, so a run stores either every row or none.
                moDbCmMapper.batchInsertSessionTotal(sessionTotalList);

            }
        } catch (Exception e) {
            // Any failure, including a failed connection or query, is only logged; the finally
            // block still closes what was opened.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                // Closed in reverse order of opening: result set, statement, then connection.
                if (rs != null) {
                    rs.close();
                }

                if (ps != null) {
                    ps.close();
                }

                if (conC != null) {
                    conC.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }

        }
    }

    /**
     * 获取节点系统时间加载至节点对象node的 <br>
     * time属性
     * */
    public void loadNodeTimeDao(Long cid) {
        // Sets each node's time, master time, timezone, offset and error flag, and raises or
        // resolves a clock warning per node. Each node runs on its own thread, and the method
        // waits for all of them.
        List<DB_CmNodeBase> nodeList = getClusterNodeListDao4Conn(cid);
        // The capacity is only a size hint; the list still grows to one task per node.
        List<FutureTask<?>> futureTasks = new ArrayList<>((nodeList.size() * 3 / 4) + 1);
        List<DB_CmNodeBase> ret = new ArrayList<>();
        SnmpUtil snmpUtil = null;

        try {
            String timeException = "时间异常";
            String ntpIp = objCached.getCfg().get(cid).getNtpIp();

            //所有节点的时间标准以NTP服务器为标准
            snmpUtil = new SnmpUtil(ntpIp, objCached.getCfg().get(cid).getSnmpPwd(), 1, -95);

            Date stdTime = DateUtil.parseDateTime(snmpUtil.getServerSystemTime());
            String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
            // Allowed clock drift in seconds; it is multiplied by 1000 below to compare with a
            // difference in milliseconds.
            int timeError = objCached.getCfg().get(cid).getTimeError();
            for (DB_CmNodeBase node : nodeList) {
                FutureTask<?> futureTask = new FutureTask<>(() -> {
                    SnmpV3Util snmpV3Util = null;
                    SnmpUtil su = null;
                    try {
                        // 获取节点系统时间
                        su = new SnmpUtil(node.getNip(), objCached.getCfg().get(node.getFkClusterId()).getSnmpPwd(), 1, -95);
                        node.setNodeTime(DateUtil.parseDateTime(su.getServerSystemTime()));
                        node.setMasterTime(stdTime);
                        DB_CmConfig config = objCached.getCfg().get(node.getFkClusterId());
                        // With SNMPv3 on, the timezone is read through an SNMPv3 session built
                        // from the decrypted config values; otherwise the plain SnmpUtil is used.
                        if ("on".equals(config.getSnmpV3On())) {
                            snmpV3Util = new SnmpV3Util(node.getNip(), 161, 3, Aes.decryptStr(config.getSnmpPwd(), 4),
                                                        Aes.decryptStr(config.getSnmpV3User(), 4),
                                                        Aes.decryptStr(config.getSnmpV3Pwd(), 4),
                                                        Aes.decryptStr(config.getSnmpV3Priv(), 4));
                            node.setTimezone(snmpV3Util.getServerSystemTimeZone());

                        } else {
                            su = new SnmpUtil(node.getNip(),
                                              objCached.getCfg().get(node.getFkClusterId()).getSnmpPwd(),
                                              1,
                                              -95);
                            node.setTimezone(su.getServerSystemTimeZone());
                        }
                        String nodeIp = node.getNip();
                        // The key joins a prefix, cluster name, node IP and a fixed suffix, so
                        // each node in each cluster keeps one warning row that later runs find
                        // again.
                        String key = "time" + cname + nodeIp + timeException;
                        // Example: node at 10:00:05 and NTP at 10:00:00 give timeDiff 5000 ms and
                        // errorTime "5"; with timeError 3, 5000 is not below 3000, so the node is
                        // flagged "N" and warned.
                        long timeDiff = Math.abs(node.getNodeTime().getTime() - stdTime.getTime());
                        node.setErrorTime(String.valueOf(timeDiff / 1000));
                        BeanWarning beanWarning = findWarning(key);
                        if (timeDiff < (timeError * 1000L)) {
                            // "Y" here means the node is within tolerance; an existing warning is
                            // marked resolved in the database.
                            node.setError("Y");
                            if (beanWarning != null) {
                                beanWarning.setResolved("Y");
                                updateExistWarning(beanWarning, cid);
                            }
                            // 更新完数据库后删除缓存,下一次采集如果当前节点还是告警让告警次数自增
                            if (objCached.warningMap.get(key) != null) {
                                objCached.warningMap.remove(key);
                            }
                            for (Map.Entry<String, BeanWarning> entry : objCached.warningMap.entrySet()) {
                                //删除不在当前节点列表中的时钟异常
                                if ("时钟异常".equals(entry.getValue().getType()) && !nodeList.stream()
                                                                                              .map(DB_CmNodeBase::getNip)
                                                                                              .collect(Collectors.toList())
                                                                                              .contains(entry
                                                                                                                .getValue()
                                                                                                                .getIp())) {
                                    objCached.warningMap.remove(entry.getKey());
                                }
                            }

                        } else {
                            node.setError("N");
                            if (beanWarning == null) {
                                //新的告警信息存库
                                BeanWarning beanWarn = new BeanWarning();
                                beanWarn.setIp(nodeIp);
                                beanWarn.setKey(key);
                                beanWarn.setOccurTime(LocalDateTime.now()
                                                                   .format(DateTimeFormatter
                                                                                   .ofPattern("yyyy-MM-dd HH:mm:ss")));
                                beanWarn.setResolved("N");
                                beanWarn.setType("时钟异常");
                                beanWarn.setCid(cid);
                                beanWarn.setDetail("集群：" + cname + "【节点" + nodeIp + " 时钟异常】,请检查NTP服务器地址是否正确" +
                                                   ",NTP服务器是否开启SNMP服务,SNMP密码是否正确");
                                //存库
                                storeNewWarning(beanWarn, cid);
                                if ("on".equals(config.getTypeClock())) {
                                    //加入缓存
                                    objCached.warningMap.put(key, beanWarn);
                                }

                            } else {
                                //更新原有的告警信息
                                beanWarning.setOccurTime(LocalDateTime.now()
                                                                      .format(DateTimeFormatter
                                                                                      .ofPattern("yyyy-MM-dd HH:mm:ss")));
                                // Repeated drift keeps the same row, moves its time to now and
                                // increases warningNum by one.
                                beanWarning.setWarningNum(beanWarning.getWarningNum() + 1);
                                updateExistWarning(beanWarning, cid);
                                if ("on".equals(config.getTypeClock())) {
                                    //加入缓存
                                    objCached.warningMap.put(key, beanWarning);
                                }

                            }

                        }
                        // A task that fails logs the error and returns null, so that node gets a
                        // null slot in ret and does not stop the others.
                        return node;
                    } catch (Exception e) {
                        log.error("{}", e.getMessage());
                        return null;

                    } finally {
                        // SNMP sessions are released whether the task succeeds or fails.
                        if (snmpV3Util != null) {
                            snmpV3Util.destory();
                        }

                        if (su != null) {
                            su.clear();
                        }
                    }

                });
                // One raw thread per node with no pool; the join loop below blocks until every
                // node has answered or failed.
                Thread tread = new Thread(futureTask);
                tread.start();
                futureTasks.add(futureTask);
            }

            for (FutureTask<?> futureTask : futureTasks) {
                try {
                    // Results are collected in node-list order; an interrupt or task failure is
                    // logged and the thread's interrupt flag is set again.
                    ret.add((DB_CmNodeBase) futureTask.get());
                } catch (InterruptedException | ExecutionException e) {
                    log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // Failures before the threads start, such as a missing config or an unreadable NTP
            // time, end the method without checking any node.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            Thread.currentThread().interrupt();
        } finally {
            try {
                if (snmpUtil != null) {
                    // The NTP session is cleared whether or not the node checks ran.
                    snmpUtil.clear();
                }
            } catch (Exception e) {
                log.error("snmpError", e);
            }
        }
    }

    /**
     * Looks up the stored warning row for a key; null means no warning has been stored for that
     * key yet.
     */
    private BeanWarning findWarning(String key) {
        return moDbCmMapper.findWarning(key);
    }

    /** 更改最后一次告警发生时间 */
    public void updateWarningByKey(String key) {
        // Resolves the warning with this key, stamping the current time formatted as yyyy-MM-dd
        // HH:mm:ss.
        moDbCmMapper
                    .updateWarningByKey(key, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    /**
     * 同步及外部推送工具监控
     * 
     * @param cid：集群ID
     * */
    public void loadSny(Long cid) {

        /** 历史同步工具告警信息 */
        List<BeanWarning> hisWarning = gatherMonitorWarningDao("", "同步工具异常", "", cid);

        /** 本次告警更新为线程数 */
        Map<String, BigDecimal> sny = getSny(cid);
        /** 上次更新后的线程数 */
        Map<String, BigDecimal> orDefault1 = objCached.snyMap.getOrDefault(cid, new HashMap<>(20));

        //推送的告警数据
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
        String eiDataFrom = dbCmConfig.getEiDataFrom();
        String eiCluster = dbCmConfig.getEiCluster();

        /** 当前的事件记录 用于和历史数据比较后判定是否要告警 */
        if ("on".equals(dbCmConfig.getOnEi()) && "on".equals(dbCmConfig.getOnSny())) {
            //推送的告警数据
            String uri = dbCmConfig.getEiUri();
            String[] eiUriStr = null;
            if (StringUtils.isNotBlank(uri)) {
                eiUriStr = uri.split(";");
            }

            // Only keys seen in the previous run are checked; a key that is new in this run is
            // compared only on the next run.
            for (String next : orDefault1.keySet()) {
                // A null current map, or a key missing from it, counts as changed and sends the
                // key to the resolve branch.
                BigDecimal orDefault = sny == null ? null : sny.getOrDefault(next, null);
                // Keys must have at least two "_"-separated parts. For example, cluster 7 with key
                // "a_3" gives the warning key "7:a:3", and thread "3" appears in the event text.
                String[] split = next.split("_");
                QX_Fields fields = new QX_Fields();
                String key = cid + ":" + split[0] + ":" + split[1];
                fields.setGROUP_ID("RS_DBS_A");
                if (!"".equals(eiDataFrom)) {
                    fields.setDATA_FROM(eiDataFrom);
                }

                fields.setEVENT_TYPE("RS_DBS_A-1-30-06");
                fields.setEVENT_TITLE("示例数据库同步工具异常");
                fields.setKObject("同步工具");
                fields.setKEvent(StrUtil.format("集群{}同步工具线程{}推送异常", eiCluster, split[1]));
                fields.setKResult("");
                fields.setKIndex(key);
                fields.setEVENT_CONTROL("请联系示例工程师");
                fields.setEVENT_SUGGEST("1、重启同步工具\n2、联系示例工程师");
                fields.setEVENT_TRAG("同步工具进程掉线");

                //两次采集线程数相同告警
                if ((orDefault != null) && (orDefault.compareTo(orDefault1.get(next)) == 0)) {
                    boolean flag = false;
                    // If the key already has a stored warning, only its count is raised, so the
                    // level-2 event is pushed once per outage and not on every run.
                    for (BeanWarning warning : hisWarning) {
                        if (warning.getKey().equals(key)) {
                            warning.setWarningNum(warning.getWarningNum() + 1);
                            updateWarningNumByKey(key);
                            if ("on".equals(dbCmConfig.getTypeSync())) {
                                objCached.warningMap.put(key, warning);
                            }
                            flag = true;
                            break;
                        }
                    }

                    if (!flag) {
                        // New stall: push level "2" to every URI, then store the warning and cache
                        // it when sync alerts are switched on.
                        fields.setEVENT_LEVEL("2");
                        if (!Objects.isNull(eiUriStr)) {
                            Arrays.asList(eiUriStr).forEach(eiUri -> httpUtil.sendInfo(eiUri, fields));
                        }

                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(key);
                        beanWarning.setType("同步工具异常");
                        beanWarning.setCid(cid);
                        beanWarning.setResolved("N");
                        beanWarning.setOccurTime(LocalDateTime.now()
                                                              .format(DateTimeFormatter
                                                                              .ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setDetail(String.format("集群%s同步工具线程%s推送异常", eiCluster, split[1]));
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(dbCmConfig.getTypeSync())) {
                            objCached.warningMap.put(key, beanWarning);
                        }

                    }
                } else {
                    // Counter moved: any stored warning for the key is resolved, removed from the
                    // cache, and a level-0 event is pushed to clear it.
                    for (BeanWarning warning : hisWarning) {
                        if (warning.getKey().equals(key)) {
                            warning.setResolved("Y");
                            updateWarningByKey(key);
                            objCached.warningMap.remove(key);
                            fields.setEVENT_LEVEL("0");
                            if (!Objects.isNull(eiUriStr)) {
                                Arrays.asList(eiUriStr).forEach(eiUri -> httpUtil.sendInfo(eiUri, fields));
                            }
                        }
                    }
                }
            }

        } else {
            // With pushing or sync monitoring switched off, every stored sync warning for this
            // cluster is resolved and removed from the cache, and nothing is pushed.
            for (BeanWarning warning : hisWarning) {
                String key = warning.getKey();
                warning.setResolved("Y");
                updateWarningByKey(key);
                objCached.warningMap.remove(key);
            }
        }

        // Saved after all comparisons, so the next run compares against these values; a null
        // result is also saved and acts as an empty baseline.
        objCached.snyMap.put(cid, sny);
    }

    /** 加载告警并写入QxWarning缓存 */
    public void loadEiWarning() {
        // Turns stored warnings into queued events in QxWarning, keyed by warning key; each entry
        // maps one JSON payload to false.
        List<BeanWarning> beanWarnings = loadEiCmWarning();
        for (BeanWarning beanWarning : beanWarnings) {
            QX_Fields fields = new QX_Fields();

            /** 前缀分类名 默认 RS_DBS_A */
            fields.setGROUP_ID("RS_DBS_A");

            // Uses the warning's own cluster config; a missing config makes the lookups below
            // fail.
            DB_CmConfig config = objCached.getCfg().get(beanWarning.getCid());
            String eiDataFrom = config.getEiDataFrom();
            if (!"".equals(eiDataFrom)) {
                fields.setDATA_FROM(eiDataFrom);
            }

            fields.setKObject("节点");
            fields.setKEvent(beanWarning.getDetail());
            fields.setKResult("");
            fields.setKIndex(beanWarning.getKey());
            fields.setEVENT_EXT2(beanWarning.getIp());

            fields.setEVENT_CONTROL("请联系" + beanWarning.getIp() + "负责人排查程序");
            fields.setEVENT_SUGGEST("请联系" + beanWarning.getIp() + "负责人排查程序");

            // Every warning built here is queued at level "1".
            fields.setEVENT_LEVEL("1");

            //数据库连接数异常
            if (beanWarning.getType().equals("应用连接数异常")) {
                fields.setEVENT_TYPE("RS_DBS_A-1-30-05");
                fields.setEVENT_TITLE("示例数据库数据库连接数异常");
                fields.setEVENT_TRAG("未使用应用IP负载均衡策略");

                //空闲数据库连接异常
            } else if (beanWarning.getType().equals("空闲超时")) {
                fields.setEVENT_TYPE("RS_DBS_A-1-30-04");
                fields.setEVENT_TITLE("示例数据库空闲数据库连接异常");
                fields.setEVENT_TRAG("1、数据库连接冗余 2、应用持有数据库资源未释放");

            }

            Map<String, Boolean> map = new HashMap<>(20);
            // A new map for each warning, so an entry already queued under the same key is
            // replaced, not merged.
            map.put(JSONObject.toJSONString(fields), false);

            // Each type is queued only when its alert switch is exactly "on"; otherwise the built
            // fields are thrown away.
            if ("on".equals(config.getTypeSessionTime()) && "空闲超时".equals(beanWarning.getType())) {
                objCached.QxWarning.put(beanWarning.getKey(), map);
            }
            if ("on".equals(config.getTypeSessionMax()) && "应用连接数异常".equals(beanWarning.getType())) {
                objCached.QxWarning.put(beanWarning.getKey(), map);
            }

        }

    }

}
