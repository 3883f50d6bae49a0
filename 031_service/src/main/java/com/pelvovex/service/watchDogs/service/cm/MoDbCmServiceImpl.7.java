/*
 * Raises, repeats and clears session-count alarms for a database cluster at three levels: per
 * database, per user and per node. Each check opens a connection, counts sys_all_sessions rows
 * grouped by that level's key, and compares each count with a configured threshold. Alarm state is
 * written through the store and update helpers. It is mirrored into the shared
 * objCached.warningMap only when the session-alarm switch is "on", and on recovery it is removed
 * from both warningMap and QxWarning. When EI is enabled, an EI event goes to every configured
 * URI: level 1 when an alarm first appears and level 0 when it recovers.
 */
package com.pelvovex.service.watchDogs.service.cm;
import cn.hutool.core.util.StrUtil;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DbSessionWarningAndEI;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.cm.UserSessionWarningAndEI;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);



    /**
     * Sends each assembled EI event to one endpoint URI at a time.
     */
    @Resource
    private HttpUtil httpUtil;

    /**
     * Shared cache holding the per-cluster config map plus warningMap and QxWarning, both keyed by
     * the warning key built below.
     */
    @Resource
    private ObjCached objCached;


    /**
     * 1.下钻查库
     * 2.计算库级阈值,连接数异常告警产生和EI事件
     */
    @SuppressWarnings("all")
    @Override
    public void generateDbWarningAndEI(Long actualId, String DbSessionMax) {

        // Any exception from parsing or alarm handling lands in the outer catch, is logged, and
        // ends this pass; databases already handled keep their updated state.
        try {
            // Blank threshold text means database-level checking is off, so the method returns
            // before touching the config or the database.
            if (StringUtils.isBlank(DbSessionMax)) {
                return;
            }


            // The config comes from the cache by cluster id; a missing entry gives null, and the
            // later getCloudOs call then throws into the outer catch.
            DB_CmConfig cfg = (DB_CmConfig) objCached.getCfg().get(actualId);
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            // Yields one row per database, with its current session count in num.
            String sql = "select db_id,db_name,count(*) as `num` from sys_all_sessions group by db_id,db_name;";
            List<DbSessionWarningAndEI> list = new ArrayList<>();
            try {
                // With no connection the method returns without changing any alarm, so open alarms
                // neither repeat nor recover in this pass.
                con = getConCloud(actualId);
                if (con == null) {
                    return;
                }
                st = con.createStatement();
                rs = st.executeQuery(sql);
                // If the query fails, list keeps its empty value, nothing matches below, and all
                // alarms stay as they were.
                list = DbPoolManager.getList(DbSessionWarningAndEI.class, rs);
            } catch (Exception e) {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            } finally {
                // Result set, statement and connection close in the reverse order of opening; a
                // close failure is only logged.
                try {
                    if (rs != null)
                        rs.close();
                    if (st != null)
                        st.close();
                    if (con != null)
                        con.close();
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                }
            }

            // 每行一个阈值,格式: 库名:阈值
            String[] ss;
            // The threshold text is split on the line ending of the configured OS, so every
            // non-empty line must follow the name:threshold form.
            if ("WINDOWS".equals(cfg.getCloudOs())) {
                ss = DbSessionMax.split("\r\n");
            } else {
                ss = DbSessionMax.split("\n");
            }
            for (DbSessionWarningAndEI obj : list) {
                for (String str : ss) {
                    // The text before the first colon must equal the database name exactly. For
                    // the line "orders:200" the name is "orders". A line without a colon makes
                    // substring throw, and the outer catch then abandons the rest of the pass.
                    if (obj.getDb_name().equals(str.substring(0, str.indexOf(":")))) {  //集群库匹配成功
                        // warnKey identifies the same alarm across runs by cluster id and database
                        // id; eiKIndex joins the same two ids as cid:dbid.
                        String warnKey = "集群:" + actualId + "数据库:" + obj.getDb_id() + "连接数异常";
                        String detailPattern = "集群{}库{},连接数异常,超过阈值{}";
                        String eiKIndex = actualId + ":" + obj.getDb_id();
                        BeanWarning warning = findWarning2(warnKey);//产生本次告警要找的历史告警

                        // The threshold is everything after the first colon, so "orders:200" gives
                        // 200; non-numeric text throws NumberFormatException into the outer catch.
                        Integer oneDbSessionMax = Integer.parseInt(str.substring(str.indexOf(":") + 1, str.length()));

                        // The detail names the cluster by its EI cluster name rather than its id
                        // and quotes the threshold, not the actual count.
                        String now = StrUtil.format(detailPattern, cfg.getEiCluster(), obj.getDb_name(), oneDbSessionMax);
                        // The comparison is strict: 200 sessions against a threshold of 200 raise
                        // nothing, while 201 do.
                        if (obj.getNum() > oneDbSessionMax) {//产生异常
                            // A first occurrence is always persisted; the cache entry depends on
                            // the switch; the EI send still depends on onEi inside
                            // sendDbsessionEI.
                            if (warning == null) {//首次发生
                                BeanWarning bw = new BeanWarning();
                                bw.setType("数据库连接数异常");
                                bw.setIp("");
                                bw.setCid(actualId);
                                bw.setDetail(now);
                                bw.setKey(warnKey);
                                bw.setResolved("N");
                                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                storeNewWarning(bw, actualId);

                                //判断总开关
                                if ("on".equals(cfg.getTypeSessionMax())) {
                                    objCached.warningMap.put(warnKey, bw);
                                }

                                // true selects EI level 1, the raise event.
                                sendDbsessionEI(true, cfg.getEiCluster(), cfg, bw, eiKIndex);
                            } else {//再次发生
                                // For a still-open alarm, this path bumps the count, stamps the
                                // last update time and rewrites the detail; no EI event is sent
                                // here.
                                if ("N".equals(warning.getResolved())) {//未恢复
                                    warning.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                    warning.setWarningNum(warning.getWarningNum() + 1);

                                    //warning中的detail需要改
                                    updateExistWarningAndDetail(warning, actualId, now);

                                    //判断总开关
                                    if ("on".equals(cfg.getTypeSessionMax())) {
                                        objCached.warningMap.put(warnKey, warning);
                                    }
                                } else {//已恢复
                                    //重新触发,计数重置为1
                                    warning.setWarningNum(1);
                                    warning.setResolved("N");
                                    updateExistWarning2(warning, actualId, "Y");
                                    //判断总开关
                                    if ("on".equals(cfg.getTypeSessionMax())) {
                                        objCached.warningMap.put(warnKey, warning);
                                    }
                                }
                            }
                        } else if (warning != null && "N".equals(warning.getResolved())) {
                            //有告警未恢复
                            warning.setResolved("Y");
                            // The count is at or under the threshold while the alarm is open, so
                            // it is marked resolved and persisted before the caches are cleared.
                            updateExistWarning(warning, actualId);//真异常恢复,更新数据库
                            // Removal from both caches happens whatever the switch setting, so a
                            // key cached while the switch was on is still cleared.
                            objCached.warningMap.remove(warnKey);
                            objCached.QxWarning.remove(warnKey);
                            // false selects EI level 0, and the event carries the detail held in
                            // this warning object.
                            sendDbsessionEI(false, cfg.getEiCluster(), cfg, warning, eiKIndex);
                        } else if (warning != null && "Y".equals(warning.getResolved())) {
                            objCached.warningMap.remove(warnKey);
                            objCached.QxWarning.remove(warnKey);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }

    }


    /**
     * b true sends a raise event and b false a recovery event; nothing at all is sent unless onEi
     * is exactly "on".
     */
    public void sendDbsessionEI(boolean b, String cname, DB_CmConfig cfg, BeanWarning bw, String eiKIndex) {
        if ("on".equals(cfg.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            fields.setGROUP_ID("RS_DBS_A");//固定值
            // DATA_FROM is copied unless the configured value is exactly the empty string.
            if (!"".equals(cfg.getEiDataFrom())) {
                fields.setDATA_FROM(cfg.getEiDataFrom());
            }
            fields.setEVENT_TYPE("RS_DBS_A-1-30-09");//固定值
            fields.setEVENT_TITLE("虚谷数据库库连接数异常");
            // cname is the EI cluster name passed in by the caller; kIndex lets raise and recovery
            // events for one database share the same index.
            fields.setKObject(cname);
            fields.setKEvent(bw.getDetail());
            fields.setKResult("");//指标告警不需要
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("请联系虚谷工程师");
            fields.setEVENT_SUGGEST("请联系虚谷工程师");
            fields.setKComment("");
            fields.setEVENT_TRAG("应用持有数据库资源未释放");
            fields.setEVENT_EXT2("");

            if (b) {
                fields.setEVENT_LEVEL("1");
            } else {
                fields.setEVENT_LEVEL("0");
            }

            // The URI setting is split on ';' and the event is sent once per entry in order, so
            // "a;b" sends twice; a blank setting sends nothing.
            String uri = cfg.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(eiUri -> httpUtil.sendInfo(eiUri, fields));
            }
        }

    }

    /**
     * 1.下钻查库
     * 2.产生用户相关以及EI事件
     */
    public void generateUserWarningAndEI(Long cid, DB_CmConfig cfg) {
        try {
            // Unlike the database check, the config here is passed in rather than looked up from
            // the cache.
            if (StringUtils.isBlank(cfg.getUserSessionMax())) {
                return;
            }
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            // Yields one row per database and user pair, with that pair's session count in num.
            String sql = "select db_id,db_name,user_id,user_name,count(*) as `num` from sys_all_sessions group by db_id,db_name,user_id,user_name;";
            List<UserSessionWarningAndEI> list = new ArrayList<>();
            try {
                con = getConCloud(cid);
                if (con == null) {
                    return;
                }
                st = con.createStatement();
                rs = st.executeQuery(sql);
                list = DbPoolManager.getList(UserSessionWarningAndEI.class, rs);
            } catch (Exception e) {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    if (rs != null)
                        rs.close();
                    if (st != null)
                        st.close();
                    if (con != null)
                        con.close();
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                }
            }

            // 每行一个阈值,格式: 用户名:阈值
            String[] ss;
            if ("WINDOWS".equals(cfg.getCloudOs())) {
                ss = cfg.getUserSessionMax().split("\r\n");
            } else {
                ss = cfg.getUserSessionMax().split("\n");
            }
            for (UserSessionWarningAndEI obj : list) {
                for (String str : ss) {
                    // Lines are matched by user name only, so a user present in two databases is
                    // checked twice against the same threshold line, producing separate alarms.
                    if (obj.getUser_name().equals(str.substring(0, str.indexOf(":")))) {  //集群库用户匹配成功

                        // The key includes both database id and user id, which keeps a same-named
                        // user's alarms apart across databases.
                        String warnKey = "集群:" + cid + "数据库:" + obj.getDb_id() + "用户:" + obj.getUser_id() + "连接数异常";
                        String detailPattern = "集群{}库{}用户{},连接数异常,超过阈值{}";
                        String eiKIndex = cid + ":" + obj.getDb_id() + ":" + obj.getUser_id();
                        BeanWarning warning = findWarning2(warnKey);//产生本次告警要找的历史告警

                        // As above, the number after the first colon is the limit, so "app:50"
                        // gives 50 and a count of 51 raises.
                        Integer oneUserSessionMax = Integer.parseInt(str.substring(str.indexOf(":") + 1, str.length()));

                        String now = StrUtil.format(detailPattern, cfg.getEiCluster(), obj.getDb_name(), obj.getUser_name(), oneUserSessionMax);
                        // The comparison is strict, as in the database check.
                        if (obj.getNum() > oneUserSessionMax) {//产生异常
                            if (warning == null) {//首次发生
                                BeanWarning bw = new BeanWarning();
                                bw.setType("数据库连接数异常");
                                bw.setIp("");
                                bw.setCid(cid);
                                bw.setDetail(now);
                                bw.setKey(warnKey);
                                bw.setResolved("N");
                                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                storeNewWarning(bw, cid);

                                //判断总开关
                                if ("on".equals(cfg.getTypeSessionMax())) {
                                    objCached.warningMap.put(warnKey, bw);
                                }

                                // Raise event at level 1 with the user-level event type.
                                sendUsersessionEI(true, cfg.getEiCluster(), cfg, bw, eiKIndex);
                            } else {//再次发生
                                // Same open, repeat and reopen lifecycle as the database check; EI
                                // is sent only on first occurrence and on recovery.
                                if ("N".equals(warning.getResolved())) {//未恢复
                                    warning.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                    warning.setWarningNum(warning.getWarningNum() + 1);

                                    //warning中的detail需要改
                                    updateExistWarningAndDetail(warning, cid, now);
                                    //判断总开关

                                    if ("on".equals(cfg.getTypeSessionMax())) {
                                        objCached.warningMap.put(warnKey, warning);
                                    }

                                } else {//已恢复
                                    //重新触发,计数重置为1
                                    warning.setWarningNum(1);
                                    warning.setResolved("N");
                                    // Reopening after recovery resets the count to 1 without
                                    // sending an EI event.
                                    updateExistWarning2(warning, cid, "Y");
                                    //判断总开关
                                    if ("on".equals(cfg.getTypeSessionMax())) {
                                        objCached.warningMap.put(warnKey, warning);
                                    }

                                }
                            }
                        } else if (warning != null && "N".equals(warning.getResolved())) {
                            //有告警未恢复
                            warning.setResolved("Y");
                            // Recovery is persisted first, then both caches are cleared, then a
                            // level 0 event is sent.
                            updateExistWarning(warning, cid);//真异常恢复,更新数据库
                            objCached.warningMap.remove(warnKey);
                            objCached.QxWarning.remove(warnKey);
                            sendUsersessionEI(false, cfg.getEiCluster(), cfg, warning, eiKIndex);
                        } else if (warning != null && "Y".equals(warning.getResolved())) {
                            // The alarm was already resolved: the key is only dropped from both
                            // caches.
                            objCached.warningMap.remove(warnKey);
                            objCached.QxWarning.remove(warnKey);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Builds the same EI payload shape as sendDbsessionEI but with the user-level event type,
     * title and suggestion text.
     */
    public void sendUsersessionEI(boolean b, String cname, DB_CmConfig cfg, BeanWarning bw, String eiKIndex) {
        if ("on".equals(cfg.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            fields.setGROUP_ID("RS_DBS_A");//固定值
            // As in the database sender, DATA_FROM is skipped only for an exactly empty value.
            if (!"".equals(cfg.getEiDataFrom())) {
                fields.setDATA_FROM(cfg.getEiDataFrom());
            }
            fields.setEVENT_TYPE("RS_DBS_A-1-30-10");//固定值
            fields.setEVENT_TITLE("虚谷数据库用户连接数异常");
            fields.setKObject(cname);
            fields.setKEvent(bw.getDetail());
            fields.setKResult("");//指标告警不需要
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("联系虚谷工程师");
            fields.setEVENT_SUGGEST("1、联系对应用户排查\n2、联系虚谷工程师");
            fields.setKComment("");
            fields.setEVENT_TRAG("应用持有数据库资源未释放");
            fields.setEVENT_EXT2("");


            if (b) {
                fields.setEVENT_LEVEL("1");
            } else {
                fields.setEVENT_LEVEL("0");
            }
            // Each ';'-separated URI gets its own send; a blank setting sends nothing.
            String uri = cfg.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(eiUri -> httpUtil.sendInfo(eiUri, fields));
            }
        }
    }

    /**
     * 1.下钻查库
     * 2.产生节点连接数告警以及EI事件
     */
    public void generateNodeWarningAndEI(Long cid, DB_CmConfig cfg) {
        // Column 1 is the node id and column 2 is that node's session count; rows are read by
        // position.
        String sql = "select nodeid,count(*) from sys_all_sessions group by nodeid";
        // One threshold applies to every node. A null value makes the later comparison throw,
        // which the catch below logs, ending the loop for the remaining nodes.
        Integer nodesessionmax = cfg.getNodeSessionMax();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;

        try {
            con = getConCloud(cid);
            // With no connection, no node alarm changes in this pass.
            if (con == null) {
                return;
            }
            st = con.createStatement();
            rs = st.executeQuery(sql);

            while (rs.next()) {
                Long nodeid = rs.getLong(1);
                // A node with no base info is skipped, so its existing alarm is neither repeated
                // nor cleared.
                MoResource moResource = getOneNodeBaseInfoByNodeId(cid, nodeid);
                if (moResource != null) {
                    // The node resource URL stands in as the node's IP in the alarm detail, the
                    // warning's ip field and the EI index.
                    String nodeIp = moResource.getUrl();
                    Integer nodesessionnum = rs.getInt(2);
                    sendNodeSessionNumEI(cid, nodeid, nodeIp, cfg, nodesessionnum, nodesessionmax);
                }
            }

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (st != null)
                    st.close();
                if (con != null)
                    con.close();
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }

    }

    /**
     * Applies the raise, repeat, reopen and recover lifecycle to one node's session count and
     * sends node-level EI events.
     */
    private void sendNodeSessionNumEI(Long cid, Long nid, String nodeIp, DB_CmConfig cfg, Integer nodesessionnum, Integer nodesessionmax) {
        String keyTemplate = "集群{},节点{}连接数超过阈值{}";
        // The key is formatted from cluster id and node id only, so it stays the same for a node
        // whatever its URL or the threshold.
        String key = StrUtil.format(keyTemplate, cid, nid);
        // The detail reuses the same template, filled with the EI cluster name, node URL and
        // threshold.
        String detail = StrUtil.format(keyTemplate, cfg.getEiCluster(), nodeIp, nodesessionmax);

        // Unlike the alarm key, the EI index uses the node URL, so it changes if the URL changes.
        String eiKIndex = cid + ":" + nodeIp;

        BeanWarning warning = findWarning2(key);//产生本次告警要找的历史告警

        // The comparison is strict: a count equal to the threshold is normal.
        if (nodesessionnum > nodesessionmax) {//产生异常
            if (warning == null) {//首次发生
                BeanWarning bw = new BeanWarning();
                bw.setType("数据库连接数异常");
                bw.setIp(nodeIp);
                bw.setCid(cid);
                bw.setDetail(detail);
                bw.setKey(key);
                bw.setResolved("N");
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                storeNewWarning(bw, cid);

                //判断总开关
                if ("on".equals(cfg.getTypeSessionMax())) {
                    objCached.warningMap.put(key, bw);
                }

                // The node URL is passed along so the event can identify the node.
                sendNodesessionEI(true, cfg.getEiCluster(), nodeIp, cfg, bw, eiKIndex);
            } else {//再次发生
                if ("N".equals(warning.getResolved())) {//未恢复
                    warning.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    warning.setWarningNum(warning.getWarningNum() + 1);

                    //warning中的detail需要改
                    updateExistWarningAndDetail(warning, cid, detail);
                    //判断总开关

                    if ("on".equals(cfg.getTypeSessionMax())) {
                        objCached.warningMap.put(key, warning);
                    }

                } else {//已恢复
                    //重新触发,计数重置为1
                    warning.setWarningNum(1);
                    warning.setResolved("N");
                    // Reopens a resolved node alarm with its count at 1; no EI event is sent here.
                    updateExistWarning2(warning, cid, "Y");
                    //判断总开关
                    if ("on".equals(cfg.getTypeSessionMax())) {
                        objCached.warningMap.put(key, warning);
                    }

                }
            }
        } else if (warning != null && "N".equals(warning.getResolved())) {
            //有告警未恢复
            warning.setResolved("Y");
            updateExistWarning(warning, cid);//真异常恢复,更新数据库
            // Removal uses the key stored on the warning, which equals key because findWarning2
            // was called with it.
            objCached.warningMap.remove(warning.getKey());
            objCached.QxWarning.remove(warning.getKey());
            sendNodesessionEI(false, cfg.getEiCluster(), nodeIp, cfg, warning, eiKIndex);
        } else if (warning != null && "Y".equals(warning.getResolved())) {
            // The alarm was already resolved and the count is still normal, so only the cache
            // entries are dropped.
            objCached.warningMap.remove(warning.getKey());
            objCached.QxWarning.remove(warning.getKey());
        }

    }

}
