/*
 * Polls one cluster's database sessions and raises, counts and clears two kinds of warning per
 * transaction: running too long, and using too much thread memory. gatherMonitorSessionDao loads
 * the previous open warnings and queries the live sessions once. For each row it marks matching
 * old warnings as seen, updates or creates the long-run warning, and hands the memory reading to
 * warningMapDeal. Old warnings still unseen after the loop are closed. Warnings are stored through
 * storeNewWarning and updateExistWarning, cached in ObjCached, and pushed as EI events to every
 * configured URI when the cluster's EI switch is "on".
 */
package com.pelvovex.service.watchDogs.service.cm;
import cn.hutool.core.util.ObjectUtil;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MoDbCmServiceImpl implements MoDbCmService {

    /**
     * Used only to look up the cluster's name for warning texts.
     */
    @Resource
    private MoDbActualMapper moDbActualMapper;
    /**
     * Posts each EI event to one URI; called once per URI in the semicolon-separated list.
     */
    @Resource
    private HttpUtil httpUtil;
    /**
     * Supplies per-cluster configuration and holds the in-memory warning maps that this class adds
     * to and removes from.
     */
    @Resource
    private ObjCached objCached;


    /**
     * Runs one polling round for cluster cid; it does nothing if the cache holds no configuration
     * for that id. Errors inside the round are logged and not rethrown, and the result set,
     * statement and connection are closed in that order at the end.
     */
    @Override
    public void gatherMonitorSessionDao(Long cid) {
        Connection conC = null;
        Statement stmtC = null;
        ResultSet rsC = null;
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
        if (ObjectUtil.isEmpty(dbCmConfig)) {
            return;
        }
        String uri = dbCmConfig.getEiUri();
        String[] eiUriStr = null;
        // A blank URI leaves eiUriStr null, and the null checks below then skip every EI send.
        if (StringUtils.isNotBlank(uri)) {
            eiUriStr = uri.split(";");
        }

        // Threshold in minutes, compared with the trans_cost column of each session row.
        int transCostWarnings = dbCmConfig.getTranscostWarnning();
        StringBuilder sb = new StringBuilder();
        // trans_cost is the whole minutes since visit_t (days*1440 + hours*60 + minutes, seconds
        // dropped), so 1 day 2 h 5 min gives 1565. The NOT LIKE on this query's own opening text
        // keeps the monitor's session out of its own results. Columns by index: 1 ip, 2 curr_tid,
        // 3 trans_cost, 5 sql, 6 nodeid, 7 mem_size.
        String v12SqlSearch = "select a.ip,a.curr_tid,(EXTRACT_DAY(cast(SYSDATE-visit_t as interval day to second))*24*60 + " +
                "EXTRACT_HOUR( cast(SYSDATE-visit_t as interval day to second))*60 + " +
                "EXTRACT_MINUTE( cast(SYSDATE-visit_t as interval day to second))) trans_cost,sysdate as currtime,b.sql,a.nodeid,sats.mem_size from sys_all_sessions a LEFT JOIN " +
                "sys_all_thd_session b ON a.session_id = b.session_id AND  a.curr_tid = b.curr_tid  LEFT JOIN sys_all_thd_status sats ON b.thd_id = sats.id " +
                "where a.curr_tid IS NOT NULL AND ( sql not like 'select a.ip,a.curr_tid,(EXTRACT_DAY(cast(SYSDATE-visit_t as interval day to second))*24*60%' or sql is null)   ";
        String flag = "事务执行异常";
        // Runs before the try, so a missing cluster row is not caught by the handler below.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        try {
            // Empty ip and transaction arguments load the open warnings of each kind for the whole
            // cluster; the loop uses them as a "not seen yet" list.
            List<BeanWarning> tranHistoryWarning = gatherMonitorWarningDao("", "事务执行异常", "", cid);
            List<BeanWarning> memoryHistoryWarning = gatherMonitorWarningDao("", "线程内存消耗异常", "", cid);
            conC = getConCloud(cid);
            // With no connection no session can be checked, so every open warning of both kinds is
            // closed and removed from the caches.
            if (conC == null) {
                //云服务不通  设置所有预警状态为解除
                for (BeanWarning bw : tranHistoryWarning) {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                    objCached.removeWarningTransMap(bw.getKey(), bw.getTransId(), "");
                }
                for (BeanWarning bw : memoryHistoryWarning) {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                    objCached.warningMap.remove(bw.getKey());
                }

                return;
            }
            stmtC = conC.createStatement();
            rsC = stmtC.executeQuery(v12SqlSearch);
            // gather monitor items
            while (rsC.next()) {
                String nodeIp = rsC.getString(1);
                long tranId = rsC.getLong(2);
                String nodeId = rsC.getString(6);

                //标记历史事务预警为恢复
                for (BeanWarning bw : tranHistoryWarning) {
                    // Here resolved = "Y" only marks the warning as seen in memory; nothing is
                    // saved. Warnings left at "N" after the loop belong to transactions that are
                    // gone and are closed there. These objects are separate from the ones loaded
                    // per row below.
                    if (bw.getIp().equals(nodeIp) && bw.getTransId() == tranId) {
                        if ("N".equals(bw.getResolved())) {
                            bw.setResolved("Y");

                        }
                    }
                }
                for (BeanWarning bw : memoryHistoryWarning) {
                    if (bw.getIp().equals(nodeIp) && bw.getTransId() == tranId) {
                        if ("N".equals(bw.getResolved())) {
                            bw.setResolved("Y");
                        }
                    }
                }

                sb.setLength(0);
                boolean existWarning = false;
                // Strictly greater: with a threshold of 30, a transaction at 30 minutes raises
                // nothing.
                if (rsC.getInt(3) > transCostWarnings) {

                    String format = format = "集群" + cname + ",来自" + nodeIp + "的事务" + tranId + "执行时间已超过" + transCostWarnings + "分钟，请查看事务是否正常运行！";

                    // Loads the warnings of this kind for this node and transaction; if any exist,
                    // they are counted up instead of a new one being created.
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, flag, String.valueOf(tranId), cid);

                    // Every round a transaction stays over the threshold, each matching warning's
                    // count goes up by one and is saved.
                    for (BeanWarning bw : historyWarning) {
                        bw.setWarningNum(bw.getWarningNum() + 1);
                        bw.setTransId(tranId);
                        updateExistWarning(bw, cid);
                        if ("on".equals(dbCmConfig.getTypeTrans())) {
                            objCached.setWarningTransMap(cid + "-" + nodeIp, tranId, flag, bw);
                        }
                        sb.append(format);
                        existWarning = true;
                        // Uses == rather than >=, so the level-1 EI goes out once, on the round
                        // the count becomes 4, and not on later rounds.
                        if (bw.getWarningNum() == 4 && "on".equals(dbCmConfig.getOnEi())) {
                            //发送EI
                            QX_Fields fields = new QX_Fields();
                            fields.setGROUP_ID("RS_DBS_A");
                            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                            }
                            fields.setEVENT_TYPE("RS_DBS_A-1-30-02");
                            fields.setEVENT_TITLE("事务执行超时");
                            fields.setKObject(nodeIp);
                            fields.setKEvent(String.format("集群%s节点%s的事务%d执行超过%d分钟", dbCmConfig.getEiCluster(), nodeIp, tranId, transCostWarnings));
                            fields.setKResult("事务执行超过阀值");
                            fields.setKIndex(cid + ":" + nodeId + ":" + tranId);
                            // Column 6 is the node id, the same value as nodeId, and is used in
                            // the kill command text.
                            fields.setEVENT_CONTROL("1.登录system系统库;2.记录SQL操作IP与具体SQL命令;3.杀死事务:exec dbms_dba.kill_trans('" + rsC.getString(6) + "'," +
                                    "'" + tranId + "');4.若频繁发起重复SQL，则封禁该IP并联系操作人员确认需求，同时告知虚谷工程师进行SQL有效性与优化性确认");
                            fields.setEVENT_SUGGEST("1.等待事务执行完成2.杀死事务");
                            fields.setEVENT_LEVEL("1");
                            fields.setKComment("执行sql: " + rsC.getString(5));
                            fields.setEVENT_TRAG("事务执行时间超过阀值");
                            fields.setEVENT_EXT2(nodeIp);
                            // eiUriStr is null when no URI is set, so no event is sent.
                            if (!Objects.isNull(eiUriStr)) {
                                Arrays.asList(eiUriStr).forEach(uri1 -> httpUtil.sendInfo(uri1, fields));
                            }
                        }
                    }

                    // No earlier warning for this node and transaction, so a new one is built,
                    // cached if the transaction switch is on, and stored. No EI is sent on
                    // creation.
                    if (!existWarning) {
                        BeanWarning newBw = new BeanWarning(flag, nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                        // The key is built from the node id; the memory key below is built from
                        // the node IP, so the two kinds of warning never share a key.
                        newBw.setKey(cid + ":" + nodeId + ":" + tranId);
                        newBw.setTransId(tranId);
                        newBw.setSql(rsC.getString(5));
                        newBw.setAdvice("1.登录system系统库;2.记录SQL操作IP与具体SQL命令;3.杀死事务:exec dbms_dba.kill_trans('" + nodeId + "'," +
                                "'" + tranId + "');4.若频繁发起重复SQL，则封禁该IP并联系操作人员确认需求，同时告知虚谷工程师进行SQL有效性与优化性确认");
                        if ("on".equals(dbCmConfig.getTypeTrans())) {
                            objCached.setWarningTransMap(cid + "-" + nodeIp, tranId, flag, newBw);
                        }
                        storeNewWarning(newBw, cid);
                        sb.append(format);

                    }
                }

                //处理内存消耗
                Integer size = dbCmConfig.getTransMemory();
                // The memory check runs for every row, whether or not the run-time threshold was
                // exceeded.
                List<BeanWarning> memoryWarning = gatherMonitorWarningDao(nodeIp, "线程内存消耗异常", String.valueOf(tranId), cid);
                String detail = String.format("集群%s,节点%s的事务%s,内存消耗超过阈值%sM", cname, nodeIp, tranId, size);
                // EI index without the flag suffix. The warning key also carries the warning type
                // so it stays apart from the run-time key.
                String eiKIndex = cid + ":" + nodeIp + ":" + tranId;
                BeanWarning newBw = new BeanWarning("线程内存消耗异常", nodeIp, detail, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                newBw.setKey(cid + ":" + nodeIp + ":" + tranId + ":" + "线程内存消耗异常");
                newBw.setTransId(tranId);
                // The configured size is in megabytes, so 100 becomes 104857600 bytes to compare
                // with mem_size. getLong returns 0 for SQL NULL, so a session with no matched
                // thread status falls on the clearing path.
                warningMapDeal(cid, rsC.getLong(7), size.longValue() * 1024 * 1024, dbCmConfig, memoryWarning, newBw, eiKIndex, 1);

            }


            //本轮未再出现的历史预警置为已解除
            for (BeanWarning bw : tranHistoryWarning) {
                // Still "N" means no row matched this warning this round, so the transaction ended
                // or left the query. A level-0 EI reports the clear before the warning is saved as
                // resolved and dropped from the cache.
                if ("N".equals(bw.getResolved())) {
                    if ("on".equals(dbCmConfig.getOnEi())) {
                        //发送EI
                        QX_Fields fields = new QX_Fields();
                        fields.setGROUP_ID("RS_DBS_A");
                        if (!"".equals(dbCmConfig.getEiDataFrom())) {
                            fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-02");
                        fields.setEVENT_TITLE("事务执行超时");
                        fields.setKObject(bw.getIp());
                        fields.setKEvent(String.format("集群%s节点%s的事务%d执行超过%d分钟", dbCmConfig.getEiCluster(), bw.getIp(), bw.getTransId(), transCostWarnings));
                        fields.setKResult("事务执行超过阀值");
                        fields.setKIndex(bw.getKey());
                        fields.setEVENT_CONTROL(bw.getAdvice());
                        // Level "0" is the clearing event, against level "1" when raised.
                        fields.setEVENT_LEVEL("0");
                        fields.setKComment("执行sql: " + bw.getSql());
                        fields.setEVENT_TRAG("事务执行时间超过阀值");
                        fields.setEVENT_EXT2(bw.getIp());
                        if (!Objects.isNull(eiUriStr)) {
                            Arrays.asList(eiUriStr).forEach(uri1 -> httpUtil.sendInfo(uri1, fields));
                        }
                    }
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                    objCached.removeWarningTransMap(bw.getKey(), bw.getTransId(), "");
                }
            }
            // Unseen memory warnings are closed without an EI; warningMapDeal sends the memory
            // clear only while the transaction is still listed.
            for (BeanWarning bw : memoryHistoryWarning) {
                if ("N".equals(bw.getResolved())) {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                    objCached.warningMap.remove(bw.getKey());
                }
            }

        } catch (Exception e) {
            // The whole stack trace is flattened onto one log line.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Runs on both the normal return and the exception path, and also after the early
            // return when no connection was made.
            try {
                if (rsC != null) rsC.close();
                if (stmtC != null) stmtC.close();
                if (conC != null) conC.close();
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
    }

    /**
     * Compares one reading with a threshold and updates the warnings whose key equals bw's key.
     * type 0 means global memory and type 1 means transaction memory; this chooses which cache
     * switch and which EI sender apply. bw is the new warning, stored only if no match exists.
     */
    public void warningMapDeal(Long clusterId, Long newValues, Long intervalValue, DB_CmConfig config, List<BeanWarning> warningList, BeanWarning bw, String eiKIndex, Integer type) {
        String key = bw.getKey();
        // A null reading counts as not over the threshold and takes the clearing branch.
        if (newValues != null && newValues > intervalValue) {
            boolean flag = false;
            for (BeanWarning beanWarning : warningList) {
                if (beanWarning.getKey().equals(key)) {
                    beanWarning.setWarningNum(beanWarning.getWarningNum() + 1);
                    // Keeps bw's detail up to and including the two-character threshold word, then
                    // appends the threshold in MB. For 104857600 bytes that gives "...阈值100M", so
                    // a changed setting shows up in the saved detail.
                    String newDetail = bw.getDetail().substring(0, bw.getDetail().indexOf("阈值") + 2) + intervalValue / 1024 / 1024 + "M";
                    updateExistWarningAndDetail(beanWarning, clusterId, newDetail);
                    // Counted-up warnings go back into the cache only when that type's switch is
                    // on, and no EI is sent for a repeat.
                    if (type == 0 && "on".equals(config.getTypeMemoryGlobal())) {
                        objCached.warningMap.put(key, beanWarning);
                    }
                    if (type == 1 && "on".equals(config.getTypeMemoryTran())) {
                        objCached.warningMap.put(key, beanWarning);
                    }
                    flag = true;
                }
            }
            // First time over the threshold: stored, cached if enabled, and a level-1 EI is sent
            // if EI is on.
            if (!flag) {
                storeNewWarning(bw, clusterId);
                if (type == 0 && "on".equals(config.getTypeMemoryGlobal())) {
                    objCached.warningMap.put(key, bw);
                }
                if (type == 1 && "on".equals(config.getTypeMemoryTran())) {
                    objCached.warningMap.put(key, bw);
                }
                // Any type other than 0 goes to the transaction-memory sender.
                if (type == 0) {
                    sendGlobalMemEI(true, config, bw, eiKIndex);
                } else {
                    sendTransMemEI(true, config, bw, eiKIndex);
                }
            }
        } else {
            // Only warnings with the same key are closed, each with a level-0 EI built from bw's
            // detail. With no match, nothing is sent.
            for (BeanWarning warning : warningList) {
                if (warning.getKey().equals(key)) {
                    warning.setResolved("Y");
                    updateExistWarning(warning, clusterId);
                    objCached.warningMap.remove(key);
                    //发送解除预警
                    if (type == 0) {
                        sendGlobalMemEI(false, config, bw, eiKIndex);
                    } else {
                        sendTransMemEI(false, config, bw, eiKIndex);
                    }
                }
            }
        }
    }

    /**
     * Builds the transaction-memory EI event: b true sends level 1 (raised), false sends level 0
     * (cleared). It does nothing unless the EI switch is "on".
     */
    private void sendTransMemEI(boolean b, DB_CmConfig dbCmConfig, BeanWarning bw, String eiKIndex) {
        if ("on".equals(dbCmConfig.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            fields.setGROUP_ID("RS_DBS_A");
            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            }
            fields.setEVENT_TYPE("RS_DBS_A-1-30-12");
            fields.setEVENT_TITLE("虚谷数据库事务执行内存消耗超过阈值");
            fields.setKObject(bw.getIp());
            fields.setKEvent(bw.getDetail());
            fields.setKResult("");
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("请联系虚谷工程师");
            fields.setEVENT_SUGGEST("请联系虚谷工程师");
            fields.setKComment("");
            fields.setEVENT_TRAG("查询数据量过大");
            fields.setEVENT_EXT2(bw.getKey());
            // The same event fields go out for raise and clear; only the level differs.
            if (b) {
                fields.setEVENT_LEVEL("1");
            } else {
                fields.setEVENT_LEVEL("0");
            }
            // The URI list is read and split again on each call, so a config change in the cache
            // takes effect on the next event.
            String uri = dbCmConfig.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(uri1 -> httpUtil.sendInfo(uri1, fields));
            }
        }
    }

    /**
     * Same as sendTransMemEI except for the global-memory event type, title and cause text; it is
     * reached through warningMapDeal with type 0.
     */
    private void sendGlobalMemEI(boolean b, DB_CmConfig dbCmConfig, BeanWarning bw, String eiKIndex) {
        if ("on".equals(dbCmConfig.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            fields.setGROUP_ID("RS_DBS_A");
            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            }
            // The event type tells this apart from the transaction-memory event, which is
            // otherwise built the same way.
            fields.setEVENT_TYPE("RS_DBS_A-1-30-11");
            fields.setEVENT_TITLE("虚谷数据库全局消耗内存超过阈值");
            fields.setKObject(bw.getIp());
            fields.setKEvent(bw.getDetail());
            fields.setKResult("");
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("请联系虚谷工程师");
            fields.setEVENT_SUGGEST("请联系虚谷工程师");
            fields.setKComment("");
            fields.setEVENT_TRAG("业务繁忙");
            fields.setEVENT_EXT2(bw.getKey());
            if (b) {
                fields.setEVENT_LEVEL("1");
            } else {
                fields.setEVENT_LEVEL("0");
            }
            String uri = dbCmConfig.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(uri1 -> httpUtil.sendInfo(uri1, fields));
            }
        }
    }

}
