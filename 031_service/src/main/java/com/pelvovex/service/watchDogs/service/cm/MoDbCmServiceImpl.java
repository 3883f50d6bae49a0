/*
 * Spring service that gathers monitoring warnings and node state for monitored database clusters
 * and polls node network interfaces over SNMP. gatherMonitorWarningDao turns a warning's detail
 * text into a LIKE-style pattern and loads matching warning rows for one cluster.
 * gatherNodeStateDoLog reads live node states over a cluster connection and logs state changes.
 * For abnormal nodes it raises new node warnings or bumps the count on existing ones, resolves
 * warnings for recovered nodes, and can push events to HTTP endpoints. getNioUsedDao1m chooses
 * SNMPv3 or plain SNMP from the per-cluster config cached in objCached.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.google.common.cache.Cache;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.CommandBean;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeLog;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.DB_SysClusters;
import com.pelvovex.service.watchDogs.data.cm.DB_TraceLog;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.cm.XGString;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.cm.quartz.ClusterScheduleManager;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpV3Util;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);
    // - 存储所有集群的缓存
    public static final Map<Long, List<Cache>> allClusterCacheMap = new HashMap<>();
    // - 存储挂载磁盘参数
    public static final Map<Long, List<DB_TraceLog>> mountFileParametersCacheMap = new HashMap<>();
    // - 存储ddl执行参数
    public static final Map<Long, List<CommandBean>> ddlCacheMap = new HashMap<>();
    //  线程池
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    // - 记录各集群的进程名与节点号
    public static Map<Long, Map<String, Long>> procMap = new ConcurrentHashMap<>();
    @Resource
    private MoDbCmMapper moDbCmMapper;
    @Resource
    private MoDbActualDetailMapper moDbActualDetailMapper;
    @Resource
    private RaDataSourceMapper raDataSourceMapper;
    @Resource
    private MoDbActualMapper moDbActualMapper;
    @Resource
    private HttpUtil httpUtil;
    @Resource
    private ObjCached objCached;
    @Resource
    private ClusterScheduleManager clusterScheduleManager;

    @Override
    public List<BeanWarning> gatherMonitorWarningDao(String ip, String warningType, String condition, Long actualId) {
        List<BeanWarning> beanWarnings = new ArrayList<>();
        if (condition == null) {
            condition = "";
        }
        // 按告警类型把条件转换为模糊查询条件
        switch (warningType) {
            case "磁盘IO异常":
            case "网络丢包异常":
            case "网络异常":
            case "导入程序异常":
                // Keeps the text before the threshold word and adds a trailing wildcard. For
                // example "IO wait 超过90%" becomes "IO wait %". If the word is absent, the whole
                // condition gets the wildcard, and an empty condition becomes "%".
                String delimiter = warningType.equals("导入程序异常") ? "低于" : "超过";
                String[] parts = condition.split(delimiter);
                if (parts.length > 0) {
                    StringBuilder sb = new StringBuilder(parts[0]);
                    sb.append("%");
                    condition = sb.toString();
                }
                break;
            case "磁盘不足":
                // Drops the three characters before the last comma, where the changing value sits.
                // For example "disk /data 95%,limit" has its comma at index 14 and becomes "disk
                // /data %". With no comma, or one before index 3, the condition stays unchanged
                // with no wildcard.
                int lastCommaIndex = condition.lastIndexOf(",");
                if (lastCommaIndex >= 3) {
                    condition = condition.substring(0, lastCommaIndex - 3) + "%";
                }
                break;
            case "入库执行异常":
            case "进程异常":
            case "日志文件异常":
                // These types match the condition anywhere in the detail.
                condition = "%" + condition + "%";
                break;
            // Any other type, including node warnings, passes the condition unchanged.
            default:

                break;
        }
        List<HashMap<String, Object>> resultMaps = moDbCmMapper.gatherMonitorWarningDao(warningType, condition, actualId, ip);
        for (HashMap<String, Object> resultMap : resultMaps) {
            // A missing FK_CLUSTERID becomes 0. A value that is not numeric throws
            // NumberFormatException out of this method.
            Long clusterId = Long.parseLong(resultMap.getOrDefault("FK_CLUSTERID", 0L).toString());
            if (Objects.equals(clusterId, actualId) || "集群连接异常".equals(warningType)) {
                BeanWarning bw = new BeanWarning(
                        warningType,
                        resultMap.getOrDefault("ip", "").toString(),
                        resultMap.getOrDefault("detail", "").toString(),
                        resultMap.getOrDefault("occurtime", "").toString(),
                        ""
                );

                Object warningNum = resultMap.getOrDefault("WARNING_NUM", 0);
                // The count is kept only when the driver returns an Integer. Long or BigDecimal
                // values become 0.
                bw.setWarningNum(warningNum instanceof Integer ? (int) warningNum : 0);
                Object transId = resultMap.getOrDefault("TRANSID", 0L);
                bw.setTransId(Long.parseLong(transId.toString()));
                bw.setResolved(resultMap.getOrDefault("RESOLVED", "").toString());
                bw.setKey(resultMap.getOrDefault("KEY", "").toString());
                beanWarnings.add(bw);
            }
        }
        return beanWarnings;
    }

    @Override
    public List<DB_CmNodeOID> getIpDao(Long actualId) {
        return moDbCmMapper.getIpDao(actualId);
    }

    @Override
    public void gatherNodeStateDoLog(Long actualId) {
        String warningTypeNode = "节点异常";
        // The connection is closed on every path. A null connection means the cluster cannot be
        // reached and is handled below.
        try (Connection conC = getConCloud(actualId)) {
            MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(actualId);
            // All node warnings for this cluster. An empty ip and an empty condition go to the
            // mapper unchanged. The list serves as candidates for resolution later in this pass.
            List<BeanWarning> solveWarning = gatherMonitorWarningDao("", warningTypeNode, "", actualId);
            // When there is no connection, every fetched node warning is marked resolved, written
            // back and evicted from the warning cache. The method then returns without checking
            // nodes.
            if (conC == null) {
                solveWarning.forEach(bw1 -> {
                    bw1.setResolved("Y");
                    updateExistWarning(bw1, actualId);
                    objCached.removeWarningMap(bw1.getIp() + actualId, warningTypeNode);
                });
                return;
            }
            // 查询集群节点状态
            String sql = buildNodeStatusSQL();

            // 使用连接执行查询
            try (Statement statement = conC.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {

                // nodeState holds the decoded text from the query, such as '正常' or '死亡'. That text
                // is what gets compared with the logged state.
                List<DB_SysClusters> cList = DbPoolManager.getList(DB_SysClusters.class, rs);
                List<DB_CmNodeLog> insertList = new ArrayList<>(cList.size());
                List<DB_CmNodeLog> logList = moDbCmMapper.selectLatestNodeLogs(actualId);
                // A node whose state differs from its logged state queues a new log row, and the
                // scan of logList continues. A matching state stops the scan. A node with no log
                // row gets one, e.g. node 3 last logged '正常' and now '死亡' yields one '死亡' row.
                for (DB_SysClusters c : cList) {
                    boolean existFlag = false;
                    for (DB_CmNodeLog log : logList) {
                        if (c.getNodeId().equals(log.getFkNId())) {
                            existFlag = true;
                            if (!c.getNodeState().equals(log.getCurrState())) {
                                DB_CmNodeLog NewLog = new DB_CmNodeLog();
                                NewLog.setCurrState(c.getNodeState());
                                NewLog.setFkNId(c.getNodeId());
                                insertList.add(NewLog);
                                continue;
                            }
                            break;
                        }
                    }
                    if (!existFlag) {
                        DB_CmNodeLog NewLog = new DB_CmNodeLog();
                        NewLog.setCurrState(c.getNodeState());
                        NewLog.setFkNId(c.getNodeId());
                        insertList.add(NewLog);
                    }
                }
                // Rows are inserted only when some node changed or appeared.
                if (!insertList.isEmpty()) {
                    moDbCmMapper.batchInsertCheckLog(insertList, actualId);
                }

                // If this cluster has no cached config, the first use below throws a
                // NullPointerException, and the outer catch only logs it.
                DB_CmConfig dbCmConfig = objCached.getCfg().get(actualId);
                // A cluster seen for the first time starts with an empty map, which is stored at
                // the end of the pass.
                Map<String, Long> orDefault = procMap.getOrDefault(actualId, new HashMap<>(20));
                // 查询异常节点
                List<DB_CmNodeBase> nList = moDbCmMapper.selectAbnormalNodes(actualId);
                // 遍历所有异常节点,并生成告警
                for (DB_CmNodeBase node : nList) {
                    Long nid = node.getNid();
                    String nip = node.getNip();
                    // This exact detail text both matches existing warnings and labels new ones,
                    // so any change to it orphans open warnings.
                    String format = "集群" + moDbActual.getName() + ",节点" + nid + ",IP地址" + nip + "异常";
                    orDefault.put(node.getProName(), nid);

                    // Open warnings for a node that is still abnormal are marked Y in memory only.
                    // This keeps them out of the resolution pass below, so the entries still "N"
                    // at the end belong to nodes that have recovered.
                    for (BeanWarning bw : solveWarning) {
                        if (bw.getIp().equals(nip) && bw.getDetail().equals(format) && "N".equals(bw.getResolved())) {
                            bw.setResolved("Y");
                            objCached.removeWarningMap(nip + actualId, warningTypeNode);
                        }
                    }

                    // A node with a non-empty valid field gets no warning, but it was already
                    // recorded in procMap and kept out of resolution.
                    if (XGString.isNotEmpty(node.getValid())) {
                        continue;
                    }
                    // Node warnings take the default branch, so this is an exact-detail lookup.
                    // Each hit has its count raised by one and is written back.
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nip, warningTypeNode, format, actualId);
                    boolean existWarning = false;
                    for (BeanWarning bw : historyWarning) {
                        bw.setWarningNum(bw.getWarningNum() + 1);
                        updateExistWarning(bw, actualId);
                        if ("on".equals(dbCmConfig.getTypeNode())) {
                            objCached.setWarningMap(nip + actualId, warningTypeNode, bw);
                        }
                        existWarning = true;
                    }

                    if (!existWarning) {
                        // The key is ip + cluster id + type, the same composition as the cache
                        // key.
                        BeanWarning bw = new BeanWarning(nip + actualId + warningTypeNode,
                                warningTypeNode, nip, format,
                                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                        if ("on".equals(dbCmConfig.getTypeNode())) {
                            objCached.setWarningMap(nip + actualId, warningTypeNode, bw);
                        }
                        storeNewWarning(bw, actualId);

                        // The external event is sent only when a warning is first created, not on
                        // repeats. It uses level 3, while recovery uses level 0.
                        if ("on".equals(dbCmConfig.getOnEi())) {
                            QX_Fields fields = new QX_Fields();
                            fields.setGROUP_ID("RS_DBS_A");
                            // Only an empty string skips DATA_FROM. A null value is still passed
                            // to the setter.
                            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                            }
                            fields.setEVENT_TYPE("RS_DBS_A-1-30-01");
                            fields.setEVENT_TITLE("虚谷数据库节点异常");
                            fields.setKObject(nip);
                            fields.setKEvent(String.format("虚谷数据库集群%s节点%s异常", dbCmConfig.getEiCluster(), nip));
                            fields.setKResult("节点死亡");
                            fields.setEVENT_LEVEL("3");
                            fields.setKIndex(actualId + ":" + nip);
                            fields.setKComment(nip);
                            fields.setEVENT_CONTROL("联系虚谷工程师");
                            fields.setEVENT_SUGGEST("1、查看所有节点日志，确认节点被判死亡，排查死亡原因，重启节点\n2、联系虚谷工程师");
                            fields.setEVENT_TRAG("1、系统资源不足导致进程被操作系统卡掉，常见于OOM_KILLER;" +
                                    "2、数据库出现故障");
                            fields.setEVENT_EXT2(nip);
                            String uri = dbCmConfig.getEiUri();
                            if (StringUtils.isNotBlank(uri)) {
                                // Each ';'-separated endpoint gets its own request, so two entries
                                // send the same event twice.
                                String[] eiUriStr = uri.split(";");
                                for (String eiUri : eiUriStr) {
                                    httpUtil.sendInfo(eiUri, fields);
                                }
                            }
                        }
                    }
                }
                // Stores the map back so a newly created map is kept.
                procMap.put(actualId, orDefault);
                // Warnings still "N" belong to nodes no longer reported abnormal. Each is resolved
                // in the database, evicted from the cache, and optionally announced as a level-0
                // event.
                for (BeanWarning bw : solveWarning) {
                    if ("N".equals(bw.getResolved())) {
                        bw.setResolved("Y");
                        updateExistWarning(bw, actualId);
                        objCached.removeWarningMap(bw.getIp() + actualId, warningTypeNode);

                        if ("on".equals(dbCmConfig.getOnEi())) {
                            QX_Fields fields = new QX_Fields();
                            fields.setGROUP_ID("RS_DBS_A");
                            if (!"".equals(dbCmConfig.getEiDataFrom())) {
                                fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                            }
                            fields.setEVENT_TYPE("RS_DBS_A-1-30-01");
                            fields.setEVENT_TITLE("虚谷数据库节点异常");
                            fields.setKObject("虚谷数据库节点");
                            fields.setKEvent(String.format("虚谷数据库集群%s节点%s异常", dbCmConfig.getEiCluster(), bw.getIp()));
                            fields.setKResult("节点死亡");
                            fields.setKIndex(actualId + ":" + bw.getIp());
                            fields.setKComment(bw.getIp());
                            fields.setEVENT_LEVEL("0");
                            fields.setEVENT_CONTROL("请联系虚谷工程师");
                            fields.setEVENT_SUGGEST("请联系虚谷工程师");
                            fields.setEVENT_TRAG("1、系统资源不足导致进程被操作系统卡掉，常见于OOM_KILLER;" +
                                    "2、数据库出现故障");
                            fields.setEVENT_EXT2(bw.getIp());
                            String uri = dbCmConfig.getEiUri();
                            if (StringUtils.isNotBlank(uri)) {
                                String[] eiUriStr = uri.split(";");
                                for (String eiUri : eiUriStr) {
                                    httpUtil.sendInfo(eiUri, fields);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // The ServiceException thrown here is caught by the outer catch, which logs only
                // its message. So this method does not propagate exceptions to its caller.
                log.error("Database operation failed: {}", ExceptionUtils.getStackTrace(e));
                throw new ServiceException("节点状态更新失败");
            }
        } catch (Exception se) {
            log.error("gatherNodeStateDoLog error:{}", se.getMessage());
        }
    }

    // 辅助方法：构建SQL
    private String buildNodeStatusSQL() {
        // node_type bits become letters: 16 gives W, 8 gives Q and 4 gives S. Low bits 3 give
        // 'M(备)', otherwise bit 1 gives 'M(主)', otherwise a single quote character. For example
        // node_type 17 gives "W" plus "M(主)". node_state 0–3 maps to text, and any other value
        // maps to '异常'.
        return "select c.node_id AS nodeId," +
                "c.node_ip AS nodeIp," +
                "c.node_port AS nodePort," +
                "decode(bit_and(c.node_type,16),16,'W')||decode(bit_and(c.node_type,8),8,'Q')||decode(bit_and(c.node_type,4),4,'S')" +
                "||(case when bit_and(c.node_type,3)=3 then 'M(备)' when bit_and(c.node_type,1)=1 then 'M(主)' else '''' end) nodeType," +
                "decode(c.node_state,0,'未联机',1,'刚加入',2,'正常',3,'死亡','异常') nodeState," +
                "c.store_num AS storeNum,c.major_num AS majorNum,c.cpu_load AS cpuLoad " +
                "from sys_clusters c";
    }

    @Override
    public List<DB_CmNodeOID> getIpDao() {
        // Nodes across all clusters, unlike the per-cluster overload above.
        return moDbCmMapper.getIpDaoAll();
    }

    /**
     * The config is looked up by the node's FkNId. A missing config throws a NullPointerException,
     * which the outer catch logs.
     */
    public void getNioUsedDao1m(DB_CmNodeOID dbCmNodeOID) {
        try {
            DB_CmConfig config = objCached.getCfg().get(dbCmNodeOID.getFkNId());
            if ("on".equals(config.getSnmpV3On())) {
                SnmpV3Util snmpV3Util = null;
                try {
                    // Port 161 is the standard SNMP agent port. The stored credentials are
                    // decrypted before use.
                    snmpV3Util = new SnmpV3Util(
                            dbCmNodeOID.getIp(),
                            161,
                            3,
                            Aes.decryptStr(config.getSnmpPwd(), 4),
                            Aes.decryptStr(config.getSnmpV3User(), 4),
                            Aes.decryptStr(config.getSnmpV3Pwd(), 4),
                            Aes.decryptStr(config.getSnmpV3Priv(), 4)
                    );

                    snmpV3Util.getIfInfo(dbCmNodeOID.getFkNId(), objCached, moDbCmMapper);
                } catch (Exception e) {
                    // Failures while building the client or polling are logged and swallowed, and
                    // the finally block still releases the client.
                    log.error("关闭snmpV3Util失败", e);
                } finally {
                    if (snmpV3Util != null) {
                        snmpV3Util.destory();
                    }
                }
            } else {
                SnmpUtil snmpUtil = null;
                try {
                    // Unlike the v3 branch, the stored community value is passed without
                    // decryption.
                    snmpUtil = new SnmpUtil(dbCmNodeOID.getIp(), config.getSnmpPwd(), 1, -95);
                    snmpUtil.getIfInfo(dbCmNodeOID.getFkNId(), objCached, moDbCmMapper);
                } catch (Exception e) {
                    log.error("snmpError", e);
                } finally {
                    if (snmpUtil != null) {
                        // Releases the client even when polling failed.
                        snmpUtil.clear();
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a missing config, is only logged, so the caller never
            // sees an exception.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }


}
