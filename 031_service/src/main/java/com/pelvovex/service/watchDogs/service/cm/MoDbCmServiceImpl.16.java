/*
 * Collects runtime statistics from database clusters, stores them, and raises or clears warnings
 * that are also pushed as EI events over HTTP. saveMonitorInfo writes per-node resend and discard
 * counters. gatherResendWarningAndEi2 compares the recent resend samples and moves one warning per
 * cluster, node and type through new, repeated, reopened and resolved states. That state is kept
 * both in the database and in the shared warningMap of ObjCached. gatherClusterRunInfo merges two
 * live queries per cluster into one GlobalInfo per node, checks the global memory reading against
 * its threshold, and inserts the result in one batch. The send*EI methods build the same QX_Fields
 * layout, differing in type, title, advice and alarm level, and post it to every configured URI.
 */
package com.pelvovex.service.watchDogs.service.cm;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmMonitor;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_Monitor;
import com.pelvovex.service.watchDogs.data.cm.GlobalInfo;
import com.pelvovex.service.watchDogs.data.cm.MonitorData;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * Keeps no state of its own besides the injected beans; warning state lives in the database and in
 * objCached.warningMap.
 */
@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    @Resource
    private MoDbCmMapper moDbCmMapper;


    /**
     * Only used here to read a cluster's display name from its id.
     */
    @Resource
    private MoDbActualMapper moDbActualMapper;

    @Resource
    private HttpUtil httpUtil;


    /**
     * Supplies the per-cluster DB_CmConfig through getCfg() and exposes warningMap, the in-memory
     * set of open warnings keyed by the same warn key that is stored in the database.
     */
    @Resource
    private ObjCached objCached;

    /**
     * 重发包
     */
    @Override
    public void gatherResendWarningAndEi2(Long cid) {
        // Config, node list and cluster name are read once per call, so every node in the loop
        // uses the same thresholds and switches.
        DB_CmConfig config = objCached.getCfg().get(cid);
        List<DB_CmNodeBase> nodeBaseList = this.getClusterNodeListDao4Conn(cid);
        String clusterName = moDbActualMapper.selectByPrimaryKey(cid).getName();
        nodeBaseList.forEach(node -> {
            List<DB_CmMonitor> monitors = moDbCmMapper.selectRecentCmMonitor(cid, node.getNid());
            // With fewer than two samples there is no delta to measure, so the node is skipped
            // without touching any existing warning.
            if (monitors.size() >= 2) {
                //预警标识
                String warnkey = config.getCurrCluster() + ":" + node.getNid() + ":" + "数据库重发包异常";
                String detail = StrUtil.format("集群{},节点{},重发数异常,超过阀值{}", clusterName, node.getNid(), config.getIntervalResend());
                BeanWarning warning = moDbCmMapper.findWarning2(warnkey);
                // Index 0 minus index 1 is the growth in resend count. For example, 150 and 100
                // give 50, which is above a threshold of 30, so the warning path is taken; a delta
                // of 30 or less counts as normal.
                if (monitors.get(0).getResendMsgNum() - monitors.get(1).getResendMsgNum() > config.getIntervalResend()) {
                    //如果不重复，但是超过阈值，添加告警
                    if (warning == null) {
                        // First occurrence: the warning is persisted, cached only when
                        // typeResendMsg is on, and sent as an alarm subject to the EI switch.
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        //告警类型
                        beanWarning.setType("数据库重发包异常");
                        //告警详情
                        beanWarning.setDetail(detail);
                        //告警发生时间
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        //告警是否已解决
                        beanWarning.setResolved("N");
                        //集群id
                        beanWarning.setCid(cid);
                        //告警发生节点ip
                        beanWarning.setIp(node.getNip());
                        //此告警类型第一次发生，存入库，并刷缓存
                        this.storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeResendMsg())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                        //发送EI开关打开
                        String kIndex = cid + ":" + beanWarning.getIp();
                        // The cid:ip index has the same form as the one used by the recovery event
                        // sent further below.
                        this.sendResendEI(true, clusterName, kIndex, config, beanWarning);

                    } else {
                        //已章存在此类型的记录
                        if ("N".equals(warning.getResolved())) {
                            //未被解决，warningnum+1,并存入库
                            warning.setWarningNum(warning.getWarningNum() + 1);
                            // Still-open warning: only the counter, the last-update time and the
                            // detail change, and no new EI event is sent, so a sustained spike
                            // produces one alarm.
                            warning.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                            this.updateExistWarningAndDetail(warning, cid, detail);
                            if ("on".equals(config.getTypeObjectInvalid())) {
                                objCached.warningMap.put(warnkey, warning);
                            }
                        } else
                            //如果已解决，告警数据解决Y改N,warningNum改为1
                            if ("Y".equals(warning.getResolved())) {
                                // A resolved warning that fires again is reopened with its count
                                // restarted at 1 and alarmed again; 'Y' is passed to
                                // updateExistWarning3 as the previous resolved state.
                                warning.setWarningNum(1);
                                warning.setResolved("N");
                                this.updateExistWarning3(warning, cid, "Y", detail);
                                if ("on".equals(config.getTypeObjectInvalid())) {
                                    objCached.warningMap.put(warnkey, warning);
                                }
                                //发送EI开关打开
                                String kIndex = cid + ":" + warning.getIp();
                                this.sendResendEI(true, clusterName, kIndex, config, warning);
                            }
                    }

                } else {
                    //未超过阈值
                    if (warning != null && "N".equals(warning.getResolved())) {
                        // Below threshold, only an open warning is closed: 'N' is passed as the
                        // old state, the cache entry is dropped and a recovery event is sent. An
                        // absent warning or one already 'Y' causes nothing.
                        warning.setResolved("Y");
                        this.updateExistWarning2(warning, cid, "N");
                        objCached.warningMap.remove(warnkey);
                        //发送EI开关打开
                        String kIndex = cid + ":" + warning.getIp();
                        this.sendResendEI(false, clusterName, kIndex, config, warning);
                    }
                }
            }
        });
    }

    @Override
    public void updateExistWarning3(BeanWarning bw, Long cid, String oldResolved, String newDetail) {
        // The mapper takes the arguments in a different order: bw, newDetail, oldResolved, cid.
        moDbCmMapper.updateExistWarning3(bw, newDetail, oldResolved, cid);
    }

    /**
     * 发送重发包EI
     */
    private void sendResendEI(boolean b, String cname, String kIndex, DB_CmConfig dbCmConfig, BeanWarning bw) {
        // Nothing is built or sent unless onEi is exactly "on"; any other value, including null,
        // disables EI.
        if ("on".equals(dbCmConfig.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            //告警域
            fields.setGROUP_ID("RS_DBS_A");
            // DATA_FROM is left unset only when the configured value is the empty string.
            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            }
            //告警类型
            fields.setEVENT_TYPE("RS_DBS_A-1-30-16");
            //告警标题
            fields.setEVENT_TITLE("虚谷数据库重发包数超过阀值");
            //异常详情
            fields.setKEvent(String.format("集群%s节点%s重发包数超过阀值", dbCmConfig.getEiCluster(), bw.getIp()));
            //处理结果
            fields.setKResult("");
            //告警索引
            fields.setKIndex(kIndex);
            //告警主体
            fields.setKObject(cname);
            fields.setEVENT_CONTROL("");
            fields.setEVENT_SUGGEST("1、排查集群网络状态\n2、联系虚谷工程师");
            //附加信息
            fields.setKComment("");
            fields.setEVENT_TRAG("网络出现丢包");
            fields.setEVENT_EXT2(bw.getIp());
            // b chooses alarm level 2 or recovery level 0; all other fields are identical for
            // both.
            if (b) {
                //告警
                fields.setEVENT_LEVEL("2");
            } else {
                //恢复
                fields.setEVENT_LEVEL("0");
            }
            //发送到EI系统
            String uri = dbCmConfig.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                // eiUri may list several endpoints separated by ';', and the same fields object is
                // posted to each in turn, so "a;b" sends twice. A blank uri sends nothing.
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(eiUri -> {
                    this.httpUtil.sendInfo(eiUri, fields);
                });
            }
        }
    }

    /**
     * 视图失效EI
     */
    @Override
    public void sendViewEI(boolean b, String cname, DB_CmConfig dbCmConfig, BeanWarning bw, String eiKIndex) {
        // Same layout as sendResendEI, but the detail and the KIndex come from the caller, an
        // alarm is level 3, and EVENT_EXT2 is empty instead of holding the node ip.
        if ("on".equals(dbCmConfig.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            //告警域
            fields.setGROUP_ID("RS_DBS_A");
            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            }
            //告警类型
            fields.setEVENT_TYPE("RS_DBS_A-1-30-13");
            //告警标题
            fields.setEVENT_TITLE("虚谷数据库视图失效");
            //告警主体
            fields.setKObject(cname);

            //异常详情
            fields.setKEvent(bw.getDetail());
            //处理结果
            fields.setKResult("");
            //告警索引
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("请联系虚谷工程师");
            fields.setEVENT_SUGGEST("1、重建表并重编译视图\n2、联系虚谷工程师");
            //附加信息
            fields.setKComment("");
            fields.setEVENT_TRAG("视图依赖的表被强制删除");
            fields.setEVENT_EXT2("");
            if (b) {
                //告警
                fields.setEVENT_LEVEL("3");
            } else {
                //恢复
                fields.setEVENT_LEVEL("0");
            }
            //发送到EI系统
            String uri = dbCmConfig.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(eiUri -> {
                    this.httpUtil.sendInfo(eiUri, fields);
                });
            }
        }
    }

    /**
     * 索引失效EI
     */
    @Override
    public void sendIndexEI(boolean b, String cname, DB_CmConfig dbCmConfig, BeanWarning bw, String eiKIndex) {
        // Mirrors sendViewEI apart from the event type, title, advice and cause text.
        if ("on".equals(dbCmConfig.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            //告警域
            fields.setGROUP_ID("RS_DBS_A");
            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            }
            //告警类型
            fields.setEVENT_TYPE("RS_DBS_A-1-30-14");
            //告警标题
            fields.setEVENT_TITLE("虚谷数据库索引失效");
            //告警主体
            fields.setKObject(cname);

            //异常详情
            fields.setKEvent(bw.getDetail());
            //处理结果
            fields.setKResult("");
            //告警索引
            fields.setKIndex(eiKIndex);
            fields.setEVENT_CONTROL("请联系虚谷工程师");
            fields.setEVENT_SUGGEST("1、重建索引（数据量大会导致可能会导致锁表过久）\n2、联系虚谷工程师");
            //附加信息
            fields.setKComment("");
            fields.setEVENT_TRAG("带有全局索引的分区表，清理分区导致全局索引失效");
            fields.setEVENT_EXT2("");
            if (b) {
                //告警
                fields.setEVENT_LEVEL("3");
            } else {
                //恢复
                fields.setEVENT_LEVEL("0");
            }
            //发送到EI系统
            String uri = dbCmConfig.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(eiUri -> {
                    this.httpUtil.sendInfo(eiUri, fields);
                });
            }
        }
    }

    /**
     * 集群运行信息采集与告警
     */
    @Override
    public void gatherClusterRunInfo(Long clusterId) {
        try {

            // Maps node id to GlobalInfo from sys_all_run_info; the monitor rows below fill
            // further fields of these same objects before they are saved.
            Map<Integer, GlobalInfo> globalInfoMap = gatherClusterGlobalInfo(clusterId);

            // Rows are grouped by their NODEID value. Either query returns an empty map when no
            // connection is available, which leaves nothing to update or insert.
            Map<Object, List<Map>> listMap = gatherClusterMonitors(clusterId);
            DB_CmConfig dbCmConfig = objCached.getCfg().get(clusterId);
            String nameByCid = moDbActualMapper.selectByPrimaryKey(clusterId).getName();
            String targName;
            String targValue;
            String nodeId;
            for (Object next : listMap.keySet()) {
                for (Map map : listMap.get(next)) {
                    // Round-tripping the row through JSON lets getString read each column as text,
                    // whatever type the driver returned.
                    JSONObject jsonObject = JSON.parseObject(JSONObject.toJSONString(map));
                    targName = jsonObject.getString("TARG_NAME");
                    nodeId = jsonObject.getString("NODEID");
                    // The group key has the driver's type, so it is turned into an Integer through
                    // its string form to match the keys of globalInfoMap.
                    GlobalInfo globalInfo = globalInfoMap.get(Integer.parseInt(String.valueOf(next)));
                    targValue = jsonObject.getString("TARG_VALUE");
                    switch (targName) {
                        case "ALL_MODI_NUM":
                            globalInfo.setAllModiNum(targValue);
                            break;
                        case "CMIT_MODI_NUM":
                            globalInfo.setCmitModiNum(targValue);
                            break;
                        case "UNDO_MODI_NUM":
                            globalInfo.setUndoModiNum(targValue);
                            break;
                        case "RESEND_MSG_NUM":
                            // parseLong throws on a non-numeric value; the outer catch then ends
                            // the whole pass, so no GlobalInfo of this cluster is saved that
                            // round.
                            long l = Long.parseLong(targValue);
                            globalInfo.setResendNum(l);
                            break;
                        //---------------------------------------------------------------------------------
                        // 全局内存消耗告警处理和EI发送
                        //---------------------------------------------------------------------------------
                        case "G_MEM":
                            // Bytes are converted to megabytes by integer division: 3221225472 /
                            // 1024 / 1024 = 3072, and any remainder below 1 MB is dropped.
                            long l2 = Long.parseLong(targValue) / 1024 / 1024;
                            globalInfo.setMemoryGlobal(l2);

                            // 历史预警
                            List<BeanWarning> memoryHis = this.gatherMonitorWarningDao("", "全局内存消耗异常", "", clusterId);

                            // 生成本次异常
                            String memoryKey = clusterId + ":" + nodeId + ":" + "全局内存消耗异常";
                            String eiKIndex = clusterId + ":" + nodeId;
                            //查询节点ip
                            MoResource moResource = this.getOneNodeBaseInfoByNodeId(clusterId, Long.parseLong(nodeId));
                            // When there is no resource record for the node, the memory value is
                            // still stored but no warning is evaluated.
                            if (moResource != null) {
                                String nodeIp = moResource.getUrl();
                                BeanWarning memoryNowException = new BeanWarning(memoryKey, "全局内存消耗异常", String.format("集群%s,节点%s,内存消耗异常,内存消耗超过阀值%sM", nameByCid, nodeIp, dbCmConfig.getIntervalGlobalMemory()),
                                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "N", clusterId, nodeIp);

                                // The current reading l2 and intervalGlobalMemory are both in MB,
                                // the same unit the detail text reports.
                                this.warningMapDeal(clusterId, l2, dbCmConfig.getIntervalGlobalMemory().longValue(), dbCmConfig, memoryHis, memoryNowException, eiKIndex, 0);
                            }

                            break;
                        default:
                            break;
                    }
                }
            }

            // Reached only if every row was processed; it inserts one row per node from the run
            // info, including nodes that had no monitor rows.
            this.saveClusterRunInfo(clusterId, globalInfoMap.values());

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * 入库
     *
     * @param clusterId
     * @param globalInfoCollection
     */
    private void saveClusterRunInfo(Long clusterId, Collection<GlobalInfo> globalInfoCollection) {

        // Copied into a list because the mapper takes a List, while values() is a Collection view.
        List<GlobalInfo> infoList = new ArrayList<>(globalInfoCollection);
        moDbCmMapper.batchGlobalInsert(clusterId, infoList);
    }

    @Override
    public Map<Integer, GlobalInfo> gatherClusterGlobalInfo(Long clusterId) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        List<GlobalInfo> list;
        Map<Integer, GlobalInfo> retMap = new HashMap<>(16);

        // buffNum is the share of reads served from the buffer, buff_R_N/(buff_R_N+DISK_R_N)*100
        // cast to int; the byte counters are divided by 1024 twice to report MB.
        String sql = "SELECT nodeid,REQ_N REQUESTNUM,"
                + " CAST(buff_R_N/(buff_R_N+DISK_R_N)*100 AS int) buffNum,"
                + "DISK_R_N DISKREADNUM,"
                + " DISK_W_N DISKWRITENUM,"
                + "CAST(DISK_R_BYTES/1024/1024 AS DOUBLE) diskReadSize,"
                + "CAST(DISK_W_BYTES/1024/1024 AS DOUBLE) diskWriteSize "
                + ",MIN_TRANS_ID  minTransitionId"
                + " FROM sys_all_run_info";


        // A null connection makes the method return an empty map instead of throwing.
        con = (Connection) getConCloud(clusterId);
        if (con == null) {
            return retMap;
        }
        try {
            st = con.createStatement();
            rs = st.executeQuery(sql);
            list = DbPoolManager.getList(GlobalInfo.class, rs);
            // Keyed by node id; if two rows share a node id, the later row replaces the earlier
            // one.
            list.forEach(x -> retMap.put(x.getNodeId(), x));
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Closes in reverse order of opening; con is non-null here because of the early return
            // above.
            try {
                if (rs != null)
                    rs.close();
                if (st != null)
                    st.close();
                con.close();
            } catch (Exception e1) {
                log.error("{}", e1.getMessage());
            }
        }
        return retMap;
    }

    @Override
    public Map<Object, List<Map>> gatherClusterMonitors(Long clusterId) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        List<Map> retList;
        Map<Object, List<Map>> retMap = new HashMap<>(16);
        // Only the five targets handled by gatherClusterRunInfo are fetched; any other target
        // would only reach its default branch.
        String sql = "SELECT * FROM sys_all_monitors WHERE targ_name IN "
                + "('ALL_MODI_NUM','CMIT_MODI_NUM','UNDO_MODI_NUM','G_MEM','RESEND_MSG_NUM')";
        con = (Connection) getConCloud(clusterId);
        if (con == null) {
            return retMap;
        }
        try {
            st = con.createStatement();
            rs = st.executeQuery(sql);
            ResultSetHandler rsh = new MapListHandler();
            // MapListHandler turns each row into a column-name-to-value map, and the default
            // dbutils row processor looks up column names without regard to case.
            retList = (ArrayList) rsh.handle(rs);
            // groupingBy uses the raw NODEID value and rejects a null key; if that happens the
            // exception is logged and the empty map is returned.
            retMap = retList.stream().collect(Collectors.groupingBy(x -> x.get("NODEID")));
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (st != null)
                    st.close();
                con.close();
            } catch (Exception e1) {
                log.error("{}", e1.getMessage());
            }
        }

        return retMap;
    }


    /**
     * 首先获取数据库集群的全部节点，并查询其重发包和丢包数，存入库
     *
     * @param cid 集群id
     */
    @Override
    public void saveMonitorInfo(Long cid) {
        try {
//           获取集群的全部节点信息
            List<DB_CmNodeBase> nodeBaseList = this.getClusterNodeListDao4Conn(cid);
            for (DB_CmNodeBase nodeBase : nodeBaseList) {
//               查询节点下的重发包和丢包数的表记录
                List<DB_Monitor> monitorList = this.getOneNodeLossPackageAndResend(nodeBase);
                // At least two rows are needed. Index 0 is stored as the resend count and index 1
                // as the discard count, so getOneNodeLossPackageAndResend must return them in that
                // order.
                if (monitorList.size() > 1) {
                    this.saveOneNodeLossPackageAndResend(cid, nodeBase, monitorList.get(0).getTarg_value(), monitorList.get(1).getTarg_value());
                }
            }

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }


    /**
     * 将单个节点的重发包和丢包数存入库
     */
    private void saveOneNodeLossPackageAndResend(Long cid, DB_CmNodeBase nodeBase, Long resendMsgNum, Long discardMsgNum) {
        try {
            // Builds one timestamped sample per node per call; the time is taken here at insert,
            // not from the database reading.
            MonitorData data = MonitorData.builder().
                    cid(cid).
                    nodeid(nodeBase.getNid()).
                    nodeip(nodeBase.getNip()).
                    resendMsgNum(resendMsgNum).
                    discardMsgNum(discardMsgNum).
                    time(LocalDateTime.now()).
                    build();
            moDbCmMapper.insertMonitorData(data);
        } catch (DataAccessException e) {
            log.error("监控数据存储失败 CID: {} Node: {}-{}，错误信息：{}",
                    cid, nodeBase.getNid(), nodeBase.getNip(), e.getCause().getMessage(), e);
        }
    }

}
