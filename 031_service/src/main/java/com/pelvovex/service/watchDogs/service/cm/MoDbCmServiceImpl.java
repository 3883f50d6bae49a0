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

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.Bean_19002;
import com.pelvovex.service.watchDogs.data.cm.ClusterSessionReport;
import com.pelvovex.service.watchDogs.data.cm.CmDbIncrease;
import com.pelvovex.service.watchDogs.data.cm.CommandBean;
import com.pelvovex.service.watchDogs.data.cm.CostDistributionDTO;
import com.pelvovex.service.watchDogs.data.cm.DB_ClusterTableSpaceBean;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmMonitor;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeLog;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.DB_ErrorLog;
import com.pelvovex.service.watchDogs.data.cm.DB_Monitor;
import com.pelvovex.service.watchDogs.data.cm.DB_SysClusters;
import com.pelvovex.service.watchDogs.data.cm.DB_TableSpaceBlock;
import com.pelvovex.service.watchDogs.data.cm.DB_TraceLog;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Cons;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Index;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Pack;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Proc;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Seq;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Table;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Trig;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Type;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_View;
import com.pelvovex.service.watchDogs.data.cm.DataspaceIncreaseRecord;
import com.pelvovex.service.watchDogs.data.cm.DbSessionWarningAndEI;
import com.pelvovex.service.watchDogs.data.cm.GlobalInfo;
import com.pelvovex.service.watchDogs.data.cm.IndexInfo;
import com.pelvovex.service.watchDogs.data.cm.MonitorData;
import com.pelvovex.service.watchDogs.data.cm.NodeBaseInfoDTO;
import com.pelvovex.service.watchDogs.data.cm.NodeIncrease;
import com.pelvovex.service.watchDogs.data.cm.ProcInfo;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_Top;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.cm.RunInfo;
import com.pelvovex.service.watchDogs.data.cm.SessionTotal;
import com.pelvovex.service.watchDogs.data.cm.TableInfo;
import com.pelvovex.service.watchDogs.data.cm.TableSpaceDiskPercent;
import com.pelvovex.service.watchDogs.data.cm.TransBean;
import com.pelvovex.service.watchDogs.data.cm.UserSessionWarningAndEI;
import com.pelvovex.service.watchDogs.data.cm.XGString;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.cm.quartz.ClusterScheduleManager;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_IF;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_IO;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Process;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Storage;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_StorageTotal;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpV3Util;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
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





    /**
     * Nothing is returned; the node's cluster id (getFkNId) selects the config, and the SNMP
     * helper receives that id together with objCached to store what it reads.
     */
    public void getDiskIoUsedDao1m(DB_CmNodeOID dbCmNodeOID) {
        DB_CmConfig cfg = null;
        try {
            // The config cache holds plain objects keyed by cluster id, hence the cast.
            cfg = objCached.getCfg().get(dbCmNodeOID.getFkNId());
            if ("on".equals(cfg.getSnmpV3On())) {
                // snmpV3
                SnmpV3Util snmpV3Util = null;
                try {
                    // Secrets are kept encrypted in the config and decrypted with Aes.decryptStr
                    // before use; the v3 client gets the community string plus user, auth and
                    // privacy values.
                    snmpV3Util = new SnmpV3Util(dbCmNodeOID.getIp(), 161, 3, Aes.decryptStr(cfg.getSnmpPwd(), 4),
                        Aes.decryptStr(cfg.getSnmpV3User(), 4), Aes.decryptStr(cfg.getSnmpV3Pwd(), 4), Aes.decryptStr(cfg.getSnmpV3Priv(), 4));
                    snmpV3Util.getDiskIoInfo(dbCmNodeOID.getFkNId(), objCached);
                } catch (Exception e) {
                    log.error("关闭snmpV3Util失败", e);
                } finally {
                    // Release happens in finally so the client is freed even when the fetch
                    // throws; the null check covers a constructor that threw before assignment.
                    if (snmpV3Util != null) {
                        snmpV3Util.destory();
                    }
                }
            } else {
                // snmp1 2
                SnmpUtil snmpUtil = null;
                try {
                    snmpUtil =
                        new SnmpUtil(dbCmNodeOID.getIp(), cfg.getSnmpPwd(), 1, -95);
                    snmpUtil.getDiskIoInfo(dbCmNodeOID.getFkNId(), objCached);
                } catch (Exception e) {
                    log.error("snmpError", e);
                } finally {
                    if (snmpUtil != null) {
                        snmpUtil.clear();
                    }
                }
            }
        } catch (IOException e) {
            // Only an IOException from the outer block reaches here; the SNMP calls catch their
            // own exceptions.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /*
    这是真正获取丢包数量的方法
     */
    public void loadDiscardMsg2(Long cid) {
        // Nodes come from getClusterNodeListDao4Conn; each one's newest counts are compared with
        // the map saved for this cluster on the previous run.
        List<DB_CmNodeBase> nodeBaseList = getClusterNodeListDao4Conn(cid);
        Map<Long, Long> totalMap = new HashMap<>();
        // On the first run for a cluster there is no saved map, so the empty default means no node
        // is compared and no warning is raised; only the new counts get stored.
        Map<Long, Long> oldDiscardMsg = objCached.discardMsgMap.getOrDefault(cid, new HashMap<>(20));
        //获取相关信息
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
        //获取ei信息
        String eiDataFrom = dbCmConfig.getEiDataFrom();
        String uri = dbCmConfig.getEiUri();
        String[] eiUriStr = null;
        //有可能存在不填写的情况
        if (StringUtils.isNotBlank(uri)) {
            // Several EI endpoints may be given separated by ';', e.g. "a;b" yields two URIs that
            // each receive the same event.
            eiUriStr = uri.split(";");
        }
        String eiCluster = dbCmConfig.getEiCluster();
        for (DB_CmNodeBase nodeBase : nodeBaseList) {
            //获取此集群对应节点的丢包异常告警信息
            List<BeanWarning> hisWarning = gatherMonitorWarningDao(nodeBase.getNip(), "数据库丢包异常", "", cid);
            //获取每个集群，每个节点，存储的最新丢包信息
            Map<Long, Long> newDiscardMsg = getDiscardMsg2(nodeBase);
            //集群启用了EI时，比较新旧丢包数并处理告警
            if ("on".equals(dbCmConfig.getOnEi())) {
                //遍历旧的丢包信息，找到当前节点对应的记录
                for (long nodeId : oldDiscardMsg.keySet()) {
                    // The old map is keyed by node id, so this loop only finds the saved entry for
                    // the current node; a node with no saved entry is skipped this run.
                    if (nodeId == nodeBase.getNid()) {
                        String msg = String.format("集群%s节点%d,每%d分钟丢包超过阀值%d", eiCluster, nodeId, dbCmConfig.getIntervalDiscard(),
                            dbCmConfig.getDiscardMsgNum());
                        //定义存储新值的变量
                        Long newOne = newDiscardMsg == null ? null : newDiscardMsg.getOrDefault(nodeId, null);
                        QX_Fields fields = new QX_Fields();
                        // The key, e.g. "3:12" for cluster 3 and node 12, ties together the stored
                        // warning, the warningMap entry and the EI KIndex.
                        String key = cid + ":" + nodeId;
                        fields.setGROUP_ID("RS_DBS_A");
                        //数据来源可能未填写，未填写时不设置
                        if (!"".equals(eiDataFrom)) {
                            fields.setDATA_FROM(eiDataFrom);
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-07");
                        fields.setEVENT_TITLE("虚谷数据库节点丢包超过阀值");
                        fields.setKObject(eiCluster);
                        fields.setKEvent(msg);
                        fields.setKResult("");
                        fields.setKIndex(key);
                        fields.setEVENT_CONTROL(
                            "1、通过命令ethtool查看网卡速率是否下降\r\n" + "2、通过ping {ip} -f -s 10240 -c 10000 万兆网络响应时间应在1.4秒左右，且无丢包\r\n" + "3、检查网口与网线是否出现异常\r\n" + "4、请联系虚谷工程师");
                        fields.setEVENT_SUGGEST(
                            "1、通过命令ethtool查看网卡速率是否下降\r\n" + "2、通过ping {ip} -f -s 10240 -c 10000 万兆网络响应时间应在1.4秒左右，且无丢包\r\n" + "3、检查网口与网线是否出现异常\r\n" + "4、请联系虚谷工程师");
                        fields.setEVENT_TRAG("1、节点网络异常\n" + "2、业务繁忙");
                        //若新值与旧值之差不小于阀值，超过
                        boolean oncomeWarn = false;
                        //新值与旧值判断
                        if (newOne != null && newOne - oldDiscardMsg.get(nodeId) >= dbCmConfig.getDiscardMsgNum()) {
                            oncomeWarn = true;
                            //根据上面的hisWarning判断，有无异常信息
                            for (BeanWarning warning : hisWarning) {
                                // A stored warning with the same key means the alert already
                                // exists, so its count is raised in memory and through
                                // updateWarningByKey's sibling updateWarningNumByKey, and no new
                                // record or EI event is produced.
                                if (warning.getKey().equals(key)) {
                                    // 更新warning次数
                                    warning.setWarningNum(warning.getWarningNum() + 1);
                                    updateWarningNumByKey(key);
                                    if ("on".equals(dbCmConfig.getTypeDiscardMsg())) {
                                        // The in-memory copy is cached only when the discard check
                                        // type is switched on.
                                        objCached.warningMap.put(key, warning);
                                    }
                                    oncomeWarn = false;
                                    break;
                                }
                            }
                            //oncomeWarn为true，表示超过阀值且原来没有该告警
                            if (oncomeWarn) {
                                //原先没有，那就入库并添加到Map里面
                                BeanWarning beanWarning = new BeanWarning();
                                beanWarning.setKey(key);
                                beanWarning.setIp(nodeBase.getNip());
                                beanWarning.setType("数据库丢包异常");
                                beanWarning.setCid(cid);
                                beanWarning.setResolved("N");
                                beanWarning.setDetail(msg);
                                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                // storeNewWarning runs whether or not the discard check type is
                                // on; only the warningMap entry depends on that switch.
                                storeNewWarning(beanWarning, cid);
                                //开启了该检测项时才放入告警Map
                                if ("on".equals(dbCmConfig.getTypeDiscardMsg())) {
                                    objCached.warningMap.put(key, beanWarning);
                                }
                                //如果开启了EI，则给EI进行一个通知
                                if ("on".equalsIgnoreCase(dbCmConfig.getOnEi())) {
                                    // Level "2" is sent when the warning opens and "0" when it
                                    // clears, so EI sees both transitions for the same KIndex.
                                    fields.setEVENT_LEVEL("2");
                                    //EI地址已填写时才发送
                                    if (!Objects.isNull(eiUriStr)) {
                                        Arrays.asList(eiUriStr).forEach(eiUri -> {
                                            httpUtil.sendInfo(eiUri, fields);
                                        });
                                    }
                                }
                            }
                        } else {
                            //新值与旧值之差未达到阀值，已有的告警视为恢复，并从Map中移除
                            for (BeanWarning warning : hisWarning) {
                                // A rise below the threshold, or a missing new count, clears any
                                // stored warning with this key and drops it from the cache.
                                if (warning.getKey().equals(key)) {
                                    updateWarningByKey(key);
                                    objCached.warningMap.remove(key);
                                    //如果开启了EI，则给EI进行一个通知
                                    if ("on".equalsIgnoreCase(dbCmConfig.getOnEi())) {
                                        fields.setEVENT_LEVEL("0");
                                        if (!Objects.isNull(eiUriStr)) {
                                            Arrays.asList(eiUriStr).forEach(eiUri -> {
                                                httpUtil.sendInfo(eiUri, fields);
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //未开启EI时，将已有告警全部置为已解决
                for (BeanWarning warning : hisWarning) {
                    // With EI off, every returned warning is resolved: the flag is set on the
                    // loaded object, updateWarningByKey runs, and the cache entry is removed.
                    String key = warning.getKey();
                    warning.setResolved("Y");
                    updateWarningByKey(key);
                    objCached.warningMap.remove(key);
                }
            }
            //无论上面有无新值，都需要将新值放入到总的Map中
            if (newDiscardMsg != null) {
                // getDiscardMsg2 may return null; such a node then has no saved count and is
                // skipped by the comparison on the next run.
                totalMap.putAll(newDiscardMsg);
            }
        }
        //以集群ID为key存放
        objCached.discardMsgMap.put(cid, totalMap);
    }



    /**
     * Used only to look up the cluster's name for warning texts.
     */
    /**
     * Posts each EI event to one URI; called once per URI in the semicolon-separated list.
     */
    /**
     * Supplies per-cluster configuration and holds the in-memory warning maps that this class adds
     * to and removes from.
     */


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





    @Transactional(rollbackFor = Exception.class)
    private void updateExistWarningAndDetail(BeanWarning bw, long actualId, String newDetail) {
        // An address that is null or exactly one character long is stored as an empty string; for
        // example "x" becomes "".
        String processedIp = (bw.getIp() != null && bw.getIp().length() != 1) ? bw.getIp() : "";

        // 根据解决状态选择不同的更新策略
        if ("N".equals(bw.getResolved())) {
            // 更新未解决的告警详情信息
            Map<String, Object> params1 = new HashMap<>();
            // Only unresolved warnings ("N") take this branch, which sends warningNum and
            // newDetail; the other branch sends neither.
            params1.put("warningNum", bw.getWarningNum());
            params1.put("newDetail", newDetail);
            params1.put("ip", processedIp);
            params1.put("type", bw.getType());
            params1.put("detail", bw.getDetail());
            params1.put("resolved", bw.getResolved());
            params1.put("cid", actualId);
            moDbCmMapper.updateExistWarningAndDetail1(params1);
        } else {
            // 更新已解决的告警详情信息
            long transid = bw.getTransId() > 0 ? bw.getTransId() : 0L;
            // A transaction id of zero or below is sent as 0, so -5 is written as 0.
            Map<String, Object> params2 = new HashMap<>();
            params2.put("resolved", bw.getResolved());
            params2.put("ip", processedIp);
            params2.put("type", bw.getType());
            params2.put("detail", bw.getDetail());
            params2.put("transid", transid);
            params2.put("cid", actualId);
            moDbCmMapper.updateExistWarningAndDetail2(params2);
        }
    }

    public void updateNodeState(Long cid) {
        List<DB_CmNodeOID> ips = getIpDao(cid);
        for (DB_CmNodeOID cmActualDetail : ips) {

            // Each node gets its own task, and a failure is only logged, so one bad node never
            // stops the others or this method.
            THREAD_POOL.execute(() -> {
                try {
                    addNodeStateByIp(cmActualDetail);
                } catch (Exception e) {
                    log.error("Cluster {} node {} update failed: {}", cid, cmActualDetail.getIp(), e.getMessage());
                }
            });
        }


        //get node snmp
        try {
            //面向Map编程
            Map<String, Object> rows = new HashMap<>(20);
            List<DB_CmNodeBase> nList = getClusterNodeListDao4SNMP(cid);
            for (DB_CmNodeBase cn : nList) {
                String proName = cn.getProName();
                // Nodes with no process name are skipped and add no entries to the snapshot.
                if (proName == null || proName.isEmpty()) {
                    continue;
                }
                SnmpUtil snmpUtil = null;
                try {
                    // A missing config for cid makes this line throw; the catch below logs it and
                    // moves on to the next node.
                    snmpUtil = new SnmpUtil(cn.getNip(), objCached.getCfg().get(cid).getSnmpPwd(), 1, -95);
                    Map<String, SNMP_Process> spMap = snmpUtil.getProcessInfo(proName, cid, cn.getNid(), objCached, moDbActualMapper, moDbCmMapper, this);

                    for (String s : spMap.keySet()) {
                        SNMP_Process sp = spMap.get(s);
                        rows.put(cid + "-" + sp.getIp() + sp.getPid(), sp);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    // The SNMP helper is cleared whether or not polling succeeded.
                    if (snmpUtil != null) {
                        snmpUtil.clear();
                    }
                }

            }
            // This uses the same cid-dash prefix as the keys built above, and runs after every
            // node has been polled, before the fresh rows are put in.
            objCached.currSnmpPsRemove(cid + "-");
            objCached.currSnmpPS.putAll(rows);
        } catch (Exception e) {
            // A failure here is only logged, so the cache may be left with its earlier contents.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }

    }

    private List<DB_CmNodeBase> getClusterNodeListDao4SNMP(Long cid) {
        return moDbCmMapper.getClusterNodeListDao4SNMP(cid);
    }



    /**
     * Receives the finished sample through insertMachineState, as one parameter map per call.
     */

    /**
     * Used only to look up the cluster row by the node's cluster id, whose name goes into every
     * warning text.
     */

    /**
     * Shared cache that holds per-cluster configuration, the latest SNMP interface and IO
     * readings, the previous device state per node, the live warning map and the divide helper
     * used for every rate.
     */

    /**
     * Collects and evaluates one node and returns the filled JS_DeviceState. Almost everything
     * runs inside one try, so any failure is logged and the state built so far is returned. If the
     * failure comes before the state fields are set, that is an empty object, nothing is inserted
     * and preDS keeps the older sample.
     */
    private JS_DeviceState addNodeStateByIp(DB_CmNodeOID node) {
        Connection conn = null;
        PreparedStatement ps = null;
        // Stays 0.0 when the SNMP CPU query fails, and that 0.0 is then stored as the CPU usage.
        Double cpu = 0.0;//cpu使用率
        String nodeIp = node.getIp();

        // The cluster id is the node's foreign key, and it keys the config cache and all warning
        // keys below.
        Long clusterId = node.getFkNId();
        // Runs before the try block, so an exception from this lookup reaches the caller instead
        // of being logged here.
        String cname = moDbActualMapper.selectByPrimaryKey(clusterId).getName();

        // Each builder collects a comma-separated list of "interface:value" pairs, one pair per
        // monitored interface, for example "eth0:1200,eth1:80". The same format is later split
        // back apart for threshold checks and for the next sample's deltas.
        StringBuilder netIn = new StringBuilder();  //网卡总流入量
        StringBuilder netOut = new StringBuilder(); //网卡总流出量
        StringBuilder prenetIn = new StringBuilder();   //减上次网卡流入量
        StringBuilder prenetOut = new StringBuilder();  //减上次网卡流出量
        StringBuilder netUsedIn = new StringBuilder();  //网卡下行入流量使用率%
        StringBuilder netUsedOut = new StringBuilder(); //网卡上行流出量使用率%
        StringBuilder netInSpeed = new StringBuilder(); //网卡接收网络速度,MB/s
        StringBuilder netOutSpeed = new StringBuilder();    //网卡发送网络速度.MB/s
        StringBuilder packInTotal = new StringBuilder();    //网卡接收总包量
        StringBuilder packOutTotal = new StringBuilder();   //网卡发送总包量
        StringBuilder packIn = new StringBuilder(); //网卡接收包每秒
        StringBuilder packOut = new StringBuilder();    //网卡发送包每秒
        StringBuilder packLossIn = new StringBuilder(); //网卡接收丢包率
        StringBuilder packLossOut = new StringBuilder();    //网卡发送丢包率
        JS_DeviceState ds = new JS_DeviceState();
        // Per-cluster settings; every on/off switch and threshold used below comes from this
        // cluster's entry.
        DB_CmConfig config = objCached.getCfg().get(clusterId);
        // Stays empty if the SNMP storage query fails, and then the later get(1) throws, so the
        // whole sample is dropped.
        List<SNMP_StorageTotal> stoList = Collections.emptyList();
        // The node's own clock reading. It becomes the sample time and is used to measure the
        // interval between samples.
        String serverTime = "";

        try {
            // "on" selects SNMPv3. Each credential is stored encrypted and is decrypted with
            // Aes.decryptStr before the session is opened on port 161, the standard SNMP agent
            // port.
            if ("on".equals(config.getSnmpV3On())) {
                SnmpV3Util snmpV3Util = null;
                try {
                    snmpV3Util = new SnmpV3Util(nodeIp, 161, 3, Aes.decryptStr(config.getSnmpPwd(), 4), Aes.decryptStr(config.getSnmpV3User(), 4), Aes.decryptStr(config.getSnmpV3Pwd(), 4), Aes.decryptStr(config.getSnmpV3Priv(), 4));
                    // The queries run in sequence inside one try, so a failure in any step skips
                    // the remaining ones, while values already gathered are kept.
                    cpu = snmpV3Util.getCpuUsed();
                    stoList = snmpV3Util.getStorageInfo();
                    serverTime = snmpV3Util.getServerSystemTime();
                    List<Object> result = snmpV3Util.collectTrc();
                    // Trace and handle results are handed straight to their warning helpers,
                    // together with the cluster name for the message text.
                    generateTrcWarning(clusterId, config, nodeIp, result, cname);
                    Integer handlecount = snmpV3Util.collectDatabaseNodeHandle();
                    generateNodeHandleWarning(clusterId, config, nodeIp, handlecount, cname);
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                } finally {
                    snmpV3Util.destory();
                }
            } else {
                // Without v3, the community string from getSnmpPwd is used as stored, without
                // decryption.
                SnmpUtil snmpUtil = null;
                try {
                    String snmpPwd = config.getSnmpPwd();
                    // A fresh SnmpUtil with the same arguments is created before each query below.
                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    cpu = snmpUtil.getCpuUsed();

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    stoList = snmpUtil.getStorageInfo();

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    serverTime = snmpUtil.getServerSystemTime();

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    List<Object> result = snmpUtil.collectTrc();
                    generateTrcWarning(clusterId, config, nodeIp, result, cname);

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    Integer handlecount = snmpUtil.collectDatabaseNodeHandle();
                    generateNodeHandleWarning(clusterId, config, nodeIp, handlecount, cname);
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                } finally {
                    snmpUtil.clear();
                }
            }
            // Index 1 of the storage list carries the disk totals and the per-disk detail list,
            // and index 0 carries memory, as the totals further down show.
            Vector<SNMP_Storage> detailList = stoList.get(1).getDetailList();
            Vector<SNMP_Storage> newDetailList = new Vector<SNMP_Storage>();
            // An empty array means no data-file paths are known, and then every disk in the detail
            // list is evaluated.
            String[] dbFPathArr = new String[0];
            String os = config.getCloudOs();
            try {
                DB_CmNodeBase nodeBase = getOneNodeBaseInfo(clusterId, nodeIp);
                // The data-file setting is multi-line text with one path per line, split on CRLF
                // for WINDOWS clusters and on LF otherwise.
                if (nodeBase!=null && StringUtils.isNotBlank(nodeBase.getDataFilePath())) {
                    if ("WINDOWS".equals(os)){
                        dbFPathArr = nodeBase.getDataFilePath().split("\r\n");
                    }else {
                        dbFPathArr = nodeBase.getDataFilePath().split("\n");
                    }
                }
            } catch (Exception e) {
                // If node info can't be loaded, the error is logged and the path list stays empty,
                // so all disks are checked.
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            }
            if (dbFPathArr.length>0) {//如果采集到数据文件参数，则按照数据文件所在磁盘来计算磁盘使用率
                // If the part before ':' parses as a decimal number, it is re-read as hex and cast
                // to a drive letter, so "43:" gives 0x43 = 67 = 'C' and becomes "C:\". Anything
                // else, such as "1A" or "C", fails the decimal parse and keeps its text, becoming
                // "1A:\" or "C:\".
                if ("WINDOWS".equals(config.getCloudOs())){//windows下盘符如为数字编码，则按16进制转换为盘符字符
                    for (SNMP_Storage snmp_storage : detailList) {
                        String descr = snmp_storage.getDescr();
                        if(StringUtils.isNotBlank(descr)){
                            String [] split = descr.split(":");
                            try {
                                Integer.parseInt(split[0]);
                                snmp_storage.setDescr((char) Integer.parseInt(split[0],16)+":\\");
                            }catch (Exception e){
                                snmp_storage.setDescr(split[0]+":\\");
                            }
                        }
                    }
                }
                // Maps each data-file path that matched a non-root mount to that mount, so the
                // code can tell whether any path was left unmatched.
                Map<String, String> map = new HashMap<>();
                SNMP_Storage root_storage = null;
                for (SNMP_Storage storageInfo : detailList) {
                    // Root is set aside because every absolute path starts with "/" and would
                    // match it.
                    if (!"/".equals(storageInfo.getDescr())) {
                        for (String dbfPath : dbFPathArr) {
                            // Matching is by plain prefix, so "/data/db/a.dbf" matches both
                            // "/data" and "/data/db", and both mounts are added.
                            if (dbfPath.startsWith(storageInfo.getDescr())) {
                                newDetailList.add(storageInfo);
                                map.put(dbfPath,storageInfo.getDescr());
                            }
                        }
                    }else{
                        root_storage = storageInfo;
                    }
                }
                // Root is kept only when fewer distinct paths matched than there are lines. For
                // two paths where one falls under "/data" and the other under no mount, the map
                // size is 1 against 2, so "/" is added.
                if (root_storage!=null && map.size()!=dbFPathArr.length) {
                    newDetailList.add(root_storage);
                }

                // When no disk matched, the full detail list is used. Otherwise the TreeSet keyed
                // on descr drops duplicate mounts and also leaves the list sorted by descr.
                if(!newDetailList.isEmpty()){
                    //去重,按照descr字段去重
                    detailList = newDetailList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(SNMP_Storage::getDescr))), Vector::new));
                }
            }

            //按单个磁盘判断使用率并处理告警
            if ("on".equals(objCached.getCfg().get(clusterId).getOnDsk()) && !detailList.isEmpty()) {
                for (SNMP_Storage storage: detailList) {
                    // A size of 0 is replaced by 1 so the percentage can't divide by zero. Usage
                    // is integer arithmetic, so used 45 of size 50 gives 4500/50 = 90, which meets
                    // a threshold of 90.
                    long dskTotal = storage.getSize() == 0 ? 1 : storage.getSize();
                    long dskUsed = storage.getUsed();
                    String descr = storage.getDescr();
                    // Trims descriptions carrying a label down to the text before the first ':',
                    // so "C:\ Label:Sys" becomes "C".
                    if (descr.contains("\\ Label")) {
                        descr = descr.substring(0, descr.indexOf(":"));
                    }
                    // The message includes cluster, node, disk and the current threshold, and the
                    // same text is the condition used to look up earlier warnings for this node
                    // and category.
                    String format = String.format("集群%s,节点机%s,磁盘空间:%s使用超过%d%s,请尽快添加扩充磁盘", cname, nodeIp, descr, objCached.getCfg().get(clusterId).getThresholdDsk(), "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "磁盘不足", format, node.getFkNId());
                    //根据单个磁盘判断空间是否不足
                    if (100 * dskUsed / dskTotal >= objCached.getCfg().get(clusterId).getThresholdDsk()) {
                        boolean existWarning = false;
                        // Only earlier warnings whose detail names this disk are counted again,
                        // persisted and put back in the warning cache when typeDsk is "on".
                        for (BeanWarning bw : historyWarning) {
                            if (bw.getDetail().contains(descr)) {
                                if(bw.getDetail().contains("iso")){
                                    bw.setResolved("Y");
                                    updateExistWarning(bw, clusterId);
                                    objCached.removeWarningMap(nodeIp + clusterId+descr, "磁盘不足");
                                }
                                bw.setWarningNum(bw.getWarningNum() + 1);
                                updateExistWarning(bw, clusterId);
                                if ("on".equals(config.getTypeDsk())) {
                                    objCached.setWarningMap(nodeIp + clusterId+descr, "磁盘不足", bw);//写入报警MAP缓存
                                }
                                existWarning = true;
                            }
                        }
                        // A new warning is stored only when no earlier one names this disk and the
                        // message has no "iso" in it, so such mounts never start a new disk
                        // warning.
                        if (!existWarning && !format.contains("iso")) {//判断入库告警是否存在，不存在则 首次入库
                            // The warning time is local server time formatted as yyyy-MM-dd
                            // HH:mm:ss.
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId+descr, "磁盘不足", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeDsk())) {
                                objCached.setWarningMap(nodeIp + clusterId+descr, "磁盘不足", bw);//写入报警MAP缓存
                            }
                            // The stored key is the cache key followed by the category text.
                            bw.setKey(nodeIp+clusterId+descr+"磁盘不足");
                            storeNewWarning(bw, clusterId);
                        }
                    } else {
                        //磁盘空间充足，但历史告警存在，则将该告警resolved字段修改为Y
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            objCached.removeWarningMap(nodeIp + clusterId+descr, "磁盘不足");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                // Removing through the iterator lets entries be dropped while the map is being
                // walked. Only keys that start with the node IP and end with the disk category are
                // affected.
                Iterator<String> iterator = objCached.warningMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.startsWith(nodeIp) && key.endsWith("磁盘不足")) {
                        BeanWarning beanWarning = objCached.warningMap.get(key);
                        beanWarning.setResolved("Y");
                        updateExistWarning(beanWarning, clusterId);
                        iterator.remove();
                    }
                }
            }

            // The aggregate disk and memory totals use the same zero-to-one guard, so the rates
            // below never divide by zero. The used values are left as reported.
            long dskTotal = stoList.get(1).getTotal() == 0 ? 1 : stoList.get(1).getTotal();
            long dskUsed = stoList.get(1).getUsed();
            long memTotal = stoList.get(0).getTotal() == 0 ? 1 : stoList.get(0).getTotal();
            long memUsed;

            // Windows reports memory used directly. Elsewhere it is total minus free, buffer and
            // cache, for example 16000 - 2000 - 500 - 6000 = 7500.
            if ("WINDOWS".equalsIgnoreCase(config.getCloudOs())){//判断是否是windows
                memUsed = stoList.get(0).getUsed();
            }else {
                memUsed = stoList.get(0).getTotal() - stoList.get(0).getFree() - stoList.get(0).getBuffer() - stoList.get(0).getCache();
            }

            // Interface counters are keyed by cluster id and IP joined without a separator, while
            // preDS below uses a ':' between them.
            Map<String, SNMP_IF> currMap = objCached.currSnmpIF.get(clusterId + nodeIp);

            // The state this method cached for the node on its previous run. It is null on the
            // first run for the node.
            JS_DeviceState last = objCached.preDS.get(clusterId + ":" + nodeIp);
            // The previous cumulative lists are parsed back from "name:value" text into
            // per-interface maps, so each current counter can be paired with its last value.
            Map<String, Long> valueIn = new HashMap<>(20);
            Map<String, Long> valueOut = new HashMap<>(20);
            Map<String, Long> valuePackIn = new HashMap<>(20);
            Map<String, Long> valuePackOut = new HashMap<>(20);
            if (last != null && StringUtils.isNotBlank(last.getNetIn())) {
                for (String ins : last.getNetIn().split(",")) {
                    String[] in = ins.split(":");
                    valueIn.put(in[0], Long.parseLong(in[1]));
                }
                for (String outs : last.getNetOut().split(",")) {
                    String[] out = outs.split(":");
                    valueOut.put(out[0], Long.parseLong(out[1]));
                }
                for (String packIns : last.getInPackTotal().split(",")) {
                    String[] in = packIns.split(":");
                    valuePackIn.put(in[0], Long.parseLong(in[1]));
                }
                for (String packOuts : last.getOutPackTotal().split(",")) {
                    String[] out = packOuts.split(":");
                    valuePackOut.put(out[0], Long.parseLong(out[1]));
                }
            }
            //拼接各网卡的流量信息并计算速率
            if (currMap != null) {
                for (SNMP_IF csi : currMap.values()) {
                    // Loopback is skipped, as is any interface whose in and out byte counters are
                    // both zero.
                    if (!"lo".equals(csi.getName())&&!(csi.getINSIZE().equals(csi.getOUTSIZE())&&csi.getOUTSIZE() == 0)){
                        // netIn's length decides the separator for all four cumulative lists,
                        // which always grow together.
                        if (netIn.length() > 0) {
                            netIn.append(",");
                            netOut.append(",");
                            packInTotal.append(",");
                            packOutTotal.append(",");
                        }
                        // Cumulative counters are recorded even on the first sample, because they
                        // are what the next call subtracts from.
                        netIn.append(csi.getName()).append(":").append(csi.getINSIZE());
                        netOut.append(csi.getName()).append(":").append(csi.getOUTSIZE());
                        packInTotal.append(csi.getName()).append(":").append(csi.getINPACK());
                        packOutTotal.append(csi.getName()).append(":").append(csi.getOUTPACK());



                        // With no previous sample, only totals are kept. The rate lists stay
                        // empty, so the network and packet-loss checks below fall through to
                        // removing their warnings.
                        if (last == null || "".equals(last.getNetIn())) {//上次信息为空，不计算网络速率
                            continue;
                        }
                        // An interface missing from the previous sample gets a baseline of 0, so
                        // its delta equals its whole counter.
                        long lastNetIn = valueIn.get(csi.getName()) == null ? 0 : valueIn.get(csi.getName());
                        long lastNetOut = valueOut.get(csi.getName()) == null ? 0 : valueOut.get(csi.getName());
                        long lastPackIn = valuePackIn.get(csi.getName()) == null ? 0 : valuePackIn.get(csi.getName());
                        long lastPackOut = valuePackOut.get(csi.getName()) == null ? 0 : valuePackOut.get(csi.getName());
                        // Both times are parsed with the same pattern, and the interval is in
                        // whole seconds: 10:00:00 to 10:01:00 gives 60.
                        long currTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverTime).getTime();
                        long lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last.getDatetime()).getTime();
                        long secBetween = (currTime - lastTime) / 1000;

                        // The rate lists use the same rule as the cumulative lists, with a comma
                        // only before every entry after the first.
                        if (prenetIn.length() > 0) {
                            prenetIn.append(",");
                            prenetOut.append(",");
                            netUsedIn.append(",");
                            netUsedOut.append(",");
                            netInSpeed.append(",");
                            netOutSpeed.append(",");
                            packIn.append(",");
                            packOut.append(",");
                            packLossIn.append(",");
                            packLossOut.append(",");
                        }
                        double inUtil, outUtil;
                        // The multiplication by 8 turns the byte delta into bits, and 100 makes a
                        // percentage. For example, 75,000,000 bytes over 60 s with a netspeed of
                        // 100,000,000 gives 6e10 / 6e9 = 10%.
                        if (csi.getNetspeed() == 0) {
                            inUtil = 0;
                            outUtil = 0;
                        } else {
                            inUtil = objCached.divide(String.valueOf((csi.getINSIZE() - lastNetIn) * 8 * 100), String.valueOf(secBetween * csi.getNetspeed()), 2, 4);
                            outUtil = objCached.divide(String.valueOf((csi.getOUTSIZE() - lastNetOut) * 8 * 100), String.valueOf(secBetween * csi.getNetspeed()), 2, 4);
                        }
                        double inSpeed, outSpeed, inPack, outPack, inPackLoss, outPackLoss;
                        // An interval of zero or less, such as the same timestamp or a clock that
                        // moved back, sets every rate to zero and so avoids dividing by it.
                        if (secBetween <= 0) {
                            inSpeed = 0.0;
                            outSpeed = 0.0;
                            inPack = 0.0;//网卡接收包数率
                            outPack = 0.0;//网卡发送包数率
                            inPackLoss = 0.0;//网卡接收丢包率
                            outPackLoss = 0.0;//网卡发送丢包率
                        } else {
                            // MB/s is the byte delta over seconds × 1024 × 1024, so 62,914,560
                            // bytes over 60 s gives 1.0.
                            inSpeed = objCached.divide(String.valueOf(csi.getINSIZE() - lastNetIn), String.valueOf(secBetween * 1024 * 1024), 2, 4);//网卡接收速度
                            outSpeed = objCached.divide(String.valueOf(csi.getOUTSIZE() - lastNetOut), String.valueOf(secBetween * 1024 * 1024), 2, 4);//网卡发送速度
                            inPack = objCached.divide(String.valueOf(csi.getINPACK() - lastPackIn), String.valueOf(secBetween), 2, 4);//网卡接收包数率
                            outPack = objCached.divide(String.valueOf(csi.getOUTPACK() - lastPackOut), String.valueOf(secBetween), 2, 4);//网卡发送包数率
                            // The loss rate is average discards divided by packets per second. A
                            // zero packet rate is replaced by 1 so the division stays defined.
                            inPackLoss = objCached.divide(String.valueOf(csi.getAvgInDiscards()), String.valueOf(inPack == 0.0 ? 1 : inPack), 2, 4);//网卡接收丢包率
                            outPackLoss = objCached.divide(String.valueOf(csi.getAvgOutDiscards()), String.valueOf(outPack == 0.0 ? 1 : outPack), 2, 4);//网卡发送丢包率
                        }

                        // The raw delta is kept with its sign, so a counter that was reset shows
                        // up here as negative.
                        prenetIn.append(csi.getName()).append(":").append(csi.getINSIZE() - lastNetIn);
                        prenetOut.append(csi.getName()).append(":").append(csi.getOUTSIZE() - lastNetOut);
                        // Negative utilization and speed values are stored as their absolute
                        // values. Packet rates and loss rates are stored as computed.
                        if (inUtil < 0){
                            inUtil = Math.abs(inUtil);
                        }
                        netUsedIn.append(csi.getName()).append(":").append(inUtil);
                        if (outUtil < 0.001){
                            outUtil = Math.abs(outUtil);
                        }
                        netUsedOut.append(csi.getName()).append(":").append(outUtil);
                        if (inSpeed < 0.0){
                            inSpeed = Math.abs(inSpeed);
                        }
                        netInSpeed.append(csi.getName()).append(":").append(inSpeed);
                        if (outSpeed < 0.0){
                            outSpeed = Math.abs(outSpeed);
                        }
                        netOutSpeed.append(csi.getName()).append(":").append(outSpeed);
                        packIn.append(csi.getName()).append(":").append(inPack);
                        packOut.append(csi.getName()).append(":").append(outPack);
                        packLossIn.append(csi.getName()).append(":").append(inPackLoss);
                        packLossOut.append(csi.getName()).append(":").append(outPackLoss);
                    }
                }
            }
            // Each interface's inbound utilization is compared with an integer percent threshold.
            // All interfaces share the single cache key ending in "In", while history lookups are
            // made per interface message.
            if ("on".equals(objCached.getCfg().get(clusterId).getOnNetIn()) && netUsedIn.length() > 0) {
                String[] netInlist = netUsedIn.toString().split(",");
                for (String s : netInlist) {
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s下行超过阀值%d%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdNetIn(), "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络异常", format, clusterId);
                    // For the entry "eth0:85.5", 85.5 is compared with the threshold, for example
                    // 80, and raises or keeps the warning.
                    if (Float.parseFloat(single[1]) >= objCached.getCfg().get(clusterId).getThresholdNetIn()) {
                        boolean existWarning = false;
                        // Every earlier warning returned for this message is counted up and
                        // persisted, and the last one written stays in the cache.
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "In" + "网络异常", "网络异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            objCached.removeWarningMap(nodeIp + clusterId + "In", "网络异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                // When inbound alarms are off or no utilization was computed, such as on the first
                // sample, the node's inbound network warning is cleared.
                removeWarning(nodeIp + clusterId + "In", "网络异常", clusterId);
            }
            // Mirrors the inbound check for outbound utilization, with the cache key ending in
            // "Out".
            if ("on".equals(objCached.getCfg().get(clusterId).getOnNetOut()) && netUsedOut.length() > 0) {
                String[] netOutList = netUsedOut.toString().split(",");
                for (String s : netOutList) {
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s上行超过阀值%d%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdNetOut(), "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络异常", format, clusterId);
                    if (Float.parseFloat(single[1]) >= objCached.getCfg().get(clusterId).getThresholdNetOut()) {
                        boolean existWarning = false;
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "Out" + "网络异常", "网络异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            objCached.removeWarningMap(nodeIp + clusterId + "Out", "网络异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "Out", "网络异常", clusterId);
            }
            // The discard threshold is compared after dividing by 100, and the message shows it
            // multiplied by 0.01. A setting of 50 means a loss rate of 0.5 or more triggers and is
            // shown as "0.5%".
            if (("on".equals(objCached.getCfg().get(clusterId).getOnDiscardsIn())) && packLossIn.length() > 0) {
                String[] packLossInlist = packLossIn.toString().split(",");
                for (String s : packLossInlist) {
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s接收丢包率超过阀值%s%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdDiscardsIn() * 0.01, "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络丢包异常", format, clusterId);
                    if (Float.parseFloat(single[1]) >= ((double) objCached.getCfg().get(clusterId).getThresholdDiscardsIn() / 100)) {
                        boolean existWarning = false;
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "In" + "网络丢包异常", "网络丢包异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                            // Packet-loss warnings also call sendNetWorkDiscardEI, with true when
                            // a warning is first stored and false when it is resolved, keyed by
                            // cluster id and IP.
                            sendNetWorkDiscardEI(true, nodeIp, config, bw, clusterId + ":" + nodeIp);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            sendNetWorkDiscardEI(false, nodeIp, config, bw, clusterId + ":" + nodeIp);
                            objCached.removeWarningMap(nodeIp + clusterId + "In", "网络丢包异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "In", "网络丢包异常", clusterId);
            }
            // Outbound loss check, walking the packLossOut entries with the same scaling, the
            // cache key ending in "Out" and the same true or false calls on raise and resolve.
            if (("on".equals(objCached.getCfg().get(clusterId).getOnDiscardsOut())) && netUsedIn.length() > 0) {
                String[] discardsOutList = packLossOut.toString().split(",");
                for (String s : discardsOutList) {
                    //网络卡发送丢包率
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s发送丢包率超过阀值%s%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdDiscardsOut() * 0.01, "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络丢包异常", format, clusterId);
                    if (Float.parseFloat(single[1]) >= ((double) objCached.getCfg().get(clusterId).getThresholdDiscardsOut() / 100)) {
                        boolean existWarning = false;
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "Out" + "网络丢包异常", "网络丢包异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                            sendNetWorkDiscardEI(true, nodeIp, config, bw, clusterId + ":" + nodeIp);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            sendNetWorkDiscardEI(false, nodeIp, config, bw, clusterId + ":" + nodeIp);
                            objCached.removeWarningMap(nodeIp + clusterId + "Out", "网络丢包异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "Out", "网络丢包异常", clusterId);
            }
            // Disk-IO speeds are already rates in the cache, so they are only formatted here, not
            // derived from deltas.
            Map<String, SNMP_IO> currIoMap = objCached.currSnmpIO.get(clusterId + nodeIp);//当前IO信息
            StringBuilder ioIn = new StringBuilder();
            StringBuilder ioOut = new StringBuilder();
            if (currIoMap != null) {
                for (SNMP_IO csi : currIoMap.values()) {
                    // Uses the same filter as the interfaces: devices named "lo" and devices with
                    // both counters zero are skipped.
                    if (!"lo".equals(csi.getName())&&!(csi.getInSize().equals(csi.getOutSize())&&csi.getOutSize() == 0)) {
                        if (ioIn.length() > 0) {
                            ioIn.append(",");
                            ioOut.append(",");
                        }
                        //名称:速率
                        ioIn.append(csi.getName()).append(":").append(csi.getInSpeed());
                        ioOut.append(csi.getName()).append(":").append(csi.getOutSpeed());
                    }
                }
            }

            // Names that start with a letter and end with a digit match and are skipped by the
            // checks below. "sda1" is skipped while "sda" or "dm-0x" is checked.
            String reg = "^[a-zA-Z].*\\d$";//正则表达式匹配以英文字母开头，以数字结尾的名称
            // Write speed per device is compared with an integer MB/s threshold, and the cache key
            // ends in "In".
            if (("on".equals(objCached.getCfg().get(clusterId).getOnIoIn())) && ioIn.length() > 0) {
                String[] ioInList = ioIn.toString().split(",");
                for (String s : ioInList) {
                    String[] singleIoIn = s.split(":");
                    //创建Pattern对象
                    Pattern pattern = Pattern.compile(reg);
                    //创建Matcher对象
                    Matcher matcher = pattern.matcher(singleIoIn[0]);
                    //根据正则表达式匹配结果开始比较
                    if (!matcher.matches()) {
                        String format = String.format("集群%s,节点机%s,磁盘%s组写入超过阀值%dMB/s", cname, nodeIp, singleIoIn[0], objCached.getCfg().get(clusterId).getThresholdIoIn());
                        List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "磁盘IO异常", format, clusterId);
                        if (Float.parseFloat(singleIoIn[1]) >= objCached.getCfg().get(clusterId).getThresholdIoIn()) {
                            boolean existWarning = false;
                            for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                                bw.setWarningNum(bw.getWarningNum() + 1);
                                updateExistWarning(bw, clusterId);
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "In", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                existWarning = true;
                            }
                            if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                                BeanWarning bw = new BeanWarning(nodeIp + clusterId + "In" + "磁盘IO异常", "磁盘IO异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "In", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                storeNewWarning(bw, clusterId);
                            }
                        } else {
                            for (BeanWarning bw : historyWarning) {
                                bw.setResolved("Y");
                                updateExistWarning(bw, clusterId);
                                objCached.removeWarningMap(nodeIp + clusterId + "In", "磁盘IO异常");//移除掉报警MAP缓存
                            }
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "In", "磁盘IO异常", clusterId);
            }


            // Read-speed counterpart of the write check, with its own threshold and the cache key
            // ending in "Out".
            if (("on".equals(objCached.getCfg().get(clusterId).getOnIoOut())) && ioOut.length() > 0) {
                String[] ioOutList = ioOut.toString().split(",");
                for (String s : ioOutList) {
                    String[] singleIoOut = s.split(":");
                    //创建Pattern对象
                    Pattern pattern = Pattern.compile(reg);
                    //创建Matcher对象
                    Matcher matcher = pattern.matcher(singleIoOut[0]);
                    //根据正则表达式匹配结果开始比较
                    if (!matcher.matches()) {
                        String format = String.format("集群%s,节点机%s,磁盘%s组读取超过阀值%dMB/s", cname, nodeIp, singleIoOut[0], objCached.getCfg().get(clusterId).getThresholdIoOut());
                        List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "磁盘IO异常", format, node.getFkNId());
                        if (Float.parseFloat(singleIoOut[1]) >= objCached.getCfg().get(clusterId).getThresholdIoOut()) {
                            boolean existWarning = false;
                            for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                                bw.setWarningNum(bw.getWarningNum() + 1);
                                updateExistWarning(bw, clusterId);
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "Out", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                existWarning = true;
                            }
                            if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                                BeanWarning bw = new BeanWarning(nodeIp + clusterId + "Out" + "磁盘IO异常", "磁盘IO异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "Out", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                storeNewWarning(bw, clusterId);
                            }
                        } else {
                            for (BeanWarning bw : historyWarning) {
                                bw.setResolved("Y");
                                updateExistWarning(bw, clusterId);
                                objCached.removeWarningMap(nodeIp + clusterId + "Out", "磁盘IO异常");//移除掉报警MAP缓存
                            }
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "Out", "磁盘IO异常", clusterId);
            }

            // Row values for insertMachineState. Rates are percentages rounded HALF_UP to two
            // decimals, so used 450 of total 1000 gives 0.45 × 100 = 45.00. The memUsed column is
            // written as an absolute value.
            Map<String, Object> stateParams = new HashMap<>();//入库参数
            stateParams.put("ip", nodeIp);
            stateParams.put("cpuUsed", BigDecimal.valueOf(cpu).setScale(2, RoundingMode.HALF_UP));
            stateParams.put("dskTotal", String.valueOf(dskTotal));
            stateParams.put("dskUsed", String.valueOf(dskUsed));
            stateParams.put("dskRate", String.valueOf(BigDecimal.valueOf((objCached.divide(String.valueOf(dskUsed), String.valueOf(dskTotal), 4, 6)) * 100).setScale(2, RoundingMode.HALF_UP)));
            stateParams.put("memTotal", Long.toString(memTotal));
            stateParams.put("memUsed", String.valueOf(Math.abs(memUsed)));
            stateParams.put("memRate", String.valueOf(BigDecimal.valueOf((objCached.divide(String.valueOf(memUsed), Long.toString(memTotal), 4, 6)) * 100).setScale(2, RoundingMode.HALF_UP)));
            stateParams.put("netIn", netIn.toString());
            stateParams.put("prenetIn", prenetIn.toString());
            stateParams.put("netOut", netOut.toString());
            stateParams.put("prenetOut", prenetOut.toString());
            stateParams.put("netUsedIn", netUsedIn.toString());
            stateParams.put("netUsedOut", netUsedOut.toString());
            stateParams.put("netInSpeed", netInSpeed.toString());
            stateParams.put("netOutSpeed", netOutSpeed.toString());
            stateParams.put("dskInSpeed", ioIn.toString());
            stateParams.put("dskOutSpeed", ioOut.toString());
            stateParams.put("inPackTotal", packInTotal.toString());
            stateParams.put("inPack", packIn.toString());
            stateParams.put("outPackTotal", packOutTotal.toString());
            stateParams.put("outPack", packOut.toString());
            stateParams.put("inPackLossRate", packLossIn.toString());
            stateParams.put("outPackLossRate", packLossOut.toString());
            stateParams.put("clusterId", clusterId);
            // The row is written before the cache is updated. If the insert throws, preDS keeps
            // the older sample and the next rates span the longer interval.
            moDbCmMapper.insertMachineState(stateParams);
            //本次采集的数据缓存
            ds.setIp(nodeIp);
            ds.setCpuUsed(cpu);
            ds.setDskTotal(String.valueOf(dskTotal));
            ds.setDskUsed(String.valueOf(dskUsed));
            ds.setDskRate(BigDecimal.valueOf((objCached.divide(String.valueOf(dskUsed), String.valueOf(dskTotal), 4, 4)) * 100).setScale(2, RoundingMode.HALF_UP).doubleValue());
            ds.setMemTotal(memTotal);
            // The Linux memory formula can come out negative, so it is made positive before the
            // cached value and the memory rate use it.
            if (memUsed<0){
                memUsed = -memUsed;
            }
            ds.setMemUsed(memUsed);
            // The rounded percentage goes both to the memory warning check and into the cached
            // state.
            Double memReate = BigDecimal.valueOf((objCached.divide(String.valueOf(memUsed), Long.toString(memTotal), 4, 4)) * 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
            generateMemWarning(clusterId, cname, nodeIp, config, memReate);
            ds.setMemRate(memReate);
            ds.setNetIn(netIn.toString());
            ds.setNetOut(netOut.toString());
            ds.setSsList(stoList);
            ds.setDatetime(serverTime);
            ds.setNetInUsed(netUsedIn.toString());
            ds.setNetOutUsed(netUsedOut.toString());
            ds.setNetInSpeed(netInSpeed.toString());
            ds.setNetOutSpeed(netOutSpeed.toString());
            ds.setDskInSpeed(ioIn.toString());
            ds.setDskOutSpeed(ioOut.toString());
            ds.setInPackTotal(packInTotal.toString());
            ds.setInPack(packIn.toString());
            ds.setOutPackTotal(packOutTotal.toString());
            ds.setOutPack(packOut.toString());
            ds.setInPackLossRate(packLossIn.toString());
            ds.setOutPackLossRate(packLossOut.toString());
            // Stored under the same "clusterId:ip" key read at the start, so it becomes the
            // baseline for the node's next sample.
            objCached.preDS.put(clusterId + ":" + ds.getIp(), ds);
        } catch (Exception e) {
            log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (ps != null) ps.close();
                if (conn != null) conn.close();
            } catch (Exception e1) {
                log.error("{}", e1.getMessage());
            }
            //每次采集结束后，clear这些信息
            netIn.setLength(0);
            netOut.setLength(0);
            prenetIn.setLength(0);
            prenetOut.setLength(0);
            netUsedIn.setLength(0);
            netUsedOut.setLength(0);
            netInSpeed.setLength(0);
            netOutSpeed.setLength(0);
            packInTotal.setLength(0);
            packOutTotal.setLength(0);
            packIn.setLength(0);
            packOut.setLength(0);
            packLossIn.setLength(0);
            packLossOut.setLength(0);
        }
        // Returns the state whether or not collection succeeded. After an early failure it is the
        // empty object created at the start.
        return ds;
    }





    /**
     * Every warning lookup and write in this class goes through this mapper, so the stored record,
     * not the cache, decides each state change.
     */


    /**
     * Holds warningMap and QxWarning, keyed by the same key strings that are stored with each
     * warning.
     */


    //通过集群id和ip，从数据库去拿其他相关的信息
    private DB_CmNodeBase getOneNodeBaseInfo(Long id, String ip) {
        // Passes the cluster id and IP straight to the mapper and returns its result unchanged.
        return moDbCmMapper.getOneNodeBaseInfo(id,ip);
    }


    /**
     * Expects l to be [Boolean trcExists, String lastModifiedTime]. Any exception, such as a
     * ClassCastException from other element types, is logged and leaves the warning as it was.
     */
    private void generateTrcWarning(Long cid, DB_CmConfig c, String nodeIP, List<Object> l, String eiCluster) {
        try {
            String warnKey = cid + ":" + nodeIP + ":存在trc文件";
            String detailTemplate = "集群{}，节点IP{}，存在trc文件,最后修改时间为{}";
            BeanWarning bw = findWarning2(warnKey);
            // A list with any size other than two is ignored, so the stored warning is neither
            // raised nor cleared.
            if (l.size() == 2) {
                if ((Boolean) l.get(0)) {
                    //存在trc文件
                    String lastUpdateTime = (String) l.get(1);
                    // On the first sighting, occurrence and last-update times are both the file's
                    // modification time, not the current time.
                    if (bw == null) {
                        BeanWarning bean = new BeanWarning();
                        bean.setWarningNum(1);
                        // The IP column stays empty. The node IP is carried only in the key and
                        // the detail text.
                        bean.setIp("");
                        bean.setType("存在TRC文件");
                        bean.setOccurTime(lastUpdateTime);
                        bean.setLastUpdateTime(lastUpdateTime);
                        bean.setResolved("N");
                        bean.setKey(warnKey);
                        bean.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP, lastUpdateTime));
                        bean.setCid(cid);
                        // The record is stored even when typeTrc is off. The switch only controls
                        // whether it is also cached.
                        storeNewWarning(bean, cid);
                        if ("on".equals(c.getTypeTrc())) {
                            objCached.warningMap.put(warnKey, bean);
                        }
                    } else {
                        // A warning that is still open gets its count incremented and its time
                        // refreshed on every poll that still sees a trc file.
                        if ("N".equals(bw.getResolved())) {
                            bw.setLastUpdateTime(lastUpdateTime);
                            bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP, lastUpdateTime));
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            // The last argument is a flag passed through to the mapper: "N" here,
                            // "Y" when reopening, "" when resolving.
                            updateExistWarningTrc(bw, cid, "N");
                            if ("on".equals(c.getTypeTrc())) {
                                objCached.warningMap.put(warnKey, bw);
                            }
                        } else {
                            // The stored time is compared with everything from its last "." cut
                            // off. A stored "T.0" is compared as "T". A different modification
                            // time means a new trc file, so the warning reopens with its count
                            // reset to 1.
                            if (!bw.getLastUpdateTime().substring(0, bw.getLastUpdateTime().lastIndexOf("."))
                                    .equals(lastUpdateTime)) {
                                bw.setResolved("N");
                                bw.setWarningNum(1);
                                bw.setLastUpdateTime(lastUpdateTime);
                                bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP, lastUpdateTime));
                                updateExistWarningTrc(bw, cid, "Y");
                                if ("on".equals(c.getTypeTrc())) {
                                    objCached.warningMap.put(warnKey, bw);
                                }
                            } else {
                                // Same modification time as when the warning was resolved: the
                                // same file has already been handled, so the warning stays
                                // resolved and is dropped from the cache.
                                objCached.warningMap.remove(warnKey);
                            }
                        }
                    }
                } else {
                    //不存在trc文件
                    if ((bw != null && "N".equals(bw.getResolved()))) {
                        bw.setResolved("Y");
                        updateExistWarningTrc(bw, cid, "");
                        objCached.warningMap.remove(warnKey);
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * The comparison unboxes both Integers, so a null count or threshold throws. The catch below
     * logs it, and the warning is left unchanged.
     */
    private void generateNodeHandleWarning(Long cid, DB_CmConfig c, String nodeIP, Integer nodeHandle, String eiCluster) {
        try {
            String warnKey = cid + ":" + nodeIP + ":句柄数超过阈值";
            String detailTemplate = "集群{}，节点IP{}，句柄数超过阈值";
            BeanWarning bw = findWarning2(warnKey);
            // The check is strictly greater than: with a threshold of 1000, 1001 raises the
            // warning and 1000 counts as normal.
            if (nodeHandle > (c.getHandleCount())) {
                //句柄数超过阈值
                if ((bw == null)) {
                    //没有告警信息，则存进去
                    BeanWarning bean = new BeanWarning();
                    bean.setWarningNum(1);
                    bean.setIp("");
                    bean.setType("节点句柄数异常");
                    // Times are local wall-clock time formatted to whole seconds.
                    bean.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    bean.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    bean.setResolved("N");
                    bean.setKey(warnKey);
                    bean.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP));
                    bean.setCid(cid);
                    storeNewWarning(bean, cid);
                    if ("on".equals(c.getTypeHandleCount())){
                        objCached.warningMap.put(warnKey, bean);
                    }
                } else {
                    if ("N".equals(bw.getResolved())) {
                        //存在未处理的告警信息，更新
                        bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP));
                        bw.setWarningNum(bw.getWarningNum() + 1);
                        // An open warning is written with updateExistWarning. A reopened one goes
                        // through updateExistWarning2 with "Y" below.
                        updateExistWarning(bw, cid);
                        if ("on".equals(c.getTypeHandleCount())){
                            objCached.warningMap.put(warnKey, bw);
                        }
                    } else {
                        //存在已处理的告警信息，更新，并重新置为未处理
                        bw.setResolved("N");
                        bw.setWarningNum(1);
                        bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP));
                        updateExistWarning2(bw, cid, "Y");
                        if ("on".equals(c.getTypeHandleCount())){
                            objCached.warningMap.put(warnKey, bw);
                        }
                    }
                }
            } else {
                //句柄数没超过过阈值
                if (bw != null) {
                    // Only an open warning is resolved, and it leaves the cache at that point.
                    if ("N".equals(bw.getResolved())) {
                        bw.setResolved("Y");
                        updateExistWarning(bw,cid);
                        objCached.warningMap.remove(warnKey);
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Thin pass-throughs: the flag y reaches the mapper unchanged.
     */
    private void updateExistWarning2(BeanWarning bw, Long cid, String y) {
        moDbCmMapper.updateExistWarning2(bw,cid,y);
    }

    private void updateExistWarningTrc(BeanWarning bw, Long cid, String y) {
        moDbCmMapper.updateExistWarningTrc(bw,cid,y);
    }

    /**
     * Reads from the mapper rather than warningMap, so a warning whose type switch kept it out of
     * the cache is still found here.
     */
    private BeanWarning findWarning2(String warnKey) {
        return moDbCmMapper.findWarning2(warnKey);
    }

    /**
     * The cache is looked up by key and type concatenated. A warning that was never cached is
     * therefore not resolved by this method.
     */
    private void removeWarning(String key, String type, Long cid) {
        BeanWarning bw = objCached.warningMap.get(key+type);
        if (bw != null) {
            bw.setResolved("Y");
            updateExistWarning(bw,cid);
            objCached.removeWarningMap(key,type);
        }
    }

    /**
     * Does nothing unless onEi is "on". isWarning picks level "2" for a raised event and "0" for a
     * cleared one, and index becomes KIndex.
     */
    public void sendNetWorkDiscardEI(boolean isWarning, String cname, DB_CmConfig c, BeanWarning bw, String index) {
        if ("on".equals(c.getOnEi())){
            QX_Fields eiFiled = new QX_Fields();
            eiFiled.setGROUP_ID("RS_DBS_A");
            // A null value also passes this test, because only the exact empty string is skipped.
            if (!"".equals(c.getEiDataFrom())){
                eiFiled.setDATA_FROM(c.getEiDataFrom());
            }
            eiFiled.setEVENT_TYPE("RS_DBS_A-2-31-02");
            eiFiled.setEVENT_TITLE("虚谷数据库节点网卡严重丢包");
            eiFiled.setKObject(cname);
            eiFiled.setKEvent(bw.getDetail());
            eiFiled.setKResult("");
            eiFiled.setKIndex(index);
            eiFiled.setEVENT_CONTROL("请联系虚谷工程师");
            eiFiled.setEVENT_SUGGEST("1、通过ethtool查看网卡速率是否降速\n2、测试一个外网和两个内网网卡网络丢包情况，通过ping IP -f -s 60000 -c 10000 丢包率不超过5%\n3、检查网口与网线是否出现异常\n4、联系虚谷工程师");
            eiFiled.setKComment("");
            eiFiled.setEVENT_TRAG("1、节点网络异常 2、业务繁忙");
            eiFiled.setEVENT_EXT2("");
            if (isWarning){
                eiFiled.setEVENT_LEVEL("2");
            }else{
                eiFiled.setEVENT_LEVEL("0");
            }
            String statusEiUri = c.getEiUri();
            // A null or blank URI setting sends nothing. split drops trailing empty parts, so
            // "u1;u2;" posts to two URIs, one after another in list order.
            if (StringUtils.isNotBlank(statusEiUri)){
                String[] uris = statusEiUri.split(";");
                List<String> uriList = Arrays.asList(uris);
                uriList.forEach(uri -> {
                    httpUtil.sendInfo(uri,eiFiled);
                });
            }
        }
    }

    /**
     * Unlike the other checks, this method has no try/catch, so exceptions reach the caller. The
     * key uses the EI cluster name rather than cid.
     */
    public void generateMemWarning(Long cid, String eiCluster, String nodeIP, DB_CmConfig c, Double memRate) {
        String keyTemplate = "集群{},节点IP{}，内存使用率超过阈值";
        // The key doubles as the detail text. Two clusters with the same EI name and node IP share
        // one record.
        String warnKey = StrUtil.format(keyTemplate, eiCluster, nodeIP);
        BeanWarning bw = findWarning2(warnKey);
        // The check is strictly greater than: a rate equal to memPercent counts as normal and
        // resolves an open warning.
        if (memRate > c.getMemPercent()){
            if (bw == null){
                BeanWarning beanWarning = new BeanWarning();
                beanWarning.setKey(StrUtil.format(keyTemplate, eiCluster, nodeIP));
                beanWarning.setIp("");
                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                beanWarning.setResolved("N");
                beanWarning.setType("节点内存使用率异常");
                beanWarning.setCid(cid);
                beanWarning.setDetail(warnKey);
                storeNewWarning(beanWarning,cid);
                if ("on".equals(c.getTypeMem())){
                    objCached.warningMap.put(warnKey,beanWarning);
                }
            }else{
                if ("N".equals(bw.getResolved())){
                    bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    bw.setWarningNum(bw.getWarningNum() + 1);
                    updateExistWarning(bw, cid);
                    if ("on".equals(c.getTypeMem())){
                        objCached.warningMap.put(warnKey,bw);
                    }
                }else {
                    // Only a record marked exactly "Y" is reopened. Any other resolved value
                    // leaves the record untouched.
                    if ("Y".equals(bw.getResolved())){
                        bw.setWarningNum(1);
                        bw.setResolved("N");
                        updateExistWarning2(bw,cid,"Y");
                        if ("on".equals(c.getTypeMem())){
                            objCached.warningMap.put(warnKey,bw);
                        }
                    }
                }
            }
        }else{
            // With no record or an already resolved one, nothing is written.
            if (bw != null){
                if ("N".equals(bw.getResolved())){
                    bw.setResolved("Y");
                    updateExistWarning(bw,cid);
                    objCached.warningMap.remove(warnKey);
                }
            }
        }
    }

    /**
     * Counts sessions in sys_all_sessions over a direct connection to the cluster. If getConCloud
     * returns null, the method exits before any warning is touched.
     */
    public void generateClusterWarningAndEI(Long cid, DB_CmConfig c) {
        try {
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            // If the query throws, the count stays 0. The check below then treats the cluster as
            // under the threshold and resolves any open warning.
            int clusterSession = 0;
            String sql = "select count(*) from sys_all_sessions";
            try {
                con = getConCloud(cid);
                if (con == null) {
                    return;
                }
                st = con.createStatement();
                rs = st.executeQuery(sql);
                // count(*) returns a single row, so the loop assigns once.
                while (rs.next()) {
                    clusterSession = rs.getInt(1);
                }
            } catch (Exception e) {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            }finally {
                // Resources are closed in reverse order of opening. A close failure logs only its
                // message, and the warning check still runs.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (st != null) {
                        st.close();
                    }
                    if (con != null) {
                        con.close();
                    }
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                }
            }
            // For cid 5 the key is "集群:5连接数异常" and KIndex is "5".
            String key = "集群:" + cid + "连接数异常";
            String detailTemplate = "集群{}连接数异常,超过阈值{}";
            // The detail reports the configured threshold, not the measured session count.
            String detail = StrUtil.format(detailTemplate, c.getEiCluster(), c.getClusterSessionMax());
            String KIndex = cid + "";

            BeanWarning bw = findWarning2(key);
            // The check is strictly greater than: a count equal to clusterSessionMax is treated as
            // normal.
            if (clusterSession > c.getClusterSessionMax()) {
                //集群连接数超过阈值
                if (bw == null) {
                    //没有告警信息，存进去
                    BeanWarning bean = new BeanWarning();
                    bean.setType("数据库连接数异常");
                    bean.setIp("");
                    bean.setCid(cid);
                    bean.setDetail(detail);
                    bean.setKey(key);
                    bean.setResolved("N");
                    bean.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    storeNewWarning(bean, cid);
                    if ("on".equals(c.getTypeSessionMax())){
                        objCached.warningMap.put(key, bean);
                    }
                    // An event is sent only when the warning is first created here and when it is
                    // resolved below. Increments and reopens send none.
                    sendClustersessionEI(true, c.getEiCluster(), c, bean, KIndex);
                } else {
                    if ("N".equals(bw.getResolved())) {
                        //存在未处理的告警信息
                        bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        bw.setWarningNum(bw.getWarningNum() + 1);
                        // The refreshed detail is passed in separately, so a changed threshold
                        // reaches the stored text.
                        updateExistWarningAndDetail(bw, cid, detail);
                        if ("on".equals(c.getTypeSessionMax())){
                            objCached.warningMap.put(key, bw);
                        }
                    } else {
                        //存在已处理的告警信息，更新，并重新置为未处理
                        bw.setWarningNum(1);
                        bw.setResolved("N");
                        // Reopening goes through the same "Y" path as the other checks and resets
                        // the count to 1.
                        updateExistWarning2(bw, cid, "Y");
                        if ("on".equals(c.getTypeSessionMax())){
                            objCached.warningMap.put(key, bw);
                        }
                    }
                }
            } else {
                if (bw != null) {
                    if ("N".equals(bw.getResolved())) {
                        //删除告警
                        bw.setResolved("Y");
                        updateExistWarning(bw, cid);
                        objCached.warningMap.remove(key);
                        // Resolving also clears the key from QxWarning, alongside warningMap.
                        objCached.QxWarning.remove(key);
                        sendClustersessionEI(false, c.getEiCluster(), c, bw, KIndex);
                    } else if ("Y".equals(bw.getResolved())) {
                        objCached.warningMap.remove(key);
                        objCached.QxWarning.remove(key);
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Builds the same event structure as sendNetWorkDiscardEI but with the session type, title and
     * advice. It has the same onEi gate, level mapping and URI splitting.
     */
    public void sendClustersessionEI(boolean isWarning, String cname, DB_CmConfig c, BeanWarning bw, String index) {
        if ("on".equals(c.getOnEi())){
            QX_Fields eiFiled = new QX_Fields();
            eiFiled.setGROUP_ID("RS_DBS_A");
            // As in the packet-loss event, only the exact empty string leaves DATA_FROM unset.
            if (!"".equals(c.getEiDataFrom())){
                eiFiled.setDATA_FROM(c.getEiDataFrom());
            }
            eiFiled.setEVENT_TYPE("RS_DBS_A-1-30-08");
            eiFiled.setEVENT_TITLE("虚谷数据库集群连接数异常");
            eiFiled.setKObject(cname);
            eiFiled.setKEvent(bw.getDetail());
            eiFiled.setKResult("");
            eiFiled.setKIndex(index);
            eiFiled.setEVENT_CONTROL("请联系虚谷工程师");
            eiFiled.setEVENT_SUGGEST("请联系虚谷工程师");
            eiFiled.setKComment("");
            eiFiled.setEVENT_TRAG("应用持有数据库资源未释放");
            eiFiled.setEVENT_EXT2("");
            if (isWarning){
                eiFiled.setEVENT_LEVEL("2");
            }else{
                eiFiled.setEVENT_LEVEL("0");
            }
            String statusEiUri = c.getEiUri();
            if (StringUtils.isNotBlank(statusEiUri)){
                String[] uris = statusEiUri.split(";");
                List<String> uriList = Arrays.asList(uris);
                uriList.forEach(uri -> {
                    httpUtil.sendInfo(uri,eiFiled);
                });
            }
        }
    }





    /**
     * Sends each assembled EI event to one endpoint URI at a time.
     */

    /**
     * Shared cache holding the per-cluster config map plus warningMap and QxWarning, both keyed by
     * the warning key built below.
     */


    /**
     * 1.下钻查库
     * 2.计算库级阈值,连接数异常告警产生和EI事件
     */
    @SuppressWarnings("all")
    @Override
    public void generateDbWarningAndEI(Long actualId, String dbSessionMax) {

        // Any exception from parsing or alarm handling lands in the outer catch, is logged, and
        // ends this pass; databases already handled keep their updated state.
        try {
            // Blank threshold text means database-level checking is off, so the method returns
            // before touching the config or the database.
            if (StringUtils.isBlank(dbSessionMax)) {
                return;
            }


            // The config comes from the cache by cluster id; a missing entry gives null, and the
            // later getCloudOs call then throws into the outer catch.
            DB_CmConfig cfg = objCached.getCfg().get(actualId);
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
                ss = dbSessionMax.split("\r\n");
            } else {
                ss = dbSessionMax.split("\n");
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



    /**
     * Shared logger; failures in this class are logged rather than rethrown, so callers never see
     * them.
     */

    /**
     * Custom mapper used for session totals and for finding, storing and updating warning rows.
     */

    /**
     * Used only to read the cluster's name by primary key, which becomes part of clock-warning
     * keys and texts.
     */

    /**
     * Posts a QX_Fields event to one URI; every push in this class goes through it, once per
     * configured URI.
     */

    /**
     * Shared cache that holds the per-cluster config plus warningMap, snyMap and QxWarning, which
     * all methods here read and write.
     */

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
                Thread thread = new Thread(futureTask);
                thread.start();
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



    //扫描服务器配置

    /**
     * Supplies the configured node list per cluster (node id, IP, data-file paths) and the node
     * ids that getClusterInfo leaves out.
     */



    /**
     * Returns sessions in status 112 whose wait exceeds the cluster's EiSessionWait setting; the
     * list is empty when no connection is available or any step fails.
     */
    @Override
    public List<Map<String, Object>> getSessionWait(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // wait_time is whole minutes since visit_t, with seconds dropped: days*24*60 + hours*60 +
        // minutes, so a gap of 1 day 2 h 5 min 40 s gives 1440 + 120 + 5 = 1565.
        String sql="select a.nodeid,a.session_id session_id,a.ip ip, \n" +
                "cast(EXTRACT_DAY(cast( SYSDATE- visit_t AS INTERVAL DAY TO second))*24*60 + EXTRACT_HOUR( cast(SYSDATE-visit_t as interval day to second))*60+\n" +
                "EXTRACT_MINUTE( CAST(SYSDATE-visit_t AS INTERVAL DAY TO second))as integer)\n" +
                "wait_time,c.node_ip node_ip \n" +
                " from sys_all_sessions a left join sys_all_thd_session b on a.curr_tid=b.curr_tid and a.session_id = b.session_id and a.nodeid = b.nodeid  \n" +
                " left join sys_clusters c on a.nodeid = c.node_id \n" +
                " where status = 112;\n" +
                "";
        List<Map<String, Object>> wait_time=new ArrayList<>();
        try
        {
            con = this.getConCloud(cid);
            if (con == null)
            {
                return wait_time;
            }
            st = con.createStatement();
            rs = st.executeQuery(sql);
            MapListHandler mhl = new MapListHandler();
            List<Map<String, Object>> handle =mhl.handle(rs);
            // The threshold is applied in Java, not in SQL, and it is compared with a strict
            // greater-than, so a wait equal to EiSessionWait is not reported.
            wait_time = handle.stream().
                    filter(x->(Integer)x.get("wait_time") > objCached.getCfg().get(cid).getEiSessionWait()).
                    collect(Collectors.toList());
        }
        catch (Exception e)
        {
            // wait_time is only reassigned after the filter succeeds, so any failure here leaves
            // the initial empty list to be returned.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            // Resources are closed in reverse order of creation; the null checks cover a failure
            // before a later resource was created.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (st != null)
                {
                    st.close();
                }
                if (con != null)
                {
                    con.close();
                }
            }
            catch (Exception ex)
            {
                log.error("{}", ex.getMessage());
            }
        }
        return wait_time;
    }

    /**
     * Counts sessions per node and client IP and keeps only groups above the cluster's
     * EiSessionMaxNum. For example, with a limit of 50, a client holding 51 sessions on one node
     * is returned and one holding 50 is not.
     */
    @Override
    public List<Map<String, Object>> getSessionNumDb(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // The threshold is read from objCached and concatenated into the SQL before the try block,
        // so an error while reading the config escapes this method rather than being logged.
        String sql=" select  a.nodeid ,c.node_ip  ,a.ip ,count(1) as num  from sys_all_sessions a " +
                        "left join sys_all_thd_session b on a.curr_tid=b.curr_tid and a.session_id = b.session_id and a.nodeid = b.nodeid   " +
                        "left join sys_clusters c on a.nodeid = c.node_id  " +
                "GROUP BY  a.nodeid ,node_ip,ip  HAVING num > " + objCached.getCfg().get(cid).getEiSessionMaxNum();
        List<Map<String, Object>> handle = new ArrayList<>();
        try
        {
            con = this.getConCloud(cid);
            if (con == null)
            {
                return handle;
            }
            st = con.createStatement();
            rs = st.executeQuery(sql);
            MapListHandler mlh = new MapListHandler();
            handle = mlh.handle(rs);
        }
        catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (st != null)
                {
                    st.close();
                }
                if (con != null)
                {
                    con.close();
                }
            }
            catch (Exception ex)
            {
                log.error("{}", ex.getMessage());
            }
        }
        return handle;
    }

    /**
     * Sums used and total space over the distinct disks that hold data or temp tablespace files on
     * any node. It returns a two-element list [used, total], or an empty list when there is no
     * connection or a step fails before the sums are added.
     */
    @Override
        public List<Double> getOneNodeDiskUsedRate(Long cid)
        {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            List<Double> returnList = new ArrayList<Double>();

            // 1、sql语句
            String sql =
                    "SELECT all_spaces.nodeid AS `nodeId`,clusters.node_ip AS `nodeIp`,all_spaces.space_id AS `spaceId`,all_spaces.space_name AS `spaceName`,all_datafiles.PATH AS `path` FROM sys_all_tablespaces  all_spaces INNER JOIN\n" +
                            "sys_all_datafiles all_datafiles ON all_spaces.space_id=all_datafiles.space_id INNER JOIN sys_clusters clusters ON all_spaces.nodeid=clusters.node_id\n" +
                            "WHERE all_spaces.nodeid = all_datafiles.nodeid and  all_spaces.space_type='DATA_SPACE' or all_spaces.space_type='TEMP_SPACE';";

            // 2、获取已使用空间和总共空间
            try
            {
                // The connection is checked before any work so that a null connection simply
                // yields an empty list.
                conn = this.getConCloud(cid);
                if (conn == null) {
                    return returnList;
                }
                stmt = conn.createStatement();
                // 3、获取结果集
                rs = stmt.executeQuery(sql);

                // 4、遍历结果集
                List<DB_ClusterTableSpaceBean> clusterTableSpaceBeanList =
                        DbPoolManager.getList(DB_ClusterTableSpaceBean.class, rs);

                //重新给list赋值nodeIp
                List<DB_CmNodeBase> cmNodeBaseList = moDbCmMapper.getClusterNodeListDao(cid);
                // Node IPs from the configured node list replace the IPs from the query whenever
                // the node ids are equal, so later matching uses the configured address.
                cmNodeBaseList.forEach(cmNodeBase -> {
                    clusterTableSpaceBeanList.forEach(dbClusterTableSpaceBean -> {
                        if(Objects.equals(cmNodeBase.getNid(), dbClusterTableSpaceBean.getNodeId())){
                            dbClusterTableSpaceBean.setNodeIp(cmNodeBase.getNip());
                        }
                    });
                    });

                //按ip用节点配置的数据文件路径替换bean的path，文件名对应上才替换
                List<DB_CmNodeBase> nodeBaseList=moDbCmMapper.getClusterNodeListDao(cid);
                String cloud_os = this.objCached.getCfg().get(cid).getCloudOs();
                 // When a node has configured data-file paths (one per line), each path whose file
                 // name ends with the tablespace file's name replaces the reported path. For
                 // example, a reported "/x/y/t1.dbf" gives "t1.dbf", and a configured
                 // "D:\xugu\t1.dbf" on WINDOWS also ends in "t1.dbf", so it becomes the path. If
                 // several lines match, the last one wins.
                 nodeBaseList.forEach(cmNodeBase -> {
                     if(StringUtils.isNotBlank(cmNodeBase.getDataFilePath())){
                         String[]  everyDBFPath = cmNodeBase.getDataFilePath().split("\n");
                         clusterTableSpaceBeanList.forEach(tableSpaceBean ->{
                             //数据文件名
                             String substring = tableSpaceBean.getPath().substring(tableSpaceBean.getPath().lastIndexOf("/") + 1);

                             if (cmNodeBase.getNip().equals(tableSpaceBean.getNodeIp())){
                                 for (String everyDBF : everyDBFPath ) {
                                     // The configured path's file name is cut at the last
                                     // backslash on WINDOWS and at the last slash otherwise; the
                                     // reported path is always cut at "/".
                                     if ("WINDOWS".equals(cloud_os)){
                                         String substring1 = everyDBF.substring(everyDBF.lastIndexOf("\\") + 1);
                                         if (substring1.endsWith(substring)){
                                             tableSpaceBean.setPath(everyDBF);
                                         }
                                     }else {
                                         String substring1 = everyDBF.substring(everyDBF.lastIndexOf("/") + 1);
                                         if (substring1.endsWith(substring)){
                                             tableSpaceBean.setPath(everyDBF);
                                         }
                                     }
                                 }
                             }

                         });
                     }
                 });

                //获取各节点的磁盘信息
                List<SNMP_Storage> snmp_storageList = this.getDskUsedAsyncDaoTable();

                //根据ip和路径匹配到对应的磁盘
                snmp_storageList.forEach(snmp_storage -> {
                    // The top-level SNMP entries are keyed by node IP in getDescr, and their
                    // children are disks or mount points; only beans on the same IP are matched.
                    clusterTableSpaceBeanList.forEach(clusterTableSpaceBean -> {
                        if(snmp_storage.getDescr().equals(clusterTableSpaceBean.getNodeIp())){
                            //根目录磁盘，匹配不到时使用
                            SNMP_Storage one = new SNMP_Storage();
                            // Every child whose description is a prefix of the file path
                            // overwrites the disk fields, so the last matching child in list order
                            // wins. A "/" child matches any path starting with "/".
                            for (SNMP_Storage snmp_storage1 : snmp_storage.getChildren()) {

                                if(clusterTableSpaceBean.getPath().startsWith(snmp_storage1.getDescr())){
                                    clusterTableSpaceBean.setDiskName(snmp_storage1.getDescr()); // 磁盘名称
                                    clusterTableSpaceBean.setParentId(snmp_storage1.getParentId()); // 父id
                                    clusterTableSpaceBean.setUnit(snmp_storage1.getUnit());
                                    clusterTableSpaceBean.setUsed(snmp_storage1.getUsed()); //used
                                    clusterTableSpaceBean.setSize(snmp_storage1.getSize()); //size
                                }
                                // The "/" child is kept as the fallback disk for paths that no
                                // child prefixes.
                                if("/".equals(snmp_storage1.getDescr())){
                                    one = snmp_storage1;
                                }
                            }
                            // The fallback applies only when both used and size are still null. If
                            // the node has no "/" child, the values come from an empty
                            // SNMP_Storage.
                            if(clusterTableSpaceBean.getUsed()==null && clusterTableSpaceBean.getSize()==null){
                                clusterTableSpaceBean.setDiskName(one.getDescr()); // 磁盘名称
                                clusterTableSpaceBean.setUsed(one.getUsed()); //used
                                clusterTableSpaceBean.setSize(one.getSize()); //size
                                clusterTableSpaceBean.setUnit(one.getUnit());
                                clusterTableSpaceBean.setParentId(one.getParentId()); // 父id
                            }
                        }
                    });
                });

                //取出diskName不等于null和空的数据
                List<DB_ClusterTableSpaceBean> notNullList = new ArrayList<DB_ClusterTableSpaceBean>();
                // Beans without a disk name are dropped, either because no SNMP entry exists for
                // their IP or because the fallback had no description, so they add nothing to the
                // sums.
                clusterTableSpaceBeanList.forEach(dbClusterTableSpaceBean -> {
                    if(dbClusterTableSpaceBean.getDiskName()!=null && !dbClusterTableSpaceBean.getDiskName().isEmpty()){
                        notNullList.add(dbClusterTableSpaceBean);
                    }
                });


                //按节点和磁盘去重
                List<DB_ClusterTableSpaceBean> distinctList = notNullList.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getNodeId() + ";" + o.getDiskName()))), ArrayList::new));

                //累加所有磁盘的已用空间
                double allUsed = 0.0;
                //累加所有磁盘的总共空间
                double allTotal = 0.0;
                // Each distinct disk adds the values from calculateUsed2 and calculateTotal2, so
                // the units of the two sums are the ones those methods produce.
                for (DB_ClusterTableSpaceBean clusterTableSpaceBean : distinctList) {
                    allUsed +=this.calculateUsed2(clusterTableSpaceBean);
                    allTotal += this.calculateTotal2(clusterTableSpaceBean);
                }
                // Callers rely on the order: index 0 is used space and index 1 is total space.
                returnList.add(allUsed);
                returnList.add(allTotal);
            }
            catch (Exception e)
            {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            }
            finally
            {
                // 5、关闭资源
                try
                {
                    // 1、关闭结果集
                    if (rs != null)
                    {
                        rs.close();
                    }
                    // 2、关闭Statement
                    if (stmt != null)
                    {
                        stmt.close();
                    }
                    // 3、关闭会话
                    if (conn != null)
                    {
                        conn.close();
                    }
                }
                catch (Exception e)
                {
                    log.error("{}", e.getMessage());
                }
            }
            return returnList;
        }

    /**
     * 获取虚谷云空间已使用大小，单位:G
     */
    @Override
    public float getUsedDisk(Long cid)
    {
        Statement st = null;
        ResultSet rs = null;
        float used = 0;
        // The connection is obtained before the try block, and a null connection returns 0 before
        // any SQL runs.
        Connection con = this.getConCloud(cid);

        if (con == null)
        {
            return 0;
        }
        DecimalFormat df = new DecimalFormat("0.0000");
        try
        {
            String sql = "SELECT sum(store_num) from sys_clusters";
            st = con.createStatement();

            rs = st.executeQuery(sql);
            rs.next();
            // The summed store_num is multiplied by 8, divided by 1024 and rounded to four
            // decimals. For example, 2048 gives 16384 / 1024 = 16.0. getInt returns 0 when the SUM
            // is SQL NULL.
            used = Float.parseFloat(df.format((rs.getInt(1) * 8) / (1024f)));
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));

        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (st != null)
                {
                    st.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return used;
    }

    /**
     * Adds up the SNMP total storage of every node from getIpDao, using cached device state where
     * present. It has no try block, so any failure propagates to the caller.
     */
    @Override
    public float getDskSize()
    {
        float total = 0;
        DecimalFormat df = new DecimalFormat("0.0000");
        List<DB_CmNodeOID> oidList = getIpDao();

        if (oidList != null)
        {
            for (DB_CmNodeOID dbCmNodeOid : oidList)
            {
                // Device states are cached under "fkNId:ip". On a cache miss, addNodeStateByIp
                // builds the state for that node.
                JS_DeviceState js = this.objCached.preDS.get(dbCmNodeOid.getFkNId() + ":" + dbCmNodeOid.getIp());
                if (js == null)
                {
                    js = addNodeStateByIp(dbCmNodeOid);
                }

                // Index 1 of the state's storage list is expected to hold the SNMP_StorageTotal
                // entry; the cast fails for any other type.
                SNMP_StorageTotal sst = js.getSsList().get(1);

                if (sst.getTotal() != 0)
                {
                    // Each node's total is divided by 1024 twice and rounded to four decimals
                    // before it is added. For example, 2097152 gives 2.0. Nodes reporting 0 are
                    // skipped.
                    total += Float.parseFloat(df.format((sst.getTotal() / 1024f) / 1024f));
                }
            }
        }
        return total;
    }

    /**
     * 获取集群中各节点的状态
     */
    @Override
    public Map<String,String> getClusterInfo(Long cid)
    {
        Statement stmt = null;
        ResultSet rs = null;
        // decode maps node_state '2' to "0" and every other state to "1", so the map reports "0"
        // only for state 2.
        String sql = "select node_ip ip,decode(node_state,'2','0','1') state,node_id from sys_clusters";
        Map<String, String> clusterInfo = new HashMap<>(20);
        Connection con =  this.getConCloud(cid);
        if (con == null)
        {
            // Returns null, not an empty map, when there is no connection and also after a caught
            // failure, so callers must handle null.
            return null;
        }
        try
        {
            // Nodes whose ids appear in this list are left out of the result. If two rows share an
            // IP, the later row overwrites the earlier one.
            List<Integer> ignoredNids = moDbCmMapper.selectValidNids();
            stmt = con.createStatement();

            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                if(!ignoredNids.contains(rs.getInt(3)))
                {
                    clusterInfo.put(rs.getString(1), rs.getString(2));
                }
            }
            return clusterInfo;
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the total number of sessions across the cluster, or 0 when there is no connection or
     * the query fails.
     */
    @Override
    public Integer getSessionCount(Long cid)
    {

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select count(*) count from sys_all_sessions";

        con = this.getConCloud(cid);
        if (con == null)
        {
            return 0;
        }
        int count = 0;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            rs.next();
            count = rs.getInt(1);
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return count;
    }

    /**
     * Builds a JSON object mapping each configured node IP to its session count. It returns an
     * empty string when there is no connection.
     */
    @Override
    public String getNodesConCount(Long cid)
    {

        Statement stmt = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        Map<Integer, Integer> map = new HashMap<>();
        Map<Long, String> nodeIpMap = new HashMap<>();
        Map<String, Integer> returnMap = new HashMap<>();
        String sql = "select nodeid,count(*) as `count` from sys_all_sessions group by nodeid;";

        Connection con;
        con = this.getConCloud(cid);
        if (con == null)
        {
            return "";
        }
        try
        {

            stmt = con.createStatement();

            rs = stmt.executeQuery(sql);
            //查询集群节点表
            List<DB_CmNodeBase> clusterNodeListDao = moDbCmMapper.getClusterNodeListDao(cid);
           // The configured node list, not the query, decides which IPs appear in the output.
           if(!clusterNodeListDao.isEmpty())
            {
                for (DB_CmNodeBase dbCmNodeBase : clusterNodeListDao)
                {
                    nodeIpMap.put(dbCmNodeBase.getNid(), dbCmNodeBase.getNip());
                }
            }
            while (rs.next())
            {
                map.put(rs.getInt(1), rs.getInt(2));
            }
            nodeIpMap.forEach((nid, ip) ->
            {
                returnMap.put(ip, 0);
                map.forEach((nodeid, count) ->
                {
                    if (nid.equals(Long.valueOf(nodeid)))
                    {
                        returnMap.put(ip, count);
                    }
                });
            });
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        // After a caught failure, the JSON holds whatever returnMap had collected so far, which
        // may be "{}".
        return JSON.toJSONString(returnMap);
    }

    /**
     * Returns the cluster's node count. It returns 0 when there is no connection, and -1 when the
     * query fails or returns no row.
     */
    @Override
    public Integer getNodesCount(Long cid)
    {

        Statement stmt = null;
        ResultSet rs = null;

        String sql = "select count(*) from sys_clusters";
        Connection con = this.getConCloud(cid);
        if (con == null)
        {
            return 0;
        }
        // The -1 start value lets callers tell a failed query apart from the 0 returned for a
        // missing connection.
        int count = -1;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                count = rs.getInt(1);
            }
        }

        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return count;

    }


    /**
     * Custom mapper that serves the cost histogram, the table count and every history insert.
     */
    /**
     * Used here only for getClusterList, which drives the cross-cluster totals in writeDb.
     */


    /**
     * Returns up to ten open transactions, longest first. It returns an empty list when no
     * connection can be obtained and null when the query or row reading fails, so callers must
     * handle both cases.
     */
    @Override
    public List<QX_DI_Top> getTopSql(Long cid) {
        Statement st = null;
        ResultSet resultSet = null;
        // trans_cost is hours*3600 + minutes*60 + rounded seconds of SYSDATE-trans_start_t, so 0h
        // 2m 5.6s gives 126. Sessions are joined to thread sessions on both session_id and
        // curr_tid and to sys_clusters on node id, and rows from the SYSTEM database are excluded.
        String v12Sql = "select a.ip ip,a.user_name,(EXTRACT_HOUR(cast(SYSDATE-trans_start_t as interval day to second))*60*60 + " +
                "EXTRACT_MINUTE(cast(SYSDATE-trans_start_t as interval day to second))*60 + " +
                "ROUND(EXTRACT_SECOND(cast(SYSDATE-trans_start_t as interval day to second)))) trans_cost " +
                ",trans_start_t trans_start,b.sql sql " +
                "from sys_all_sessions a,sys_all_thd_session b,sys_clusters c " +
                "where db_name !='SYSTEM' and a.session_id = b.session_id and a.curr_tid=b.curr_tid and a.nodeid = c.node_id order by trans_cost desc limit 10";
        // The connection is taken before the try block, so a null return skips the finally block
        // that closes it.
        Connection con = getConCloud(cid);
        List<QX_DI_Top> top10 = new ArrayList<>();
        if (con == null){
            return top10;
        }
        try {
            st = con.createStatement();
            resultSet = st.executeQuery(v12Sql);
            while (resultSet.next()) {
                QX_DI_Top top = new QX_DI_Top();
                // Builds the user label as ip:user_name; ip "h1" and user "u1" give "h1:u1".
                top.setUserMsg(resultSet.getString(1)+":"+resultSet.getString(2));
                // The cost is already rounded to whole seconds in SQL and is stored as text.
                top.setExTime(String.valueOf(resultSet.getInt(3)));
                // String.valueOf turns a null start time into the text "null" rather than failing.
                top.setStartTime(String.valueOf(resultSet.getTimestamp(4)));
                top.setSql(resultSet.getString(5));
                top10.add(top);
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            return null;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (st != null) {
                    st.close();
                }
                // con cannot be null here, because the null case returned before the try block.
                con.close();
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
        return top10;
    }

    /**
     * Builds a histogram of SQL cost in seconds from the stored distribution: keys "1" through
     * "60" plus "60+" for everything longer. Keys with no rows are simply absent.
     */
    @Override
    public Map<String, Long> getSqlCost(Long cid) {
        Map<String, Long> sqlTimeMap = new HashMap<>(20);
        List<CostDistributionDTO> costDistributionDTOS = moDbCmMapper.selectSqlCostDistribution(cid);
        Long count = 0L;
        for (CostDistributionDTO costDistributionDTO : costDistributionDTOS) {
            // costKey must hold a whole number, because it is parsed as an int to choose its
            // bucket.
            int cost = Integer.parseInt(costDistributionDTO.getCostKey());
            if (cost <= 60) {
                // Zero, negative and one-second costs are merged into "1"; rows (0,3), (1,4) and
                // (-2,1) give "1" -> 8.
                if (cost <= 0 || cost == 1){
                    sqlTimeMap.merge("1", costDistributionDTO.getCountValue(), Long::sum);
                } else {
                    // Costs 2 to 60 keep their own key; a repeated key would overwrite the earlier
                    // count, so the mapper is expected to return each key once.
                    sqlTimeMap.put(costDistributionDTO.getCostKey(),costDistributionDTO.getCountValue());
                }
            } else {
                // Everything above 60 is summed; rows 75 -> 2 and 120 -> 5 give "60+" -> 7.
                count = count + costDistributionDTO.getCountValue();
            }
        }
        //如果60+不等于0的话才放入Map
        if (count != 0){
            sqlTimeMap.put("60+",count);
        }
        return sqlTimeMap;
    }

    /**
     * Counts current sessions per client ip for one cluster. Both a missing connection and a
     * failed query yield an empty map, or a partial map if reading stops midway.
     */
    @Override
    public Map<String, Integer> getUserSessionCount(Long cid) {
        Connection con = null;
        Statement ptmt = null;
        ResultSet resultSet = null;
        Map<String, Integer> ret = new HashMap<>(20);
        //需要排除掉有这条sql的session
        String sql = "SELECT ss.ip,count(1) num  FROM sys_all_sessions ss LEFT JOIN  sys_all_thd_session sts ON ss.SESSION_id = sts.session_id AND ss.curr_tid = sts.curr_tid WHERE  sts.sql not like 'SELECT ss.ip,count(1) num  FROM sys_all_sessions ss LEFT JOIN  sys_all_thd_session sts%' or sts.sql is null GROUP BY ip";
        try {
            con = getConCloud(cid);
            if (con == null) {
                return ret;
            }
            ptmt = con.createStatement();
            resultSet = ptmt.executeQuery(sql);
            while (resultSet.next()) {
                // GROUP BY ip gives one row per ip, so put never overwrites here.
                ret.put(resultSet.getString(1), resultSet.getInt(2));
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (ptmt != null) {
                    ptmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
        return ret;
    }


    /**
     * Copies every non-SYSTEM session whose status is 114 or 1114 into session history, one mapper
     * insert per row, tagged with the cluster id.
     */
    @Override
    public void recordSql(Long cid) {
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        StringBuilder sql = new StringBuilder();
        try {
            conn = getConCloud(cid);
            if (conn == null) {
                return;
            }
            // cmd_cost and trans_cost are seconds since command start and transaction start,
            // computed without rounding in SQL; getInt reads them as ints further down.
            sql.append("select c.node_ip,a.ip,a.db_name,a.user_name,a.start_t,a.visit_t,a.trans_start_t,a.mem_size,")
                    .append("b.sql,a.session_id,a.curr_tid,a.cmd_start_t,")
                    .append("(EXTRACT_HOUR(cast(SYSDATE-cmd_start_t as interval day to second))*60*60+")
                    .append("EXTRACT_MINUTE(cast(SYSDATE-cmd_start_t as interval day to second))*60+")
                    .append("EXTRACT_SECOND(cast(SYSDATE-cmd_start_t as interval day to second))) cmd_cost,")
                    .append("(EXTRACT_HOUR(cast(SYSDATE-trans_start_t as interval day to second))*60*60+")
                    .append("EXTRACT_MINUTE(cast(SYSDATE-trans_start_t as interval day to second))*60+")
                    .append("EXTRACT_SECOND(cast(SYSDATE-trans_start_t as interval day to second))) trans_cost,a.sql")
                    .append(" from sys_all_sessions a,sys_all_thd_session b,sys_clusters c where db_name!='SYSTEM' and (a.status=114 or a.status=1114)  ")
                    .append("and a.session_id = b.session_id and a.curr_tid = b.curr_tid and a.nodeid = c.node_id");
            st = conn.createStatement();
            rs = st.executeQuery(sql.toString());

            // 存储结果集参数
            List<Map<String, Object>> batchParams = new ArrayList<>();
            // All rows are read into maps first, and inserting starts only after the loop.
            while (rs.next()) {
                Map<String, Object> params = new HashMap<>();
                String nodeip = rs.getString(1);
                // node_ip may carry a port; "host:9000" is stored as "host", and a value without a
                // colon is kept as is.
                params.put("nodeIp", nodeip.contains(":") ? nodeip.split(":")[0] : nodeip);
                params.put("ip", rs.getString(2));
                params.put("dbName", rs.getString(3));
                params.put("userName", rs.getString(4));
                params.put("startTime", rs.getTimestamp(5));
                params.put("visitTime", rs.getTimestamp(6));
                params.put("transStartTime", rs.getTimestamp(7));
                params.put("memSize", rs.getLong(8));
                params.put("sqlText", rs.getString(9));
                params.put("sessionId", rs.getInt(10));
                params.put("currTid", rs.getLong(11));
                // The command start time is stored as text, unlike the other times, which are
                // Timestamps.
                params.put("cmdStartTime", rs.getString(12));
                params.put("cmdCost", rs.getInt(13));
                params.put("transCost", rs.getInt(14));
                params.put("fullSql", rs.getString(15));
                params.put("cid", cid);
                batchParams.add(params);
            }

            // 逐条写入
            if (!batchParams.isEmpty()) {
                for (Map<String, Object> param : batchParams) {
                    moDbCmMapper.insertSessionHistory(param);
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }

        }
    }

    /**
     * Records open transactions with status '114' whose trans_cost is at most 90 seconds into the
     * existing-transaction table, one insert per row.
     */
    @Override
    public void collectSessions(Long cid) {
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        // trans_cost here uses only the minute and second fields, so a transaction open 1h 0m 30s
        // yields 30 and passes the <= 90 filter.
        String v12Sql = "select curr_tid," +
                "(EXTRACT_MINUTE(cast(SYSDATE-trans_start_t as interval day to second))*60+" +
                "EXTRACT_SECOND(cast(SYSDATE-trans_start_t as interval day to second))) trans_cost,\n" +
                "trans_start_t from sys_all_sessions where status ='114' and trans_cost<=90";
        try {
            conn = getConCloud(cid);
            if (conn == null) {
                return;
            }
            st = conn.createStatement();
            rs = st.executeQuery(v12Sql);

            // 存储结果集参数
            List<Map<String, Object>> batchParams = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> params = new HashMap<>();
                params.put("currTid", rs.getLong(1));
                params.put("transCost", rs.getInt(2));
                // The transaction start is stored as text, as returned by getString.
                params.put("transStartT", rs.getString(3));
                // 存入集群id
                params.put("clusterId", cid);
                batchParams.add(params);
            }

            // 逐条写入
            if (!batchParams.isEmpty()) {
                for (Map<String, Object> param : batchParams) {
                    moDbCmMapper.insertExistsTrans(param);
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }

        }
    }

    /**
     * Copies every session that has a non-null sql into prepare history, one insert per row,
     * tagged with the cluster id.
     */
    @Override
    public void recordPrepare(Long cid) {
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        StringBuilder sql = new StringBuilder();
        // The application's current local time is formatted as yyyy-MM-dd HH:mm:ss and embedded as
        // a to_date literal column. Every row of one run therefore shares the same createTime,
        // taken from this JVM's clock rather than from the database.
        sql.append("select nodeid,ip,db_name,session_id,curr_tid,start_t,visit_t,status,curr_cid,auto_commit,trans_start_t,cursor_num,sql,to_date('")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .append("') from sys_all_sessions where sql is not null");
        try {
            conn = getConCloud(cid);
            if (conn == null) {
                return;
            }
            st = conn.createStatement();
            rs = st.executeQuery(sql.toString());
            // 存储结果集参数
            List<Map<String, Object>> batchParams = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> params = new HashMap<>();
                // The numeric nodeid is stored under the "nodeIp" key, unlike recordSql, which
                // stores the node's host text there.
                params.put("nodeIp", rs.getInt(1));
                params.put("ip", rs.getString(2));
                params.put("dbName", rs.getString(3));
                params.put("sessionId", rs.getInt(4));
                params.put("currTid", rs.getLong(5));
                params.put("startT", rs.getTimestamp(6));
                params.put("visitT", rs.getTimestamp(7));
                params.put("status", rs.getInt(8));
                params.put("currCid", rs.getInt(9));
                params.put("autoCommit", rs.getString(10));
                params.put("transStartT", rs.getTimestamp(11));
                params.put("cursorNum", rs.getInt(12));
                params.put("sql", rs.getString(13));
                // Column 14 is the embedded to_date literal built above.
                params.put("createTime", rs.getTimestamp(14));
                params.put("clusterId", cid);
                batchParams.add(params);
            }

            // 逐条写入
            if (!batchParams.isEmpty()) {
                for (Map<String, Object> param : batchParams) {
                    moDbCmMapper.insertHistoryPrepar(param);
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }

        }
    }

    /**
     * Delegates directly to the mapper with no cluster scope.
     */
    @Override
    public int getTableNum() {
        return moDbCmMapper.getTableNum();
    }

    /**
     * Takes totals across all clusters and stores them as one IndexInfo row stamped with the
     * current time. Each helper returns three values in a fixed order (total, second, third), and
     * the get(0..2) calls rely on that order.
     */
    @Override
    public void writeDb() {
        // The three helpers all run before the insert, and exceptions thrown in them are not
        // caught here; only the insert is wrapped.
        List<Long> exceptionCounts = getAllClusterException();
        List<Long> storeCounts = getAllClusterStore();
        List<Long> sessionCounts = getAllClusterSessions();
        IndexInfo indexInfo = IndexInfo.builder()
                .totalexception(exceptionCounts.get(0))
                .notsolvedexception(exceptionCounts.get(1))
                .solvedexception(exceptionCounts.get(2))
                .totalstore(storeCounts.get(0))
                .onlinestore(storeCounts.get(1))
                .invalidstore(storeCounts.get(2))
                .totalsession(sessionCounts.get(0))
                .freesession(sessionCounts.get(1))
                .busysession(sessionCounts.get(2))
                .time(new Timestamp(System.currentTimeMillis()))
                .build();
        // A failed insert is logged and swallowed, so the snapshot for this run is lost without
        // notice to the caller.
        try {
            moDbCmMapper.insertIndexInfo(indexInfo);
        } catch (Exception e) {
            log.error("Insert failed: {}\n{}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Sums [total, free, busy] over every cluster and always returns exactly three values.
     */
    private List<Long> getAllClusterSessions() {
        List<Long> sessionList = new ArrayList<>();
        //获取总session
        Long allSession = 0L;
        //空闲session
        Long freeSession = 0L;
        //繁忙session
        Long busySession = 0L;
        List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
        for (MoDbActual cluster : clusterList) {
            List<Long> list = getSessionCountFreeAndBusy(cluster.getId());
            // 集群连不上或查询失败时没有统计结果
            if (list.size() < 3) {
                continue;
            }
            Long oneClusterSession = list.get(0);
            Long oneClusterFreeSession = list.get(1);
            Long oneClusterBusySession = list.get(2);
            allSession = allSession + oneClusterSession;
            freeSession = freeSession + oneClusterFreeSession;
            busySession = busySession + oneClusterBusySession;
        }
        // The order total, free, busy must match how writeDb reads the list.
        sessionList.add(allSession);
        sessionList.add(freeSession);
        sessionList.add(busySession);
        return sessionList;
    }

    /**
     * Counts sessions of one cluster by status. The total is free (112) plus busy (114) only, so
     * statuses 112 -> 5, 114 -> 3 and any other -> 2 give [8, 5, 3].
     */
    @Override
    public List<Long> getSessionCountFreeAndBusy(Long cid) {
        List<Long> sessionCountList = new ArrayList<>();
        Statement ps = null;
        ResultSet rs = null;
        String sql = "select status,count(*) from sys_all_sessions group by status";
        Connection con = getConCloud(cid);
        if (con == null) {
            // An empty list means no connection. It is also empty when the query fails, because
            // the three values are added only after the loop completes.
            return new ArrayList<>();
        }
        Long count = 0L;
        //空闲session
        Long freecount = 0L;
        //繁忙session
        Long busycount = 0L;
        try {
            ps = con.createStatement();
            rs = ps.executeQuery(sql);
            while (rs.next()) {
                if (rs.getInt(1) == 112) {
                    //112説明空闲
                    freecount = rs.getLong(2);
                } else if (rs.getInt(1) == 114) {
                    //114说明繁忙
                    busycount = rs.getLong(2);
                }
            }
            //总session为空闲加繁忙
            count = freecount + busycount;
            sessionCountList.add(count);
            sessionCountList.add(freecount);
            sessionCountList.add(busycount);
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                // con cannot be null here, because the null case returned before the try block.
                con.close();
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
        return sessionCountList;
    }

    /**
     * Sums [total, online, invalid] from getOneClusterStore over every cluster. It reads indexes 0
     * to 2 without a size check, so each per-cluster list must hold at least three entries in that
     * order.
     */
    private List<Long> getAllClusterStore() {
        List<Long> returnList = new ArrayList<>();
        //获取总库
        Long allStore = 0L;
        //获取上线库
        Long onlineStore = 0L;
        //获取无效库
        Long invalidStore = 0L;
        List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
        for (MoDbActual cluster : clusterList) {
            List<Long> list = getOneClusterStore(cluster.getId());
            Long oneClusterStore = list.get(0);
            Long oneClusterOnlineStore = list.get(1);
            Long oneClusterInvalidStore = list.get(2);
            allStore = allStore + oneClusterStore;
            onlineStore = onlineStore + oneClusterOnlineStore;
            invalidStore = invalidStore + oneClusterInvalidStore;
        }
        returnList.add(allStore);
        returnList.add(onlineStore);
        returnList.add(invalidStore);
        return returnList;
    }






    /**
     * Shared cache: getCfg() maps a cluster id to its DB_CmConfig, and warningMap and QxWarning
     * hold live warnings; update reloads it and gather19002Exception reads and writes it.
     */


    /**
     * Returns [total, valid, expired] store counts for one cluster, in that fixed order, which
     * writeOneDb reads by index. The list stays empty if no connection is obtained or the query
     * fails, because the three values are added only after the loop finishes.
     */
    public List<Long> getOneClusterStore(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        List<Long> list = new ArrayList<>();

        String sql;

        sql = "select store_sta,count(*) from sys_all_stores group by store_sta;";

        Long storeCount = 0L;
        Long validCount = 0L;
        Long expireStoreCount = 0L;

        try {

            con = getConCloud(cid);
            // The early return still runs the finally block, but every resource is null at that
            // point, so nothing is closed.
            if (con == null) return list;
            st = con.createStatement();
            rs = st.executeQuery(sql);

            while (rs.next()) {
                // States 1 and 2 count as valid and every other state counts as expired; both go
                // into the total. For example, rows (1,3), (2,2) and (0,1) give total 6, valid 5
                // and expired 1.
                if (rs.getInt(1) == 1 || rs.getInt(1) == 2) {
                    validCount = validCount + rs.getInt(2);
                    storeCount = storeCount + rs.getInt(2);
                } else {
                    expireStoreCount = expireStoreCount + rs.getInt(2);
                    storeCount = storeCount + rs.getInt(2);
                }

            }

            list.add(storeCount);
            list.add(validCount);
            list.add(expireStoreCount);

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), (Object) Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) rs.close();
                if (st != null) st.close();
                if (con != null) con.close();
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }

        return list;
    }

    /**
     * Returns [total, not solved, solved] warning counts. A row keyed "N" is not solved and any
     * other key counts as solved; if several non-"N" rows arrive, the last one wins because values
     * are assigned, not summed. Rows N→4 and Y→6 give [10, 4, 6], and no rows give [0, 0, 0].
     */
    private List<Long> getAllClusterException() {
        List<Long> returnList = new ArrayList<>();

        Long allExcetionNum = 0L;
        Long allNotSolvedNum = 0L;
        Long allSolvedNum = 0L;

        try {
            List<CostDistributionDTO> costDistributionDTOList = moDbCmMapper.getAllClusterException();
            for (CostDistributionDTO costDistributionDTO : costDistributionDTOList) {
                if("N".equals(costDistributionDTO.getCostKey())){
                    allNotSolvedNum = costDistributionDTO.getCountValue();
                }else{
                    allSolvedNum = costDistributionDTO.getCountValue();
                }
            }
            allExcetionNum = allNotSolvedNum + allSolvedNum;

            returnList.add(allExcetionNum);
            returnList.add(allNotSolvedNum);
            returnList.add(allSolvedNum);
        }catch (Exception e){
            log.error("统计异常数量失败: {}",e.getMessage());
        }
        return returnList;
    }

    public ResultResponse<?> detail(Long id) {
        return ResultResponse.success(moDbCmMapper.detail(id));
    }

    /**
     * Any exception thrown by the mapper rolls the insert back.
     */
    @Transactional(rollbackFor = Exception.class)
    public void insertConfig(Long id) {
        moDbCmMapper.insertConfig(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void removeConfig(Long id) {
        moDbCmMapper.removeConfig(id);
    }

    /**
     * Persists a cluster's edited settings and keeps the schedule and cache in step with them. An
     * interval outside 1..59 makes generateMinuteCron throw before the row is written, and the
     * transaction then rolls back.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> update(DB_CmConfig co) {
        Long actualId = co.getCurrCluster();

        // The previous settings are read from the cache before it is reloaded, so they still hold
        // the values that were in force before this edit.
        DB_CmConfig oldConfig = objCached.getCfg().get(actualId);
        if (oldConfig == null) {
            throw new IllegalStateException("未找到对应集群的配置信息：" + actualId);
        }

        String timeStr2 = generateMinuteCron(co.getDiUri2Time());
        co.setDiUri2TimeStr(timeStr2);
        String timeStr3 = generateMinuteCron(co.getDiUri3Time());
        co.setDiUri3TimeStr(timeStr3);
        String timeStr4 = generateMinuteCron(co.getDiUri4Time());
        co.setDiUri4TimeStr(timeStr4);
        moDbCmMapper.update(co);

        List<String> oldCrons = Arrays.asList(
                generateMinuteCron(oldConfig.getDiUri2Time()),
                generateMinuteCron(oldConfig.getDiUri3Time()),
                generateMinuteCron(oldConfig.getDiUri4Time())
        );
        List<String> newCrons = Arrays.asList(
                generateMinuteCron(co.getDiUri2Time()),
                generateMinuteCron(co.getDiUri3Time()),
                generateMinuteCron(co.getDiUri4Time())
        );

        // Reloaded after the database update so the cache reflects the row just written.
        // 先刷新缓存：refreshClusterSchedule 从缓存读取新的 cron
        objCached.reLoadCfg();

        // The cron strings are built the same way on both sides, so this compares the three
        // intervals in order. Old 5,10,15 against new 5,10,20 differs, and the schedule is
        // refreshed; identical intervals leave the running jobs untouched.
        if (!oldCrons.equals(newCrons)) {
            clusterScheduleManager.refreshClusterSchedule(actualId);
        }

        // Any value other than "on", null included, clears QxWarning.
        if (!"on".equals(co.getOnEi())) objCached.QxWarning.clear();

        return ResultResponse.success();
    }

    /**
     * Builds a Quartz-style cron expression (seconds, minutes, hours, day of month, month, day of
     * week) that fires at second 0 of every n-th minute. Only 1..59 is accepted, because a minute
     * step must fit within the hour.
     */
    public String generateMinuteCron(int minutes) {
        // 严格参数校验，拒绝非法值输入
        if (minutes < 1) {
            throw new IllegalArgumentException("间隔分钟数必须大于1");
        }
        if (minutes > 59) {
            throw new IllegalArgumentException("分钟数不能超过59");
        }
        return String.format("0 */%d * * * ?", minutes);
    }

    /**
     * Takes one snapshot of a cluster's exception, store, session and table figures and inserts it
     * with the current time. The index reads assume each helper list holds three values in total,
     * first and second order.
     */
    public void writeOneDb(Long cid) {
        List<Long> exceptions = getOneClusterException(cid);
        List<Long> stores = getOneClusterStore(cid);
        List<Long> sessions = getSessionCountFreeAndBusy(cid);
        Long tableNum = getOneClusterTableNum(cid);

        IndexInfo indexInfo = IndexInfo.builder()
                .cid(cid)
                .totalexception(exceptions.get(0))
                .notsolvedexception(exceptions.get(1))
                .solvedexception(exceptions.get(2))
                .totalstore(stores.get(0))
                .onlinestore(stores.get(1))
                .invalidstore(stores.get(2))
                .totalsession(sessions.get(0))
                .freesession(sessions.get(1))
                .busysession(sessions.get(2))
                .tablenum(tableNum)
                .time(new Timestamp(System.currentTimeMillis()))
                .build();

        // A failed insert is logged with its stack trace and not rethrown, so a caller looping
        // over clusters carries on.
        try {
            moDbCmMapper.insertIndexInfoOne(indexInfo);
        } catch (Exception e) {
            log.error("插入数据失败，CID: {}，错误信息：{}", cid, e.getMessage(), e);
        }
    }

    /**
     * Returns the number of rows in the cluster's sys_tables, or 0 when no connection is obtained
     * or the query fails.
     */
    public Long getOneClusterTableNum(Long cid) {
        Long num = 0L;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql;

        sql = "select count(*) from sys_tables";

        con = getConCloud(cid);
        if (con == null) return 0L;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            // count(*) yields one row, so the loop assigns once.
            while (rs.next()) {
                num = rs.getLong(1);
            }

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
                // No null check is needed here, because a null connection has already returned
                // above.
                con.close();
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
        return num;
    }

    /**
     * Records how many stores each node of one cluster holds, one NodeIncrease row per nodeid.
     */
    public void gatherMonitorNodeDao(Long cid){
        List<NodeIncrease> dataList = new ArrayList<>();
        // Every row of this run shares one formatted time string, so a batch reads as a single
        // snapshot.
        String currentTime = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        String sql = "SELECT nodeid, COUNT(*) AS num FROM sys_all_stores GROUP BY nodeid";

        // try-with-resources closes the result set, statement and connection in reverse order of
        // opening, even when reading fails.
        try (Connection con = getConCloud(cid);
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            while (rs.next()) {
                NodeIncrease data = new NodeIncrease(
                        cid,
                        rs.getInt("nodeid"),
                        rs.getInt("num"),
                        currentTime
                );
                dataList.add(data);
            }

        } catch (SQLException e) {
            log.error("源数据查询失败 CID: {}", cid, e);
            // When the query fails, nothing is inserted for this cluster.
            return;
        }

        // 批量插入处理
        if (!dataList.isEmpty()) {
            try {
                moDbCmMapper.batchInsert(dataList);
            } catch (Exception e) {
                log.error("数据插入失败 CID: {}，错误信息：{}", cid, e.getMessage(), e);
            }
        }
    }

    /**
     * Gathers per-table storage details from every cluster into one list and writes them with a
     * single batch insert at the end. A cluster whose connection or query fails is logged and
     * skipped, but a failure of the final insert propagates to the caller.
     */
    public void writeTableData(){
        List<TableInfo> tableInfoList = new ArrayList<>();
        List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
        for (MoDbActual cluster : clusterList) {
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;
            String sql;

            // For each non-system object of type 5, the query counts its distinct stores and works
            // out fragment as deleted rows over (live plus deleted rows), or 0 when both are 0. It
            // left-joins LOB and index store counts matched by database, schema and table name, so
            // tables with none get nulls, and getInt reads those nulls as 0. The outer GROUP BY
            // then folds rows back to one per object.
            sql = " select db_id,db_name,schema_id,schema_name,obj_id,obj_name,table_count,idx_count,lob_count,fragment \n" +
                    "from (select db_id,db_name,schema_id,schema_name,obj_id,obj_name,max(store_num) store_num,sum(table_count) table_count,idx_count,lob_count,sum(fragment) fragment \n" +
                    "from (\n" +
                    "select total.db_id,total.db_name,total.schema_id,total.schema_name,total.obj_id,total.obj_name,total.store_num,total.table_count,lobs.lob_count,idx.idx_count,total.fragment \n" +
                    "from (\n" +
                    "select obj.db_id,db_name,obj.schema_id,schema_name,obj.obj_id,obj.obj_name,obj.store_num,count(distinct a.gsto_no) as table_count,\n" +
                    "(case (sum(row_num)+sum(del_num)) when 0 then 0 else sum(del_num)/(sum(row_num)+sum(del_num)) end) fragment\n" +
                    "from sys_all_stores a,(select b.db_id,b.schema_id,b.obj_id,b.obj_name,a.gsto_no,a.store_num \n" +
                    "from sys_gstores a,sys_objects b where b.obj_id=a.obj_id and b.is_sys=false and obj_type=5) obj,sys_databases c,sys_schemas d \n" +
                    "where c.db_id=d.db_id and d.schema_id=obj.schema_id and c.db_id=obj.db_id \n" +
                    "and a.gsto_no in (obj.gsto_no) group by obj.db_id,db_name,obj.schema_id,schema_name,obj.obj_id,obj.obj_name,obj.store_num) total left join\n" +
                    "(select db_name,schema_name,c.table_name,count(*) lob_count\n" +
                    "from sys_lobs a,sys_gstores b,sys_tables c,sys_databases d,sys_schemas e where d.db_id=e.db_id and e.schema_id=c.schema_id and e.db_id=c.db_id \n" +
                    " and c.table_id=a.table_id and a.db_id=c.db_id and a.lob_gstos=head_no \n" +
                    "group by db_name,schema_name,c.table_name) lobs on total.db_name=lobs.db_name and total.schema_name=lobs.schema_name and total.obj_name=lobs.table_name left join\n" +
                    "(SELECT db_name,schema_name,table_name,count(*) idx_count FROM \n" +
                    "(SELECT a.db_name,b.schema_name,c.table_name,(CASE d.gsto_no WHEN 0 THEN e.gsto_nos ELSE d.gsto_no END) gsto_no FROM \n" +
                    "sys_databases a,sys_schemas b,sys_tables c,sys_indexes d \n" +
                    "LEFT JOIN sys_idx_partis e ON d.db_id=e.db_id AND d.index_id=e.index_id WHERE a.db_id=b.db_id AND b.schema_id=c.schema_id\n" +
                    "AND a.db_id=c.db_id AND a.db_id=d.db_id AND c.table_id=d.table_id) table01 , sys_gstores f where f.head_no IN(table01.gsto_no)\n" +
                    "group BY db_name,schema_name,table_name) idx \n" +
                    "on total.db_name=idx.db_name and total.schema_name=idx.schema_name and total.obj_name=idx.table_name order by db_name,schema_name,table_name) all_table WHERE 1=1\n" +
                    "GROUP BY db_id,db_name,schema_id,schema_name,obj_id,obj_name,idx_count,lob_count order by db_id,schema_id,obj_id) ta; ";

            try {

                con = getConCloud(cluster.getId());
                // continue leaves the try block, but the finally block still runs before the next
                // cluster; here it has nothing to close.
                if (con == null) continue;
                stmt = con.createStatement();
                rs = stmt.executeQuery(sql);

                while (rs.next()) {
                    TableInfo tableInfo = TableInfo.builder()
                            .dbId(rs.getInt("db_id"))
                            .dbName(rs.getString("db_name"))
                            .schemaName(rs.getString("schema_name"))
                            .schemaId(rs.getInt("schema_id"))
                            .objId(rs.getInt("obj_id"))
                            .objName(rs.getString("obj_name"))
                            .tableCount(rs.getInt("table_count"))
                            .idxCount(rs.getInt("idx_count"))
                            .lobCount(rs.getInt("lob_count"))
                            .build();

                    tableInfoList.add(tableInfo);
                }

            } catch (Exception e) {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            } finally {
                try {
                    if (rs != null) rs.close();
                    if (stmt != null) stmt.close();
                    if (con != null) con.close();
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                }
            }
        }
        if (!tableInfoList.isEmpty()) {
            moDbCmMapper.batchInsertTableInfo(tableInfoList);
        }
    }

    /**
     * Saves run information cluster by cluster, with one saveRunInfo call per cluster. An
     * exception from either call stops the clusters that come after it.
     */
    public void getAndSaveRunInfo() {
        List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
        for (MoDbActual cluster : clusterList) {
            List<RunInfo> runInfos = getRunInfo(cluster.getId());
            moDbCmMapper.saveRunInfo(runInfos);
        }
    }

    /**
     * Delegates session reporting to saveClusterSession for each cluster in turn.
     */
    public void saveReportSession(){
        List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
        for (MoDbActual cluster : clusterList) {
            saveClusterSession(cluster.getId());
        }
    }

    /**
     * Turns the 19002 (存取保护事故) rows from the mapper into warning state, one pass per cluster and
     * node. A new non-zero count raises a warning, an unresolved one is refreshed, and a resolved
     * one is either closed, if it is still cached, or reopened when the count is non-zero again.
     */
    public void gather19002Exception() {
        List<Bean_19002> bean19002s = moDbCmMapper.gather19002Exception();

        for (Bean_19002 bean_19002 : bean19002s){
            MoDbActual moDbActual = new MoDbActual();
            moDbActual.setName(bean_19002.getClusterName());
            moDbActual.setIsMonitor("on");
            // The cluster is looked up by name among monitored clusters only, so its id can key
            // the cached configuration and the warning.
            MoDbActual actual = moDbActualMapper.selectOne(moDbActual);

            long cid = actual.getId();
            DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);

            String key = cid + ":" + bean_19002.getLogNodeIp() + "存取保护事故";

            BeanWarning beanWarning = findWarning2(key);

            // A zero count with no existing warning does nothing.
            if (beanWarning == null && bean_19002.getCount() != 0){ //新增
                BeanWarning beanWarn = new BeanWarning();
                beanWarn.setIp(bean_19002.getLogNodeIp());
                beanWarn.setKey(key);
                beanWarn.setWarningNum(bean_19002.getCount());
                beanWarn.setOccurTime(LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                beanWarn.setResolved("N");
                beanWarn.setType("存取保护事故");
                beanWarn.setCid(cid);
                beanWarn.setDetail("集群：" + bean_19002.getClusterName() + "【节点" + bean_19002.getLogNodeIp() + " 存取保护事故】,请尽快排查");
                storeNewWarning(beanWarn,cid);

                // The warning is stored and sent in either case, but it enters the live cache only
                // when protection alerts are switched on for the cluster.
                if("on".equals(dbCmConfig.getTypeProtect())){ //存入告警缓存
                    objCached.warningMap.put(key,beanWarn);
                }
                send19002EI(true,dbCmConfig,beanWarn);
            }else if(beanWarning != null){
                // An open warning keeps its state; only the time and count are refreshed from this
                // pass.
                if("N".equals(beanWarning.getResolved())){
                    beanWarning.setOccurTime(LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    beanWarning.setResolved("N");
                    beanWarning.setWarningNum(bean_19002.getCount());
                    updateExistWarning(beanWarning,cid);

                    if("on".equals(dbCmConfig.getTypeProtect())){ //存入告警缓存
                        objCached.warningMap.put(key,beanWarning);
                    }
                }
                else if("Y".equals(beanWarning.getResolved())){  //如果已经解决
                    // A resolved warning still in the cache has not yet had its recovery sent.
                    // Removing it, sending the recovery and deleting the source rows together
                    // ensure this branch runs only once per resolution.
                    if(objCached.warningMap.containsKey(key)){
                        objCached.warningMap.remove(key);
                        send19002EI(false,dbCmConfig,beanWarning);

                        //19002解决后,删除19002记录
                        moDbCmMapper.delete19002Rows(bean_19002.getClusterName(),bean_19002.getLogNodeIp());
                    }else if (bean_19002.getCount() != 0){ //变为未解决
                        // The cache entry is gone and new faults have arrived, so the warning is
                        // reopened and raised again.
                        beanWarning.setResolved("N");
                        beanWarning.setWarningNum(bean_19002.getCount());
                        beanWarning.setOccurTime(LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(beanWarning,cid);

                        if("on".equals(dbCmConfig.getTypeProtect())){ //存入告警缓存
                            objCached.warningMap.put(key,beanWarning);
                        }
                        send19002EI(true,dbCmConfig,beanWarning);
                    }
                }
            }
        }
    }

    /**
     * Shared cache that holds the per-cluster DB_CmConfig (getCfg) and the active warnings
     * (warningMap), which this class both writes and removes from.
     */

    //虚谷进程心跳，利用snmp获取列表，与列表中的进程进行对比
    public void checkProcList() throws IOException {
        // Every registered process is checked on its own; a failure on one is caught inside the
        // loop, so the rest are still checked.
        List<ProcInfo> list = moDbCmMapper.doGetProcListAll();
        for (ProcInfo procInfo : list) {
            SnmpUtil snmpUtil = null;
            try {
                // A new SnmpUtil is built for each process and released in the finally block, even
                // when the probe throws.
                snmpUtil = new SnmpUtil(procInfo.getIp(), procInfo.getSnmpPwd(), 1, -95);
                Set<String> set = snmpUtil.getRetMap().keySet();
                List<String> keySuffix = new ArrayList<>();
                for (String str : set) {
                    // Only the segment after the last dot of each returned key is kept and
                    // compared to the pid, so a key "a.b.1234" yields "1234" and matches pid 1234.
                    keySuffix.add(str.substring(str.lastIndexOf(".") + 1));
                }
                String template = "IP{}，进程号{}，{}，进程死亡";
                // The key joins ip, pid and desci, so the same process always maps to the same
                // stored warning and cache entry.
                String warnkey = StrUtil.format(template, procInfo.getIp(), procInfo.getPid(), procInfo.getDesci());
                BeanWarning warning = findWarning2(warnkey);
                //遍历所有的key(进程号)，与数据库中的进程列表进行对比。不在该列表中，则进程缺失。
                if (!keySuffix.contains(procInfo.getPid() + "")) {//进程缺失
                    // Three cases when the pid is missing: no warning yet, so create one with
                    // count 1; an open warning, so add 1 to the count; a resolved warning, so
                    // reopen it with count reset to 1 and a new occurTime.
                    if (warning == null) {//数据库中无报警信息
                        BeanWarning warning1 = new BeanWarning();
                        warning1.setIp(procInfo.getIp());
                        warning1.setType("进程异常");
                        warning1.setWarningNum(1);
                        warning1.setKey(warnkey);
                        warning1.setResolved("N");
                        warning1.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        warning1.setDetail(warnkey);
                        //新增报警信息提示，并存入内存当中
                        storeNewWarning(warning1, 0L);
                        objCached.warningMap.put(warnkey, warning1);
                    } else if ("N".equals(warning.getResolved())) {//报警信息已存在，并未解决
                        warning.setWarningNum(warning.getWarningNum() + 1);
                        warning.setLastUpdateTime(LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(warning, 0L);//累加告警条数
                        objCached.warningMap.put(warnkey, warning);
                    } else {//报警信息已存在，但已经被解决，更新现有数据库数据
                        warning.setResolved("N");
                        warning.setWarningNum(1);
                        warning.setOccurTime(LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(warning, 0L);
                        objCached.warningMap.put(warnkey, warning);
                    }
                } else if (warning != null) {//进程正常，报警解除
                    if ("N".equals(warning.getResolved())) {//报警信息未解决
                        warning.setResolved("Y");
                        //更新数据库解决
                        updateExistWarning(warning, 0L);
                        //移除缓存
                        objCached.warningMap.remove(warnkey);
                    }
                }
            } catch (Exception e) {
                log.error("procList异常", e);
            } finally {
                // snmpUtil stays null if the constructor threw, so clear is skipped in that case.
                if (snmpUtil != null) {
                    snmpUtil.clear();
                }
            }
        }
    }

    /**
     * <pre>获取昨日totalstore </pre>
     *
     * @param cid 集群id
     * @return {@link Float}
     **/
    @Override
    public Float getGstoreSizeYesterDay(Long cid) {
        try {
            // Needs the cached config for copyNum, the divisor below; without it NaN is returned
            // instead of dividing.
            DB_CmConfig config = objCached.getCfg().get(cid);
            if (config == null || config.getCopyNum() == null) {
                log.error("config为空");
                return Float.NaN;
            }
            //计算昨日totalStore
            Date now = new Date();
            // The window is the 24 hours ending now, not the previous calendar day, both ends
            // formatted as "yyyy-MM-dd HH:mm:ss".
            String strTime = DateUtil.format(DateUtil.offsetDay(now, -1), "yyyy-MM-dd HH:mm:ss");
            String endTime = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss");
            Float gstoreSizeYesterDay = moDbCmMapper.getGstoreSizeYesterDay(cid, strTime, endTime);
            if (gstoreSizeYesterDay == null) {
                return Float.NaN;
            }
            // BigDecimal with scale 10 on each division keeps precision until the final rounding
            // to 2 places.
            BigDecimal gstoreSizeYesterDayBD = new BigDecimal(gstoreSizeYesterDay);
            BigDecimal copyNumBD = new BigDecimal(config.getCopyNum());
            // 计算结果 = (昨日totalstore * 8) / config.getCopyNum / (1024^2)
            BigDecimal result = gstoreSizeYesterDayBD
                    .multiply(BigDecimal.valueOf(8))
                    .divide(copyNumBD, 10, RoundingMode.HALF_UP)
                    .divide(BigDecimal.valueOf(1024 * 1024), 10, RoundingMode.HALF_UP);

            // Example: a stored value of 393216 with copyNum 3 gives 393216*8 = 3145728, /3 =
            // 1048576, /1048576 = 1.00.
            return result.setScale(2, RoundingMode.HALF_UP).floatValue();
        } catch (Exception e) {
            log.error("获取昨日totalstore失败", e);
        }
        // Reached only after an exception, so NaN here means the lookup failed, just as it does
        // for a missing config or value.
        return Float.NaN;
    }

    /**
     * <pre>获取昨日慢sql数量 </pre>
     *
     * @param cid 集群id
     * @return {@link Float}
     **/
    @Override
    public Float getSlowSqlCountYesterDay(Long cid) {
        // DateTime.toString and DateUtil.now both produce "yyyy-MM-dd HH:mm:ss", so the mapper
        // gets the same 24-hour window format as getGstoreSizeYesterDay.
        String strTime = DateUtil.offsetDay(new Date(), -1).toString();
        String endTime = DateUtil.now();
        Float slowSqlCountYesterDay = moDbCmMapper
                .getSlowSqlCountYesterDay(cid, strTime, endTime);

        // Returned unchanged, so a null from the mapper reaches the caller, unlike
        // getTableNumYesterDay, which turns null into 0.
        return slowSqlCountYesterDay;
    }

    /**
     * <pre>获取最近一天的最大连接数 </pre>
     *
     * @param cid 集群id
     * @return {@link Float}
     **/
    @Override
    public Float getMaxConnRecentlyDay(Long cid) {
        // Same rolling 24-hour window as the other daily getters.
        String strTime = DateUtil.offsetDay(new Date(), -1).toString();
        String endTime = DateUtil.now();
        Float maxConnRecentlyDay = moDbCmMapper.getMaxConnRecentlyDay(cid, strTime, endTime);

        return maxConnRecentlyDay;
    }

    /**
     * <pre>获取昨日表数量，无数据时为0 </pre>
     *
     * @param cid 集群id
     * @return {@link Integer}
     **/
    @Override
    public Integer getTableNumYesterDay(Long cid) {
        String strTime = DateUtil.offsetDay(new Date(), -1).toString();
        String endTime = DateUtil.now();

        Integer tableNumYesterDay = moDbCmMapper.getTableNumYesterDay(cid, strTime, endTime);

        // An empty window (null from the mapper) is reported as 0 tables.
        return tableNumYesterDay == null ? 0 : tableNumYesterDay;
    }

    //逐个集群采集监控信息
    public void checkNodeList() {
        try {
            List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
            // The collectors run in this order for each cluster; one try wraps the whole loop, so
            // an exception that escapes any collector skips the remaining steps and all later
            // clusters.
            for (MoDbActual cmCluster : clusterList) {
                saveMonitorInfo(cmCluster.getId());
                gatherClusterRunInfo(cmCluster.getId());
                getTableSpaceBlockUsed(cmCluster.getId());
                gatherTempFileWarning(cmCluster.getId());
                gatherMonitorTableSpaceDao(cmCluster.getId());
                gatherMonitorDbDao(cmCluster.getId());
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Takes one snapshot of gstore counts per database on the cluster and inserts every row in a
     * single batch call.
     */
    public void gatherMonitorDbDao(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        List<CmDbIncrease> list = new ArrayList<>();
        // Groups sys_gstores by database and joins sys_databases for the name, giving one row per
        // database that has gstores.
        String sql = "select g.db_id,d.db_name,count(*) as num from sys_gstores g inner join sys_databases d on g.db_id=d.db_id group by g.db_id,d.db_name";
        try {
            // If no connection is returned, createStatement throws, and the catch below logs it
            // without inserting anything.
            con = getConCloud(cid);
            st = con.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                CmDbIncrease cmDbIncrease = new CmDbIncrease();
                cmDbIncrease.setCid(cid);
                cmDbIncrease.setDbId(rs.getLong(1));
                cmDbIncrease.setDbName(rs.getString(2));
                cmDbIncrease.setNum(rs.getLong(3));
                cmDbIncrease.setTime(LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                list.add(cmDbIncrease);
            }
            // The batch insert is called even when the query returned no rows.
            moDbCmMapper.batchIncreaseInsert(list);
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Closed in reverse order of opening: result set, then statement, then connection.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
    }

    /**
     * Finds datafiles whose media_error is 'true' and matches them to stored "表空间文件错误" warnings.
     * New errors create a warning and a level-3 EI event; errors seen again add to their count;
     * stored open warnings with no matching row get a level-0 EI event and are marked resolved.
     * Always returns the flag text.
     */
    public String gatherMonitorTableSpaceDao(Long cid) {
        Connection conC = null;
        Statement stmtC = null;
        ResultSet rsC = null;
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
        StringBuilder mailBuffer = new StringBuilder();
        // Each row gives node ip (1), space_id (2), space_name (3), media_error (4) and datafile
        // path (5).
        String sqlSearch = "select b.node_ip,a.space_id,a.space_name,a.media_error,c.path from sys_all_tablespaces a,sys_clusters b,sys_all_datafiles c where a.nodeid=b.node_id and b.node_id = c.nodeid and a.space_id=c.space_id and a.media_error = 'true'";
        String flag = "表空间文件错误";
        // This runs before the try, so a failure here goes to checkNodeList and stops the cluster
        // loop.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        try {
            // solveWarning holds the existing warnings for this flag and cluster. Any that are
            // still "N" after the row loop are treated as recovered.
            List<BeanWarning> solveWarning = gatherMonitorWarningDao("", flag, "", cid);
            conC = getConCloud(cid);
            // With no connection, every existing warning for this flag is marked resolved and
            // saved, and no EI event is sent.
            if (conC == null) {
                for (BeanWarning bw : solveWarning) {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                }
                return "表空间文件错误";
            }
            stmtC = conC.createStatement();
            rsC = stmtC.executeQuery(sqlSearch);
            while (rsC.next()) {
                String format = "集群" + cname + ",来自节点" + rsC.getString(1) + "的表空间文件" + rsC.getString(3) + "错误," + "路径" + rsC.getString(5) + ",请尽快查看";
                // A warning matching this row's ip and space_id is set to "Y" only in memory, so
                // the recovery loop below skips it. This is a marker for "still failing", not a
                // saved resolution.
                for (BeanWarning bw : solveWarning) {
                    if (bw.getIp().equals(rsC.getString(1)) && bw.getTransId() == rsC.getLong(2) && "N".equals(bw.getResolved()))
                        bw.setResolved("Y");
                }
                mailBuffer.setLength(0);
                // Looks up stored warnings for this node ip and space_id; an empty result means
                // the error is new.
                List<BeanWarning> historyWarning = gatherMonitorWarningDao(rsC.getString(1), flag, String.valueOf(rsC.getLong(2)), cid);
                boolean e_w = false;
                // For a repeated error, the count goes up by 1 and space_id is saved as transId,
                // which the matching above compares against.
                for (BeanWarning bw : historyWarning) {
                    bw.setWarningNum(bw.getWarningNum() + 1);
                    bw.setTransId(rsC.getLong(2));
                    updateExistWarning(bw, cid);
                    // The cache entry is written only when tablespace warnings are enabled with
                    // "on" in the cluster config, keyed by ip + space_id + cid.
                    if ("on".equals(dbCmConfig.getTypeTablespace())) {
                        objCached.setWarningMap(rsC.getString(1) + rsC.getLong(2) + cid, flag, bw);
                    }
                    mailBuffer.append(String.format(format, cname, rsC.getString(1), rsC.getString(3), rsC.getString(5)));
                    e_w = true;
                }

                if (!e_w) {
                    // The new warning's key is ip + space_id + cid + flag, and its detail is the
                    // message text, which the recovery event later parses for the file name.
                    BeanWarning newbw = new BeanWarning(rsC.getString(1) + rsC.getLong(2) + cid + flag,
                            flag, rsC.getString(1),
                            format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                            "");
                    newbw.setTransId(rsC.getLong(2));

                    if ("on".equals(dbCmConfig.getTypeTablespace())) {
                        objCached.setWarningMap(rsC.getString(1) + rsC.getLong(2) + cid, flag, newbw);
                    }
                    storeNewWarning(newbw, cid);

                    mailBuffer.append(String.format(format, cname, rsC.getString(1), rsC.getString(3), rsC.getString(5)));

                    // EI events are built only when onEi is "on"; DATA_FROM is left unset when
                    // eiDataFrom is empty.
                    if ("on".equals(dbCmConfig.getOnEi())) {
                        // Raise event at level "3", with KIndex "cid:ip:space_name", so the later
                        // recovery event can use the same index.
                        QX_Fields fields = new QX_Fields();
                        fields.setGROUP_ID("RS_DBS_A");
                        if (!"".equals(dbCmConfig.getEiDataFrom())) {
                            fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-03");
                        fields.setEVENT_TITLE("虚谷数据库表空间文件异常");
                        fields.setKObject("虚谷数据库表空间文件");
                        //3.事件描述
                        fields.setKEvent(String.format("集群%s节点%s的表空间文件%s错误,映射路径%s", dbCmConfig.getEiCluster(), rsC.getString(1), rsC.getString(3), rsC.getString(5)));
                        //4.事件结果
                        fields.setKResult("虚谷表空间文件受损");
                        //5.事件索引
                        fields.setKIndex(cid + ":" + rsC.getString(1) + ":" + rsC.getString(3));
                        //6.事件等级
                        fields.setEVENT_LEVEL("3");
                        //7.事件处置
                        fields.setEVENT_CONTROL("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //8.事件建议
                        fields.setEVENT_SUGGEST("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //9.事件追踪
                        fields.setEVENT_TRAG("磁盘损坏");
                        //10.扩展字段2
                        fields.setEVENT_EXT2(rsC.getString(1));

                        String uri = dbCmConfig.getEiUri();
                        if (StringUtils.isNotBlank(uri)) {
                            // eiUri may list several endpoints separated by ";", and the same
                            // fields are sent to each one in turn.
                            String[] eiUriStr = uri.split(";");
                            Arrays.asList(eiUriStr).forEach(eiUri -> {
                                httpUtil.sendInfo(eiUri, fields);
                            });
                        }
                    }
                }
            }
            // Any warning still "N" here had no matching error row in this run, so it has
            // recovered.
            for (BeanWarning bw : solveWarning) {
                if ("N".equals(bw.getResolved())) {
                    if ("on".equals(dbCmConfig.getOnEi())) {
                        // The file name is the text between the first "件" and the first "错" in the
                        // detail. For "集群c1,来自节点n1的表空间文件USER错误,…" this gives "USER", the same
                        // space_name used in the raise KIndex.
                        StringBuilder sb = new StringBuilder(bw.getDetail());
                        //文件
                        String fileName = sb.substring(sb.indexOf("件") + 1, sb.indexOf("错"));

                        // Recovery event: same group, type and KIndex form as the raise event, but
                        // level "0" and the stored detail as the description.
                        QX_Fields fields = new QX_Fields();
                        //1.事件ID
                        fields.setGROUP_ID("RS_DBS_A");
                        if (!"".equals(dbCmConfig.getEiDataFrom())) {
                            fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-03");
                        //2.事件标题
                        fields.setEVENT_TITLE("虚谷数据库表空间文件异常");
                        //0.监控项目
                        fields.setKObject("虚谷数据库表空间文件");
                        //3.事件描述
                        fields.setKEvent(bw.getDetail());
                        //4.事件结果
                        fields.setKResult("虚谷表空间文件受损");
                        //5.事件索引
                        fields.setKIndex(cid + ":" + bw.getIp() + ":" + fileName);
                        //6.事件等级
                        fields.setEVENT_LEVEL("0");
                        //7.事件处置
                        fields.setEVENT_CONTROL("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //8.事件建议
                        fields.setEVENT_SUGGEST("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //9.事件追踪
                        fields.setEVENT_TRAG("磁盘损坏");
                        //10.扩展字段2
                        fields.setEVENT_EXT2(bw.getIp());
                        String uri = dbCmConfig.getEiUri();
                        if (StringUtils.isNotBlank(uri)) {
                            String[] eiUriStr = uri.split(";");
                            Arrays.asList(eiUriStr).forEach(eiUri -> {
                                httpUtil.sendInfo(eiUri, fields);
                            });
                        }
                    }
                    // Marked resolved after any EI send, including when EI is off.
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                }
            }
        } catch (Exception e) {
            // Row or EI failures are logged here, and the resources are still closed in the
            // finally block.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rsC != null) {
                    rsC.close();
                }
                if (stmtC != null) {
                    stmtC.close();
                }
                if (conC != null) {
                    conC.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
        // The result is the flag text whether errors were found or not, so it does not show the
        // outcome.
        return flag;
    }





    /**
     * Holds the per-cluster DB_CmConfig map read through getCfg() and the shared warningMap that
     * the checks add to and remove from.
     */

    /**
     * Raises, counts and clears temp-space size warnings, one per node and temp file, by comparing
     * each file's curr_size with the cluster's tempFile threshold. Any exception, including a
     * missing config for the cid, is only logged.
     */
    @Override
    public void gatherTempFileWarning(Long cid) {
        MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(cid);
        String clusterName = moDbActual.getName();
        Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
        // The query runs even when tempFileOn is off; the switch below only decides whether the
        // rows are read.
        String sql = "select space.nodeid,file.path,file.curr_size from sys_all_tablespaces space inner join sys_all_datafiles file on space.nodeid=file.nodeid\n" +
                " and space.space_id=file.space_id where space_type='TEMP_SPACE'";
        try {
            conn = getConCloud(cid);
            statement = conn.createStatement();
            rs = statement.executeQuery(sql);
            //如果开关为on，进行后续步骤
            if ("on".equals(dbCmConfig.getTempFileOn())) {
                // The column indexes used below follow the select list: 1 is nodeid, 2 is path and
                // 3 is curr_size.
                while (rs.next()) {
                    //文件名为路径/后一段
                    String tempFileName = rs.getString(2).substring(rs.getString(2).lastIndexOf("/") + 1);
                    String warnkeyTemplate = "集群{},节点{},临时文件{},大小超过阈值";
                    // The key ties a warning to cluster, node and file name, for example cluster
                    // c1, node 2 and path /data/t1.tmp give "集群c1,节点2,临时文件t1.tmp,大小超过阈值". The same
                    // key is used for the lookup, the stored record and the warningMap entry.
                    String warnkey = StrUtil.format(warnkeyTemplate, clusterName, rs.getInt(1),tempFileName);
                    BeanWarning beanWarning=  findWarning(warnkey);
                    // Three cases: above the threshold raises or bumps a warning, below it
                    // resolves one, and a size exactly equal to the threshold leaves any warning
                    // unchanged.
                    if (rs.getInt(3) > dbCmConfig.getTempFile()) {
                        //无告警，存起一条告警
                        if (beanWarning == null) {
                            BeanWarning beanWarn = new BeanWarning();
                            beanWarn.setIp("");
                            beanWarn.setKey(warnkey);
                            beanWarn.setWarningNum(1);
                            beanWarn.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                            beanWarn.setResolved("N");
                            beanWarn.setType("临时表空间文件大小异常");
                            beanWarn.setCid(cid);
                            beanWarn.setDetail(warnkey);
                            storeNewWarning(beanWarn, cid);
                            // The warning is always stored; the in-memory map gets it only when
                            // typeTempFile is "on".
                            if("on".equals(dbCmConfig.getTypeTempFile()))
                            objCached.warningMap.put(warnkey,beanWarn);

                        } else {
                            // An open warning counts repeats, so three runs in a row over the
                            // threshold leave warningNum at 3.
                            if ("N".equals(beanWarning.getResolved())) {
                                //未恢复，更新发生次数和发生时间
                                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                beanWarning.setResolved("N");
                                beanWarning.setWarningNum(beanWarning.getWarningNum() + 1);
                                updateExistWarning(beanWarning, cid);
                                if("on".equals(dbCmConfig.getTypeTempFile()))
                                objCached.warningMap.put(warnkey,beanWarning);
                            } else {
                                //已恢复后再次发生，更新为未恢复
                                beanWarning.setResolved("N");
                                // A warning that was resolved and happens again starts counting
                                // from 1, not from its old total.
                                beanWarning.setWarningNum(1);
                                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                updateExistWarning(beanWarning, cid);
                                if("on".equals(dbCmConfig.getTypeTempFile()))
                                objCached.warningMap.put(warnkey,beanWarning);
                            }
                        }

                    } else if (rs.getInt(3) < dbCmConfig.getTempFile()){
                        //否则，只是更新告警表恢复告警的数据
                        if (beanWarning !=null && "N".equals(beanWarning.getResolved())) {
                            beanWarning.setResolved("Y");
                            updateExistWarning(beanWarning, cid);
                            // Removal from warningMap does not check the typeTempFile switch, so
                            // the entry is cleared even if it was added while the switch was on.
                            objCached.warningMap.remove(beanWarning.getKey());
                        }
                    }
                }
            }

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Closes the result set, then the statement, then the connection. A failure in an
            // earlier close skips the later ones and is only logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }

    }

    //查看当前表空间占用块个数
    private void getTableSpaceBlockUsed(Long cid) {
        Connection conC = null;
        ResultSet rs = null;
        Statement ps = null;
        // The backquoted aliases match the DB_TableSpaceBlock properties, so BeanListHandler can
        // fill one bean per node and data space. blockNum is the number of stores in that space.
        String sql = "select clu.node_id as `nodeId`,clu.node_ip as `nodeIp`,t.space_id as `tableSpaceId`,t.space_name as `tableSpaceName`,count(*) as `blockNum` from sys_clusters clu,sys_all_tablespaces t,sys_all_stores sto  where t.nodeid=clu.node_id and t.space_type='DATA_SPACE' and sto.nodeid=clu.node_id and sto.space_id=t.space_id group by clu.node_id,t.space_id,clu.node_ip,t.space_name";
        try {
            conC = getConCloud(cid);
            // If no connection is returned, the method ends here without a query; the finally
            // block still runs.
            if (conC == null) return;
            ps = conC.createStatement();
            rs = ps.executeQuery(sql);
            ResultSetHandler<List<DB_TableSpaceBlock>> rsh = new BeanListHandler<>(DB_TableSpaceBlock.class);
            List<DB_TableSpaceBlock> rsList = rsh.handle(rs);
            //预处理,保存节点id和nodeIp
            List<Integer> nodeIdDistinctList = rsList.stream().map(DB_TableSpaceBlock::getNodeId).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
            // Collectors.toMap throws IllegalStateException if the mapper returns two rows with
            // the same nid; the catch below then logs it and nothing is inserted.
            Map<Long, String> nodeIpMap = moDbCmMapper.selectNodesByIds(cid,nodeIdDistinctList).stream().collect(Collectors.toMap(DB_CmNodeBase::getNid, DB_CmNodeBase::getNip));
            //设置节点ip
            for (DB_TableSpaceBlock tableSpaceBlock : rsList) {
                if (nodeIpMap.containsKey(tableSpaceBlock.getNodeId())) {
                    tableSpaceBlock.setNodeIp(tableSpaceBlock.getNodeIp());
                }
            }

            // 将主聚合根转换为历史记录关联实体列表
            List<DataspaceIncreaseRecord> records = rsList.stream()
                    .map(block -> convertToRecord(cid,block, nodeIpMap))
                    .collect(Collectors.toList());

            // The batch insert is skipped when no rows came back, so an empty list is never sent
            // to the mapper.
            if (!records.isEmpty()) {
                moDbCmMapper.batchInsertDataspaceIncrease(records);
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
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
    // 转换实体类
    private DataspaceIncreaseRecord convertToRecord(Long cid,DB_TableSpaceBlock block, Map<Long, String> nodeIpMap) {
        // Builds one history row per block; createTime is taken at conversion, so rows in a single
        // batch can differ by a few milliseconds.
        return DataspaceIncreaseRecord.builder()
                .clusterId(cid)
                .nodeId(block.getNodeId())
                .nodeIp(block.getNodeIp())
                .spaceId(block.getTableSpaceId())
                .spaceName(block.getTableSpaceName())
                .blockNum(block.getBlockNum())
                .createTime(LocalDateTime.now())
                .build();
    }
    /**
     * Runs each cluster's checks in this order, one cluster after another. One try covers the
     * whole loop, so an exception that escapes any check skips that cluster's remaining checks and
     * every cluster after it.
     */
    public void checkClusterList() {
        try {
            List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
            for (MoDbActual cmCluster : clusterList) {
                gatherResendWarningAndEi2(cmCluster.getId());
                getObjectNotValid(cmCluster.getId());
                gatherTableStoreValidPercent(cmCluster.getId());
                gatherMasterAndSlaveStatus(cmCluster.getId());
                gatherDeadLock(cmCluster.getId());
                gatherTableSpaceDiskPercentWarning(cmCluster.getId());
                monitorMountFileModify(cmCluster.getId());
                monitorDDLModify(cmCluster.getId());
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Pass-through to the mapper with no extra handling.
     */
    @Override
    public List<NodeBaseInfoDTO> getNodeBaseInfoByCid(Long cid) {
        return moDbCmMapper.getNodeBaseInfoByCid(cid);
    }

    @Override
    public DB_CmConfig getConfig(Long id) {
        return moDbCmMapper.getConfig(id);
    }

    /**
     * Wraps whatever the mapper's update returns in a success response without checking it.
     */
    @Override
    public ResultResponse<?> updMonitor(MoDbActual mda) {
        return ResultResponse.success(moDbActualMapper.updateMonitorByPrimaryKey(mda));
    }

    /**
     * Returns a failed response naming the id when no row exists; otherwise returns the row's
     * isMonitor value as the payload.
     */
    @Override
    public ResultResponse<?> getDetailStatus(Long actualId) {
        MoDbActual moDbActual = moDbActualMapper.selectByPrimaryKey(actualId);
        if (moDbActual == null) {
            return ResultResponse.failed("实例:" + actualId + " 未找到!");
        }
        return ResultResponse.success(moDbActual.getIsMonitor());
    }

    //表结构变更监控
    public void monitorDDLModify(Long cid) {
        // These two lookups sit outside the try, so a missing cluster row throws to the caller
        // instead of being logged here.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        DB_CmConfig cfg = objCached.getCfg().get(cid);
        // 检查关键语句
        String sql = "select logs.nodeid,bases.db_name,logs.\"user\",logs.client_ip,logs.ex_time,logs.sql_str from sys_all_command_log logs inner join sys_databases \n" +
                "bases on logs.db_id=bases.db_id where logs.sql_str like 'ALTER%' order by logs.ex_time desc limit 100;";
        // The template has six placeholders. The seventh argument, the SQL text, is kept on the
        // warning through setSql rather than in the detail.
        String detailTemplate =
                "集群{},{}号节点,库名{},用户{},客户端IP{},于{}变更了DDL";
        List<CommandBean> subList = new ArrayList<>();
        // 执行SQL查询并获取结果
        try(Connection conn = getConCloud(cid);
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql)) {
            // Loads the latest 100 ALTER entries, newest first, from the cluster's command log.
            List<CommandBean> commandBeans = DbPoolManager.getList(CommandBean.class, rs);
            // The old list is read before the cache is replaced. On the first run for a cid it is
            // null, so that run only seeds the cache and raises no warnings.
            List<CommandBean> oldCommandBeans = ddlCacheMap.get(cid);
            ddlCacheMap.put(cid, commandBeans);
            commandBeans.forEach(x->{
                // A row is new when the previous snapshot does not contain it by equals. For
                // example, if the old snapshot held A and B and the new one holds C, A and B, only
                // C is reported.
                if (oldCommandBeans != null && !oldCommandBeans.contains(x)) {
                    subList.add(x);
                }
            });
            subList.forEach(x->{
                // The key combines node, database, user, client IP and execution time.
                String warnKey = x.getNodeid() + ":" + x.getDb_name() + ":" + x.getUser() + ":" + x.getClient_ip() + ":" + x.getEx_time();
                BeanWarning bw = new BeanWarning();
                bw.setType("表结构更改");
                bw.setIp(x.getClient_ip());
                bw.setCid(cid);
                bw.setDetail(StrUtil.format(detailTemplate, cname, x.getNodeid(), x.getDb_name(), x.getUser(), x.getClient_ip(), x.getEx_time(), x.getSql_str()));
                bw.setKey(warnKey);
                bw.setResolved("N");
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                bw.setSql(x.getSql_str());
                // Every new change is stored as a warning. It is put into warningMap only when
                // typeDdlModify is "on".
                storeNewWarning(bw, cid);
                if ("on".equals(cfg.getTypeDdlModify()))
                    objCached.warningMap.put(warnKey, bw);
            });
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }

    }

    /**
     * 数据库挂载文件修改监控
     *
     * @param cid 数据库集群ID
     */
    public void monitorMountFileModify(final Long cid) {
        // The name and config lookups, and showKernel below, run outside the try, so their
        // exceptions reach the caller.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        DB_CmConfig cfg = objCached.getCfg().get(cid);
        // 检查关键语句
        String sql;
        String kernel = showKernel(cid);
        // Drops the text after the last dot and parses the rest, for example "12.5.1" gives 12.5
        // and "11.0.3" gives 11.0. A version string without a dot makes substring throw.
        Double kernelVal = Double.valueOf(kernel.substring(0, kernel.lastIndexOf(".")));
        // At 12.5 or above the timestamp column is selected as trace_time; below it, the quoted
        // "time" column is selected instead.
        if (kernelVal >= 12.5) {
            sql = "select nodeid as `nodeId`,db_id as `dbId`,trace_type as `traceType`,trace_str as `traceStr`,trace_time from sys_all_trace_log where db_id!=0 and trace_type='ALT_SYSVAR' order by trace_time desc limit 100;";
        } else {
            sql = "select nodeid as `nodeId`,db_id as `dbId`,trace_type as `traceType`,trace_str as `traceStr`,\"time\" from sys_all_trace_log where db_id!=0 and trace_type='ALT_SYSVAR' order by \"TIME\" desc limit 100;";
        }
        String detailTemplate =
                "集群{},于{}修改了参数,修改sql {} , 旧值{},修改ip {}";
        List<DB_TraceLog> subList = new ArrayList<>();
        // 执行SQL查询并获取结果
        try(Connection conn = getConCloud(cid);
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql)) {
            List<DB_TraceLog> traceLogs = DbPoolManager.getList(DB_TraceLog.class, rs);
            // Same snapshot diff as the DDL monitor: the first run for a cid only fills the cache,
            // and later runs report rows missing from the previous snapshot.
            List<DB_TraceLog> oldTraceLogs = mountFileParametersCacheMap.get(cid);
            // 更新缓存
            mountFileParametersCacheMap.put(cid, traceLogs);

            // 如果缓存中有旧数据，进行对比
            traceLogs.forEach(x->{
                if (oldTraceLogs != null && !oldTraceLogs.contains(x)) {
                    subList.add(x);
                }
            });
            subList.forEach(x->{
                String traceStr = x.getTraceStr();
                // Splits traceStr by position. For "SET a=2(old:1,from:h1)", tracesql is "SET
                // a=2", old is the text between the first ':' and the first ',' ("1"), and ip is
                // the text after the last ':' without the final character ("h1").
                String tracesql = traceStr.substring(0, traceStr.indexOf("("));
                String old = traceStr.substring(traceStr.indexOf(":") + 1, traceStr.indexOf(","));
                String ip = traceStr.substring(traceStr.lastIndexOf(":") + 1, traceStr.length() - 1);
                // If a traceStr lacks '(', ':' or ',', substring throws and the catch ends the
                // loop. The cache already holds the new snapshot, so the remaining rows are not
                // reported on later runs.
                String warnKey = x.getNodeId() + ":" + x.getDbId() + ":" + old + ":" + ip + ":" + x.getTime();
                BeanWarning bw = new BeanWarning();
                bw.setType("数据库参数更改");
                bw.setIp(ip);
                bw.setCid(cid);
                bw.setDetail(StrUtil.format(detailTemplate, cname, x.getTime(), tracesql, old, ip));
                bw.setKey(warnKey);
                bw.setResolved("N");
                bw.setSql(traceStr);
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                // Always stored; it is added to warningMap only when typeParamModify is "on".
                storeNewWarning(bw, cid);
                if ("on".equals(cfg.getTypeParamModify()))
                    objCached.warningMap.put(warnKey, bw);
            });

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }



    /**
     * Every failing check logs here and carries on, so callers never see a database error.
     */



    /**
     * Shared cache: getCfg() maps a cluster id to its DB_CmConfig, and warningMap holds the active
     * warnings by key.
     */

    @Override
    public String showKernel(Long cid) {
        String sql="show db_kernel";
        try(Connection conn=getConCloud(cid);
            Statement statement=conn.createStatement();
            ResultSet rs=statement.executeQuery(sql)){
            // Only the first row is read: the method returns its DB_KERNEL value, and
            // try-with-resources closes the result set, statement and connection on the way out.
            while (rs.next()){
                return rs.getString("DB_KERNEL");
            }
        }catch(Exception e){
            log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        // Reached when the query gives no rows or throws, so callers get "0.0" rather than null.
        return "0.0";
    }


    @Override
    public void gatherTableSpaceDiskPercentWarning(Long cid) {
        DB_CmConfig config=objCached.getCfg().get(cid);
        List<TableSpaceDiskPercent> tableSpaceDiskPercents=new ArrayList<>();
        List<SNMP_Storage> data = null;
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        // The inner union gives one row per node for the summed TEMP_SPACE data file sizes
        // (curr_size/1024) and further rows per node for major_num*8/1024 from sys_clusters; the
        // outer query adds them into one storage figure per nodeid.
        String  sql = "select nodeid,sum(count) from(" +
                "select space.nodeid,sum(file.curr_size/1024) as count from sys_datafiles file inner join sys_tablespaces space \n" +
                "on file.space_id = space.space_id where space.space_type='TEMP_SPACE' group by space.nodeid\n" +
                "union select node_id,major_num*8/1024 from sys_clusters group by node_id,major_num) " +
                "group by nodeid;";
        try {
            conn = this.getConCloud(cid);
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            TableSpaceDiskPercent tableSpaceDiskPercent;
            while(rs.next()) {
                tableSpaceDiskPercent = new TableSpaceDiskPercent();
                tableSpaceDiskPercent.setNid(rs.getLong(1));
                // The summed size is rounded to two decimals before it is stored on the bean.
                tableSpaceDiskPercent.setStoreSize(NumberUtil.round(rs.getDouble(2), 2));
                tableSpaceDiskPercents.add(tableSpaceDiskPercent);
            }
            // Node IPs are looked up only after the result set is fully read, with one mapper call
            // per node.
            for(TableSpaceDiskPercent percent:tableSpaceDiskPercents){
                TableSpaceDiskPercent tdp=percent;
                percent.setNip(moDbCmMapper.getNipByNidAndCid(tdp.getNid(),cid));
            }
        } catch (Exception e) {
            log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
        }finally {
            // The resources are closed in reverse order of opening, and a failure while closing is
            // only logged.
            try {
                if(rs!=null)rs.close();
                if(st!=null)st.close();
                if(conn!=null)conn.close();
            }catch (Exception e){
                log.error("{}", e.getMessage());
            }
        }
    }

    @Override
    public void generateTableSpaceDiskWarning(Long cid,DB_CmConfig config,TableSpaceDiskPercent tableSpaceDiskPercent,
                                                     Boolean needGenerateWarning){
        // The cluster name is part of both the key and the detail text, so renaming a cluster
        // produces new keys and leaves older warnings unmatched.
        String cname=moDbActualMapper.selectByPrimaryKey(cid).getName();
        String warnkeyTemplate="集群:{},节点号:{},节点IP:{},表空间文件占用磁盘比异常";
        String detailTemplate="集群:{},节点号:{},节点IP:{},表空间文件占用磁盘比超过阈值";
        String warnkey= StrUtil.format(warnkeyTemplate,cname,tableSpaceDiskPercent.getNid(),tableSpaceDiskPercent.getNip());
        String detail=  StrUtil.format(detailTemplate,cname,tableSpaceDiskPercent.getNid(),tableSpaceDiskPercent.getNip());
        // The lookup goes by the key text alone, so the node id and IP placed in the key are what
        // tell one node's warning from another's.
        BeanWarning warning=findWarning2(warnkey);
        // States: no record means a new one is created only when needGenerateWarning is set; "N"
        // with the condition still present raises the count, and "N" without it resolves the
        // warning; "Y" with the condition back reopens it with the count reset to 1.
        if(warning==null){
            if(needGenerateWarning){
                BeanWarning beanWarning=new BeanWarning();
                beanWarning.setKey(warnkey);
                beanWarning.setIp(tableSpaceDiskPercent.getNip());
                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                beanWarning.setResolved("N");
                beanWarning.setType("表空间文件占用磁盘比异常");
                beanWarning.setCid(cid);
                beanWarning.setDetail(detail);
                // The record is always stored, but it enters warningMap only when the table-space
                // disk switch is on.
                storeNewWarning(beanWarning, cid);
                if("on".equals(config.getTypeSpaceDiskPercent())){
                    objCached.warningMap.put(warnkey,beanWarning);
                }
            }
            return;
        }else if("N".equals(warning.getResolved())){
            if(needGenerateWarning){
                warning.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                warning.setWarningNum(warning.getWarningNum()+1);
                updateExistWarning(warning, cid);
                if("on".equals(config.getTypeSpaceDiskPercent())){
                    objCached.warningMap.put(warnkey,warning);
                }
            }else{
                warning.setResolved("Y");
                updateExistWarning(warning, cid);
                // The removal does not depend on the config switch, so a resolved warning always
                // leaves the cache.
                objCached.warningMap.remove(warnkey);
            }
            return;
        }else if("Y".equals(warning.getResolved())){
            if(needGenerateWarning){
                warning.setWarningNum(1);
                warning.setResolved("N");
                updateExistWarning(warning, cid);
                if("on".equals(config.getTypeSpaceDiskPercent())){
                    objCached.warningMap.put(warnkey,warning);
                }
            }
        }
    }

    @Override
    public double calculateTotal(SNMP_Storage row) {
        // A storage row with a positive parent id is treated as a count of allocation units and is
        // multiplied by its unit; any other row is multiplied by 1024. The row's size is
        // overwritten with this result.
        if(row.getParentId() > 0) {
            row.setSize(row.getUnit() * row.getSize());
        } else {
            row.setSize(1024L * row.getSize());
        }
        // size in GB, one decimal place
        return Math.round(10L * row.getSize() / 1024L / 1024L / 1024L) / 10.0;
    }

    @Override
    public void gatherTableStoreValidPercent(Long cid) {
        String clusterName=moDbActualMapper.selectByPrimaryKey(cid).getName();
        DB_CmConfig dbCmConfig=objCached.getCfg().get(cid);
        Map<String,String> allTableName = getAllTableName(cid);
        // Each table gets its own connection and query. If getConCloud returns null, the whole
        // scan stops, not just the current table.
        for(Map.Entry<String,String> entry:allTableName.entrySet()){
            Connection conn = null;
            PreparedStatement preparedStatement = null;
            ResultSet rs = null;
            String sql = "select store_sta,count(*) from sys_all_stores where gsto_no in(select gstore.gsto_no from sys_tables tables inner join sys_gstores gstore on \n" +
                    "tables.db_id = gstore.db_id and tables.table_id=gstore.obj_id where tables.table_name=?)group by store_sta";
            Integer validStore=0;
            Integer notvalidStore=0;
            try {
                conn = this.getConCloud(cid);
                if(conn==null)return;
                preparedStatement = conn.prepareStatement(sql);
                preparedStatement.setString(1, entry.getValue());
                rs= preparedStatement.executeQuery();
                while (rs.next()){
                    // store_sta values 1 and 2 count as valid stores, and every other status
                    // counts as not valid.
                    if(rs.getInt(1)==1||rs.getInt(1)==2){
                        validStore=validStore+rs.getInt(2);
                        continue;
                    }
                    notvalidStore=notvalidStore+rs.getInt(2);
                }
                // This skips tables with no valid stores, which includes tables with no rows, so
                // the division below never has a zero denominator; the finally block still closes
                // resources.
                if(validStore==0)continue;
                // The ratio is rounded half-up to two decimals, for example 3 valid and 1 invalid
                // gives 0.75, or 75 once multiplied by 100.
                double f1= BigDecimal.valueOf((float) validStore /(validStore+notvalidStore)).
                        setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                String warnkeyTemplate="集群{},库{},表{},有效存储率低于{}";
                // The threshold is part of the key, so after the configured percentage changes,
                // new warnings no longer match the old records.
                String warnkey= StrUtil.format(warnkeyTemplate,clusterName,entry.getKey(),entry.getValue(),dbCmConfig.getTableStorePrecent());
                BeanWarning beanWarning=findWarning(warnkey);
                // With a threshold of 80, a rate of 75 raises or extends a warning and a rate of
                // 85 resolves it. A rate exactly equal to the threshold matches neither branch and
                // changes nothing, and when the switch is off neither branch runs.
                if("on".equals(dbCmConfig.getTableStorePrecentOn())&&(f1*100<dbCmConfig.getTableStorePrecent())){
                    if(beanWarning==null){
                        BeanWarning beanWarn=new BeanWarning();
                        beanWarn.setIp("");
                        beanWarn.setKey(warnkey);
                        beanWarn.setWarningNum(1);
                        beanWarn.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setResolved("N");
                        beanWarn.setType("表存储有效率异常");
                        beanWarn.setCid(cid);
                        beanWarn.setDetail("集群"+clusterName+",库"+entry.getKey()+"表"+entry.getValue()+"存储有效率低于"+dbCmConfig.getTableStorePrecent()+"，请进行表整理");
                        storeNewWarning(beanWarn, cid);
                        if("on".equals(dbCmConfig.getTypeTableStore())){
                            objCached.warningMap.put(warnkey,beanWarn);
                        }
                        continue;
                    }else if("N".equals(beanWarning.getResolved())){
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setWarningNum(beanWarning.getWarningNum()+1);
                        updateExistWarning(beanWarning, cid);
                        if("on".equals(dbCmConfig.getTypeTableStore())){
                            objCached.warningMap.put(warnkey,beanWarning);
                        }
                        continue;
                    }else{
                        // A warning previously resolved with "Y" is reopened with its count reset
                        // to 1.
                        beanWarning.setResolved("N");
                        beanWarning.setWarningNum(1);
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(beanWarning, cid);
                        if("on".equals(dbCmConfig.getTypeTableStore())){
                            objCached.warningMap.put(warnkey,beanWarning);
                        }
                    }
                }else if("on".equals(dbCmConfig.getTableStorePrecentOn())&&(f1*100>dbCmConfig.getTableStorePrecent())
                ){
                    // A rate above the threshold only changes something when an open ("N") warning
                    // exists.
                    if(beanWarning==null||(!"N".equals(beanWarning.getResolved()))){
                        continue;
                    }
                    beanWarning.setResolved("Y");
                    updateExistWarning(beanWarning, cid);
                    // The warning is removed from the cache by its stored key, whatever the
                    // table-store switch is set to.
                    objCached.warningMap.remove(beanWarning.getKey());
                }
            } catch (Exception e) {
                log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
            }finally {
                try{
                    if(rs!=null)rs.close();
                    if(preparedStatement!=null)preparedStatement.close();
                    if(conn!=null)conn.close();
                }catch (Exception e){
                    log.error("{}",e.getMessage());
                }
            }
        }
    }

    @Override
    public Map<String, String> getAllTableName(Long cid) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select db.db_name,tables.table_name from sys_tables tables inner join sys_databases db on tables.db_id=db.db_id";
        Map<String,String> tableNameMap=new HashMap<>();
        try {
            con = this.getConCloud(cid);
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()){
                // The map is keyed by database name, so when a database has several tables, each
                // later row replaces the earlier one and only the last table returned is kept for
                // that database.
                tableNameMap.put(rs.getString(1),rs.getString(2));
            }
        } catch (Exception e) {
            log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
        }finally {
            try {
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(con!=null)con.close();
            }catch (Exception e){
                log.error("{}",e.getMessage());
            }
        }
        // On a query failure the map holds only the rows read before the error, possibly none at
        // all.
        return tableNameMap;
    }


    /**
     * Logs both the trace of warnings resolved for vanished objects and any exception that ends a
     * pass early.
     */




    /**
     * Used here only to read the cluster's name, which is embedded in every warning detail string
     * built below.
     */

    /**
     * Supplies the per-cluster DB_CmConfig through getCfg() and owns the shared warningMap that
     * open warnings are mirrored into and removed from.
     */


    /**
     * Runs one full check for cluster cid: query the catalog, diff the result against the previous
     * snapshot, resolve warnings for vanished invalid objects, store the new snapshot, then raise,
     * bump or resolve warnings for every current row. It returns nothing. Results are only visible
     * through the warning store, the EI sends, objCached.warningMap and allClusterCacheMap.
     */
    private void getObjectNotValid(Long cid) {
        // Declared before the try so the finally block can close whatever connection getConCloud
        // handed out, even when a query or the diff throws.
        Connection con = null;
        // Runs before the try, so any exception from this lookup goes straight to the caller
        // rather than being logged by the catch below. No connection has been opened at that
        // point, so nothing is left to close.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        // Read once and used for the on/off switches. Every switch check below dereferences
        // config, so an entry for cid must exist in getCfg() by the time a warning is raised or
        // bumped.
        DB_CmConfig config = objCached.getCfg().get(cid);
        // These ten lists stay null until their query runs. A failure in any query jumps to the
        // catch before the diff, so the later steps only ever see lists that were all assigned.
        List<DB_Valid_Index> validIndexList = null;
        List<DB_Valid_View> validViewList = null;
        List<DB_Valid_Proc> validProcList = null;
        List<DB_Valid_Pack> validPackList = null;
        List<DB_Valid_Type> validTypeList = null;
        List<DB_Valid_Trig> validTrigList = null;
        List<DB_Valid_Table> validTableList = null;
        List<DB_Valid_Cons> validConsList = null;
        List<TransBean> transBeanList = null;
        List<DB_Valid_Seq> validSeqList = null;

        // Index query: joins each index to its database and to the table it belongs to. The where
        // clause keeps only table rows from the same database as the index. Its ids (db_id,
        // table_id, index_id) are what the colon-joined eiKIndex is built from.
        String sqlIndex = "select indexes.index_id as `index_id`,indexes.index_name as `index_name`,indexes.valid as `valid`,bases.db_id as `db_id`,bases.db_name as `db_name`,tables.table_id as `table_id`,\n" +
                "tables.table_name as `table_name`\n" +
                " from sys_indexes indexes inner join sys_databases bases on indexes.db_id=bases.db_id\n" +
                "  inner join sys_tables tables on indexes.table_id=tables.table_id where tables.db_id=bases.db_id;";

        // View query: joins each view to its database, owning user and schema. The where clause
        // requires the user and schema to belong to that database and the schema to belong to that
        // user. Unlike most other queries it also returns db, user and schema ids, which feed the
        // view eiKIndex.
        String sqlView = "select views.view_id as `view_id`,views.view_name as `view_name`,views.valid as `valid`,bases.db_id as `db_id`,bases.db_name as `db_name`,\n" +
                "                users.user_id as `user_id`,users.user_name as `user_name`, schemas.schema_id as `schema_id`,schemas.schema_name as `schema_name` from\n" +
                "                sys_views views inner join sys_databases bases on views.db_id=bases.db_id\n" +
                "                inner join sys_users users on views.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on views.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        // Procedure query. It has the same join shape as the view query but returns names only, so
        // procedure warnings carry no eiKIndex and no EI send. The package, type, trigger and
        // table queries below follow this same pattern.
        String sqlProc = "select procedures.proc_id as `proc_id`,procedures.proc_name as `proc_name`,procedures.valid as `valid`,bases.db_name as `db_name`,\n" +
                "                users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "                sys_procedures procedures inner join sys_databases bases on procedures.db_id=bases.db_id\n" +
                "                inner join sys_users users on procedures.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on procedures.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlPack = "select packages.pack_id as `pack_id`,packages.pack_name as `pack_name`,packages.valid as `valid`,bases.db_name as `db_name`,\n" +
                "                users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "                sys_packages packages inner join sys_databases bases on packages.db_id=bases.db_id\n" +
                "                inner join sys_users users on packages.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on packages.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlType = "select types.type_id as `type_id`,types.type_name as `type_name`,types.valid as `valid`,bases.db_name as `db_name`,\n" +
                "                users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "                sys_types types inner join sys_databases bases on types.db_id=bases.db_id\n" +
                "                inner join sys_users users on types.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on types.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlTrig = "select trig.trig_id as `trig_id`,trig.trig_name as `trig_name`,trig.valid as `valid`,bases.db_name as `db_name`,\n" +
                "users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "sys_triggers trig inner join sys_databases bases on trig.db_id=bases.db_id\n" +
                "inner join sys_users users on trig.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on trig.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlTable = "select tables.table_id as `table_id`,tables.table_name as `table_name`,tables.valid as `valid`,bases.db_name as `db_name`,\n" +
                "users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "sys_tables tables inner join sys_databases bases on tables.db_id=bases.db_id\n" +
                "inner join sys_users users on tables.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on tables.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        // Constraint query: subquery a is the table query with table_id kept, and each constraint
        // is joined to it on table_id. Each row therefore carries the constraint name and valid
        // flag plus its table's database, user and schema names. The constraint columns are left
        // unaliased here.
        String sqlCons = "select cons.cons_name,cons.valid,a.* from sys_constraints cons inner join (select tables.table_id as `table_id`,tables.table_name as `table_name`,bases.db_name as `db_name`,\n" +
                "users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "sys_tables tables inner join sys_databases bases on tables.db_id=bases.db_id\n" +
                "inner join sys_users users on tables.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on tables.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id) a on cons.table_id = a.table_id;";

        // Transaction query: returns every row of sys_all_trans whose r_transid does not appear as
        // curr_tid in any session. There is no valid column, so every returned row is treated as a
        // problem further down.
        String sqlTrans = "select nodeid,tranid,start_t,r_node,r_transid from sys_all_trans t where r_transid not in (select curr_tid from sys_all_sessions);";

        // nvl maps a null valid to true, so a sequence with no flag set counts as valid and can
        // only resolve an existing warning, never raise one.
        String sqlSeq = "select seq.seq_id,seq.seq_name,nvl(seq.valid,true)as valid,bases.db_name,\n" +
                "users.user_name,schemas.schema_name from \n" +
                "sys_sequences seq inner join sys_databases bases on seq.db_id=bases.db_id\n" +
                "inner join sys_users users on seq.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on seq.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";
        // Everything from opening the connection to the last warning loop sits in this try. Any
        // exception is logged once by the catch, the steps after it are skipped, and finally still
        // closes the connection.
        try {
            // A null connection ends the pass quietly: no caches are touched and no warnings
            // change. The finally block then sees con == null and skips close.
            con = this.getConCloud(cid);
            // No log line is written for this case, so a cluster that cannot be reached simply
            // produces no new warnings and no resolutions on this pass.
            if (con == null) {
                return;
            }
            // Each query gets its own Statement and ResultSet, closed by try-with-resources before
            // the next query starts, all on the one connection. DbPoolManager.getList converts the
            // rows into a list of the given bean class, and the order of the ten queries has no
            // effect on the result.
            try (Statement stmtIndex = con.createStatement();
                 ResultSet rsIndex = stmtIndex.executeQuery(sqlIndex)) {
                // An empty result gives a list that the loops below simply skip, which still
                // replaces the cached snapshot for this type.
                validIndexList = DbPoolManager.getList(DB_Valid_Index.class, rsIndex);
            }
            try (Statement stmtView = con.createStatement();
                 ResultSet rsView = stmtView.executeQuery(sqlView)) {
                validViewList = DbPoolManager.getList(DB_Valid_View.class, rsView);
            }
            try (Statement stmtProc = con.createStatement();
                 ResultSet rsProc = stmtProc.executeQuery(sqlProc)) {
                validProcList = DbPoolManager.getList(DB_Valid_Proc.class, rsProc);
            }
            try (Statement stmtPack = con.createStatement();
                 ResultSet rsPack = stmtPack.executeQuery(sqlPack)) {
                validPackList = DbPoolManager.getList(DB_Valid_Pack.class, rsPack);
            }
            try (Statement stmtType = con.createStatement();
                 ResultSet rsType = stmtType.executeQuery(sqlType)) {
                validTypeList = DbPoolManager.getList(DB_Valid_Type.class, rsType);
            }
            try (Statement stmtTrig = con.createStatement();
                 ResultSet rsTrig = stmtTrig.executeQuery(sqlTrig)) {
                validTrigList = DbPoolManager.getList(DB_Valid_Trig.class, rsTrig);
            }
            try (Statement stmtTable = con.createStatement();
                 ResultSet rsTable = stmtTable.executeQuery(sqlTable)) {
                validTableList = DbPoolManager.getList(DB_Valid_Table.class, rsTable);
            }
            try (Statement stmtCons = con.createStatement();
                 ResultSet rsCons = stmtCons.executeQuery(sqlCons)) {
                validConsList = DbPoolManager.getList(DB_Valid_Cons.class, rsCons);
            }
            try (Statement stmtTrans = con.createStatement();
                 ResultSet rsTrans = stmtTrans.executeQuery(sqlTrans)) {
                // Transaction rows are queried and cached like the object lists, but their
                // warnings use a different key suffix and a different config switch.
                transBeanList = DbPoolManager.getList(TransBean.class, rsTrans);
            }
            try (Statement stmtSeq = con.createStatement();
                 ResultSet rsSeq = stmtSeq.executeQuery(sqlSeq)) {
                validSeqList = DbPoolManager.getList(DB_Valid_Seq.class, rsSeq);
            }
            // Only the first pass for a cid creates its cache list. On that pass every
            // getIfPresent below returns null, so the vanished-object phase does nothing and only
            // the current rows are evaluated.
            if (allClusterCacheMap.get(cid) == null) {
                List<Cache> newClusterCacheList = new ArrayList<>();
                //                一级缓存,对应一个集群的union
                Cache<String, List<DB_Valid_Index>> indexCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_View>> viewCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Proc>> procCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Pack>> packCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Type>> typeCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Trig>> trigCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Table>> tableCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Cons>> consCache = CacheBuilder.newBuilder().build();
                Cache<String, List<TransBean>> transCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Seq>> seqCache = CacheBuilder.newBuilder().build();
                // List position is the type: 0 index, 1 view, 2 proc, 3 pack, 4 type, 5 trig, 6
                // table, 7 cons, 8 trans, 9 seq. The reads, invalidations and puts below all
                // hard-code these indices, so reordering the adds breaks every one of them.
                newClusterCacheList.add(indexCache);
                newClusterCacheList.add(viewCache);
                newClusterCacheList.add(procCache);
                newClusterCacheList.add(packCache);
                newClusterCacheList.add(typeCache);
                newClusterCacheList.add(trigCache);
                newClusterCacheList.add(tableCache);
                newClusterCacheList.add(consCache);
                newClusterCacheList.add(transCache);
                newClusterCacheList.add(seqCache);
                // Stored only when absent, so later passes reuse the same ten caches and read the
                // snapshot the previous pass put.
                allClusterCacheMap.put(cid, newClusterCacheList);
            }
            // The raw Cache type makes these casts unchecked. Each index and key string must match
            // the put at the bottom, or the read returns null and the vanished-object phase
            // silently does nothing for that type. The returned list is the one held in the cache,
            // not a copy.
            List<DB_Valid_Index> oldIndexList = (List<DB_Valid_Index>) allClusterCacheMap.get(cid).get(0).getIfPresent("index");
            List<DB_Valid_View> oldViewList = (List<DB_Valid_View>) allClusterCacheMap.get(cid).get(1).getIfPresent("view");
            List<DB_Valid_Proc> oldProcList = (List<DB_Valid_Proc>) allClusterCacheMap.get(cid).get(2).getIfPresent("proc");
            List<DB_Valid_Pack> oldPackList = (List<DB_Valid_Pack>) allClusterCacheMap.get(cid).get(3).getIfPresent("pack");
            List<DB_Valid_Type> oldTypeList = (List<DB_Valid_Type>) allClusterCacheMap.get(cid).get(4).getIfPresent("type");
            List<DB_Valid_Trig> oldTrigList = (List<DB_Valid_Trig>) allClusterCacheMap.get(cid).get(5).getIfPresent("trig");
            List<DB_Valid_Table> oldTableList = (List<DB_Valid_Table>) allClusterCacheMap.get(cid).get(6).getIfPresent("table");
            List<DB_Valid_Cons> oldConsList = (List<DB_Valid_Cons>) allClusterCacheMap.get(cid).get(7).getIfPresent("cons");
            List<TransBean> oldtransBeanList = (List<TransBean>) allClusterCacheMap.get(cid).get(8).getIfPresent("trans");
            List<DB_Valid_Seq> oldSeqList = (List<DB_Valid_Seq>) allClusterCacheMap.get(cid).get(9).getIfPresent("seq");

            // Removes every current row from the previous list using equals, leaving only previous
            // rows with no equal in the current snapshot. Example: previous [A, B, C], current [B,
            // C, D] leaves [A]. contains then remove drops one matching occurrence per current
            // row, and it edits the cached list in place, which is replaced further down anyway.
            if (oldIndexList != null) {
                for (DB_Valid_Index valid_index : validIndexList) {
                    if (oldIndexList.contains(valid_index)) {
                        oldIndexList.remove(valid_index);
                    }
                }
            }
            if (oldViewList != null) {
                for (DB_Valid_View valid_view : validViewList) {
                    if (oldViewList.contains(valid_view)) {
                        oldViewList.remove(valid_view);
                    }
                }
            }
            if (oldProcList != null) {
                for (DB_Valid_Proc valid_proc : validProcList) {
                    if (oldProcList.contains(valid_proc)) {
                        oldProcList.remove(valid_proc);
                    }
                }
            }
            if (oldPackList != null) {
                for (DB_Valid_Pack valid_pack : validPackList) {
                    if (oldPackList.contains(valid_pack)) {
                        oldPackList.remove(valid_pack);
                    }
                }
            }
            if (oldTypeList != null) {
                for (DB_Valid_Type valid_type : validTypeList) {
                    if (oldTypeList.contains(valid_type)) {
                        oldTypeList.remove(valid_type);
                    }
                }
            }
            if (oldTrigList != null) {
                for (DB_Valid_Trig valid_trig : validTrigList) {
                    if (oldTrigList.contains(valid_trig)) {
                        oldTrigList.remove(valid_trig);
                    }
                }
            }
            if (oldTableList != null) {
                for (DB_Valid_Table valid_table : validTableList) {
                    if (oldTableList.contains(valid_table)) {
                        oldTableList.remove(valid_table);
                    }
                }
            }
            if (oldConsList != null) {
                for (DB_Valid_Cons valid_cons : validConsList) {
                    if (oldConsList.contains(valid_cons)) {
                        oldConsList.remove(valid_cons);
                    }
                }
            }

            // The transaction list is trimmed the same way, leaving the previous pass's rows that
            // no longer appear among the current rows.
            if (oldtransBeanList != null) {
                for (TransBean trans_bean : transBeanList) {
                    if (oldtransBeanList.contains(trans_bean)) {
                        oldtransBeanList.remove(trans_bean);
                    }
                }
            }

            if (oldSeqList != null) {
                for (DB_Valid_Seq valid_seq : validSeqList) {
                    if (oldSeqList.contains(valid_seq)) {
                        oldSeqList.remove(valid_seq);
                    }
                }
            }

            // Same lookup as config above. This copy is what the sendIndexEI and sendViewEI calls
            // receive.
            DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
            // Resolves warnings for invalid objects that disappeared: a leftover previous row
            // whose last known flag was F and that still has a warning is marked resolved,
            // updated, dropped from warningMap and, for indexes, announced with sendIndexEI(false,
            // ...). Leftover rows last seen as T are skipped, since an object that was valid on
            // the previous pass is not treated as having an open warning here.
            if (oldIndexList != null) {
                for (DB_Valid_Index valid_index : oldIndexList) {
                    // The key concatenates cid, names, id and the object-invalid suffix with no
                    // separators. Example: cid 7, db SYSTEM, table T1, index id 12, name IDX_A
                    // gives "7SYSTEMT112IDX_A" plus the suffix. It must be built identically in
                    // the current-row loop so findWarning returns the same warning.
                    String warnkey = cid + valid_index.getDb_name() + valid_index.getTable_name() + valid_index.getIndex_id() + valid_index.getIndex_name() + "对象失效";
                    // Colon-joined ids passed to the EI send. Example: cid 7, db id 1, table id 5,
                    // index id 12 gives "7:1:5:12".
                    String eiKIndex = cid + ":" + valid_index.getDb_id() + ":" + valid_index.getTable_id() + ":" + valid_index.getIndex_id();
                    BeanWarning beanWarn = findWarning(warnkey);
                    // The index branch tests the flag and the warning together and logs nothing on
                    // a miss. The view and other branches nest the test so they can log whether a
                    // warning was found.
                    if ("F".equalsIgnoreCase(valid_index.getValid()) && beanWarn != null) {
                        beanWarn.setResolved("Y");
                        updateExistWarning(beanWarn, cid);
                        objCached.warningMap.remove(warnkey);
                        sendIndexEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                    }
                }
            }
            if (oldViewList != null) {
                for (DB_Valid_View valid_view : oldViewList) {
                    String warnkey = cid + valid_view.getDb_name() + valid_view.getUser_name() + valid_view.getSchema_name() + valid_view.getView_id() + valid_view.getView_name() + "对象失效";
                    String eiKIndex = cid + ":" + valid_view.getDb_id() + ":" + valid_view.getUser_id() + ":" + valid_view.getSchema_id() + ":" + valid_view.getView_id() + ":" + valid_view.getView_id();
                    BeanWarning beanWarn = findWarning(warnkey);
                    // Same resolution as for indexes, with sendViewEI(false, ...) and a log line
                    // in both outcomes.
                    if ("F".equalsIgnoreCase(valid_view.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效视图删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                            sendViewEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                        } else
                            log.warn("没有进入删除失效视图删除记录并移除缓存方法");
                    }
                }
            }
            // Procedures resolve the same way but send no EI. Packages, types, triggers, tables,
            // constraints and sequences below repeat this block with their own key fields.
            if (oldProcList != null) {
                for (DB_Valid_Proc valid_proc : oldProcList) {
                    String warnkey = cid + valid_proc.getDb_name() + valid_proc.getUser_name() + valid_proc.getSchema_name() + valid_proc.getProc_id() + valid_proc.getProc_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_proc.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效过程函数删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效过程函数删除记录并移除缓存方法");
                    }
                }
            }
            if (oldPackList != null) {
                for (DB_Valid_Pack valid_pack : oldPackList) {
                    String warnkey = cid + valid_pack.getDb_name() + valid_pack.getUser_name() + valid_pack.getSchema_name() + valid_pack.getPack_id() + valid_pack.getPack_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_pack.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效包删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效包删除记录并移除缓存方法");
                    }
                }
            }
            if (oldTypeList != null) {
                for (DB_Valid_Type valid_type : oldTypeList) {
                    String warnkey = cid + valid_type.getDb_name() + valid_type.getUser_name() + valid_type.getSchema_name() + valid_type.getType_id() + valid_type.getType_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_type.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效用户自定义类型删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效用户自定义类型删除记录并移除缓存方法");
                    }
                }
            }
            if (oldTrigList != null) {
                for (DB_Valid_Trig valid_trig : oldTrigList) {
                    String warnkey = cid + valid_trig.getDb_name() + valid_trig.getUser_name() + valid_trig.getSchema_name() + valid_trig.getTrig_id() + valid_trig.getTrig_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_trig.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效过程函数删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效过程函数删除记录并移除缓存方法");
                    }
                }
            }
            if (oldTableList != null) {
                for (DB_Valid_Table valid_table : oldTableList) {
                    String warnkey = cid + valid_table.getDb_name() + valid_table.getUser_name() + valid_table.getSchema_name() + valid_table.getTable_id() + valid_table.getTable_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_table.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效包删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效包删除记录并移除缓存方法");
                    }
                }
            }
            if (oldConsList != null) {
                for (DB_Valid_Cons valid_cons : oldConsList) {
                    // The constraint key includes table id, table name and constraint name, so
                    // same-named constraints on different tables get separate warnings. The loop
                    // below builds it the same way.
                    String warnkey = cid + valid_cons.getDb_name() + valid_cons.getUser_name() + valid_cons.getSchema_name() + valid_cons.getTable_id() + valid_cons.getTable_name() + valid_cons.getCons_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_cons.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效用户自定义类型删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效用户自定义类型删除记录并移除缓存方法");
                    }
                }
            }
            // Sequences are the last type resolved here. Vanished transaction rows have no
            // resolution block, so their warnings are only updated by the transaction loop.
            if (oldSeqList != null) {
                for (DB_Valid_Seq valid_seq : oldSeqList) {
                    String warnkey = cid + valid_seq.getDb_name() + valid_seq.getUser_name() + valid_seq.getSchema_name() + valid_seq.getSeq_id() + valid_seq.getSeq_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_seq.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效用户自定义类型删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效用户自定义类型删除记录并移除缓存方法");
                    }
                }
            }

            //        清空该集群的旧缓存
            if (allClusterCacheMap.get(cid).get(0).size() > 0)
                allClusterCacheMap.get(cid).get(0).invalidateAll();
            // Clearing each cache before the puts leaves exactly one entry, the fresh list, in
            // every cache. The size() guard only skips the call when the cache is empty, as on the
            // first pass.
            if (allClusterCacheMap.get(cid).get(1).size() > 0)
                allClusterCacheMap.get(cid).get(1).invalidateAll();
            if (allClusterCacheMap.get(cid).get(2).size() > 0)
                allClusterCacheMap.get(cid).get(2).invalidateAll();
            if (allClusterCacheMap.get(cid).get(3).size() > 0)
                allClusterCacheMap.get(cid).get(3).invalidateAll();
            if (allClusterCacheMap.get(cid).get(4).size() > 0)
                allClusterCacheMap.get(cid).get(4).invalidateAll();
            if (allClusterCacheMap.get(cid).get(5).size() > 0)
                allClusterCacheMap.get(cid).get(5).invalidateAll();
            if (allClusterCacheMap.get(cid).get(6).size() > 0)
                allClusterCacheMap.get(cid).get(6).invalidateAll();
            if (allClusterCacheMap.get(cid).get(7).size() > 0)
                allClusterCacheMap.get(cid).get(7).invalidateAll();
            if (allClusterCacheMap.get(cid).get(8).size() > 0)
                allClusterCacheMap.get(cid).get(8).invalidateAll();
            if (allClusterCacheMap.get(cid).get(9).size() > 0)
                allClusterCacheMap.get(cid).get(9).invalidateAll();

            //                向一级缓存中put对应的数值
            allClusterCacheMap.get(cid).get(0).put("index", validIndexList);
            // From here the caches hold this pass's lists, which the next pass diffs against.
            // These are the same list objects the loops below iterate, so an exception in those
            // loops still leaves the new snapshot cached.
            allClusterCacheMap.get(cid).get(1).put("view", validViewList);
            allClusterCacheMap.get(cid).get(2).put("proc", validProcList);
            allClusterCacheMap.get(cid).get(3).put("pack", validPackList);
            allClusterCacheMap.get(cid).get(4).put("type", validTypeList);
            allClusterCacheMap.get(cid).get(5).put("trig", validTrigList);
            allClusterCacheMap.get(cid).get(6).put("table", validTableList);
            allClusterCacheMap.get(cid).get(7).put("cons", validConsList);
            allClusterCacheMap.get(cid).get(8).put("trans", transBeanList);
            allClusterCacheMap.get(cid).get(9).put("seq", validSeqList);

            // Each current index row has three outcomes. F with no warning stores a new warning,
            // sends sendIndexEI(true, ...) and mirrors it when the switch is on. F with a warning
            // bumps its count and last-update time. T with a warning resolves it. Any other flag
            // value, or T with no warning, changes nothing.
            for (DB_Valid_Index valid_index : validIndexList) {
                String warnkey = cid + valid_index.getDb_name() + valid_index.getTable_name() + valid_index.getIndex_id() + valid_index.getIndex_name() + "对象失效";
                String eiKIndex = cid + ":" + valid_index.getDb_id() + ":" + valid_index.getTable_id() + ":" + valid_index.getIndex_id();
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_index.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        // Both times are stored as formatted text in the yyyy-MM-dd HH:mm:ss
                        // pattern rather than as date objects.
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        // New warnings start unresolved. Only the T branch below, or the
                        // vanished-object phase above, sets the resolved mark.
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_index.getDb_name() + ",表" + valid_index.getTable_name() + ",索引" + valid_index.getIndex_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        // The EI send happens on every new index warning whatever the switch says.
                        // The switch only controls the warningMap mirror below.
                        sendIndexEI(true, cname, dbCmConfig, beanWarning, eiKIndex);
                        // The switch must equal "on" exactly, compared case-sensitively with
                        // equals, unlike the flag checks, which ignore case.
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        // The count grows by one on every pass in which the object is still
                        // invalid and already has a warning. Example: a warningNum of 3 becomes 4
                        // and lastUpdateTime is set to now. The warning is mirrored again so
                        // warningMap holds the updated object.
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_index.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    sendIndexEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                    objCached.warningMap.remove(warnkey);
                }
            }

            // Views follow the same three-way logic as indexes, with sendViewEI in place of
            // sendIndexEI and a detail text that names user and schema.
            for (DB_Valid_View valid_view : validViewList) {
                String warnkey = cid + valid_view.getDb_name() + valid_view.getUser_name() + valid_view.getSchema_name() + valid_view.getView_id() + valid_view.getView_name() + "对象失效";
                String eiKIndex = cid + ":" + valid_view.getDb_id() + ":" + valid_view.getUser_id() + ":" + valid_view.getSchema_id() + ":" + valid_view.getView_id() + ":" + valid_view.getView_id();
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_view.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_view.getDb_name() + ",用户" + valid_view.getUser_name() + ",模式" + valid_view.getSchema_name() + ",视图名" + valid_view.getView_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        sendViewEI(true, cname, dbCmConfig, beanWarning, eiKIndex);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_view.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    sendViewEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                    objCached.warningMap.remove(warnkey);
                }
            }

            // Procedures use the same three-way logic without any EI send. Packages, types,
            // triggers, tables and constraints below repeat it with their own key and detail
            // fields.
            for (DB_Valid_Proc valid_proc : validProcList) {
                String warnkey = cid + valid_proc.getDb_name() + valid_proc.getUser_name() + valid_proc.getSchema_name() + valid_proc.getProc_id() + valid_proc.getProc_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_proc.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_proc.getDb_name() + ",用户" + valid_proc.getUser_name() + ",模式" + valid_proc.getSchema_name() + ",过程名" + valid_proc.getProc_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_proc.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            for (DB_Valid_Pack valid_pack : validPackList) {
                String warnkey = cid + valid_pack.getDb_name() + valid_pack.getUser_name() + valid_pack.getSchema_name() + valid_pack.getPack_id() + valid_pack.getPack_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_pack.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_pack.getDb_name() + ",用户" + valid_pack.getUser_name() + ",模式" + valid_pack.getSchema_name() + ",包名" + valid_pack.getPack_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_pack.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            for (DB_Valid_Type valid_type : validTypeList) {
                String warnkey = cid + valid_type.getDb_name() + valid_type.getUser_name() + valid_type.getSchema_name() + valid_type.getType_id() + valid_type.getType_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_type.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_type.getDb_name() + ",用户" + valid_type.getUser_name() + ",模式" + valid_type.getSchema_name() + ",类型名" + valid_type.getType_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_type.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            for (DB_Valid_Trig valid_trig : validTrigList) {
                String warnkey = cid + valid_trig.getDb_name() + valid_trig.getUser_name() + valid_trig.getSchema_name() + valid_trig.getTrig_id() + valid_trig.getTrig_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_trig.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_trig.getDb_name() + ",用户" + valid_trig.getUser_name() + ",模式" + valid_trig.getSchema_name() + ",触发器名" + valid_trig.getTrig_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_trig.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }


            // Table warnings key on db, user, schema, table id and name. A constraint warning
            // carries the same table fields plus the constraint name, so the two never share a
            // key.
            for (DB_Valid_Table valid_table : validTableList) {
                String warnkey = cid + valid_table.getDb_name() + valid_table.getUser_name() + valid_table.getSchema_name() + valid_table.getTable_id() + valid_table.getTable_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_table.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_table.getDb_name() + ",用户" + valid_table.getUser_name() + ",模式" + valid_table.getSchema_name() + ",表名" + valid_table.getTable_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_table.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            // Constraints are evaluated per constraint row, so an invalid constraint raises its
            // own warning even when its table's flag is T.
            for (DB_Valid_Cons valid_cons : validConsList) {
                String warnkey = cid + valid_cons.getDb_name() + valid_cons.getUser_name() + valid_cons.getSchema_name() + valid_cons.getTable_id() + valid_cons.getTable_name() + valid_cons.getCons_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_cons.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_cons.getDb_name() + ",用户" + valid_cons.getUser_name() + ",模式" + valid_cons.getSchema_name() + ",表名" + valid_cons.getTable_name() + ",约束名" + valid_cons.getCons_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_cons.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }
            // Every transaction row is already a problem, so there is no flag test and no resolve
            // branch. A row either creates a warning or bumps the existing one. Its key combines
            // node id, transaction id, start time and root node with the orphan-transaction
            // suffix.
            for (TransBean trans_bean : transBeanList) {
                String warnkey = cid + trans_bean.getNodeid() + trans_bean.getTranid() + trans_bean.getStart_t() + trans_bean.getR_node() + "无根事务异常";
                BeanWarning beanWarn = findWarning(warnkey);
                if (beanWarn == null) {
                    BeanWarning beanWarning = new BeanWarning();
                    beanWarning.setKey(warnkey);
                    beanWarning.setIp("");
                    beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    beanWarning.setResolved("N");
                    beanWarning.setType("无根事务异常");
                    beanWarning.setCid(cid);
                    beanWarning.setDetail("集群" + cname + ",节点ID" + trans_bean.getNodeid() + ",事务号" + trans_bean.getTranid() + ",事务开始时间" + trans_bean.getStart_t() + ",根事务节点ID" + trans_bean.getR_node() + "异常"); //告警详情
                    storeNewWarning(beanWarning, cid);
                    // Transaction warnings are mirrored under the typeRootLose switch rather than
                    // typeObjectInvalid. The warning is stored whatever the switch says.
                    if ("on".equals(config.getTypeRootLose())) {
                        objCached.warningMap.put(cid + trans_bean.getNodeid() + trans_bean.getTranid() + trans_bean.getStart_t() + trans_bean.getR_node() + "无根事务", beanWarning);
                    }
                } else {
                    beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                    updateExistWarning(beanWarn, cid);
                    if ("on".equals(config.getTypeRootLose())) {
                        objCached.warningMap.put(cid + trans_bean.getNodeid() + trans_bean.getTranid() + trans_bean.getStart_t() + trans_bean.getR_node() + "无根事务", beanWarn);
                    }
                }

            }
            // Sequences use the same three-way logic. Since the query maps a null valid to true, a
            // sequence can only reach the F branch when its flag is explicitly false.
            for (DB_Valid_Seq valid_seq : validSeqList) {
                String warnkey = cid + valid_seq.getDb_name() + valid_seq.getUser_name() + valid_seq.getSchema_name() + valid_seq.getSeq_id() + valid_seq.getSeq_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_seq.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_seq.getDb_name() + ",用户" + valid_seq.getUser_name() + ",模式" + valid_seq.getSchema_name() + ",序列值名" + valid_seq.getSeq_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_seq.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }
        } catch (Exception e) {
            // Logs the message and the full stack array in one entry. If the failure happens
            // during the queries, the caches keep the previous pass's lists. If it happens after
            // the puts, the new snapshot stays cached and the remaining loops are skipped until
            // the next pass.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Runs on every path, including the early return for a null connection.
            try {
                // A failure while closing is only logged and never reaches the caller.
                if (con != null) con.close();
            } catch (Exception e) {
                log.error("{}",e.getMessage());
            }
        }
    }







    /**
     * Only used here to read a cluster's display name from its id.
     */



    /**
     * Supplies the per-cluster DB_CmConfig through getCfg() and exposes warningMap, the in-memory
     * set of open warnings keyed by the same warn key that is stored in the database.
     */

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
        con = getConCloud(clusterId);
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
        con = getConCloud(clusterId);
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






    /**
     * Uses only the node's cluster id, so it returns the resend and discard counters for every
     * node in that cluster. If there is no connection or the query throws, the result is an empty
     * list. The finally block closes the result set, statement and connection in the reverse order
     * they were opened.
     */
    private List<DB_Monitor> getOneNodeLossPackageAndResend(DB_CmNodeBase nodeBase) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        String sql = "select * from sys_monitors where targ_name='RESEND_MSG_NUM' or targ_name='DISCARD_MSG_NUM'";
        List<DB_Monitor> monitorList = new ArrayList<>();
        try {
            con = getConCloud(nodeBase.getFkClusterId());
            if (con == null) return monitorList;
            st = con.createStatement();
            rs = st.executeQuery(sql);
            monitorList = DbPoolManager.getList(DB_Monitor.class, rs);
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) rs.close();
                if (st != null) st.close();
                if (con != null) con.close();
            } catch (Exception d) {
                log.error("{}", d.getMessage());
            }
        }
        return monitorList;
    }

    /**
     * Sends nothing unless onEi is exactly "on" and the URI setting is not blank. The URI setting
     * is split on ';' and the same fields object is sent to each part, so "a;b" makes two sendInfo
     * calls. An event level of "1" comes from b being true and "0" from false. DATA_FROM is left
     * unset when it is configured as an empty string.
     */
    private void send19002EI(boolean b, DB_CmConfig dbCmConfig, BeanWarning bw) {
        if ("on".equals(dbCmConfig.getOnEi())) {
            QX_Fields fields = new QX_Fields();
            fields.setGROUP_ID("RS_DBS_A");
            if (!"".equals(dbCmConfig.getEiDataFrom())) fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
            fields.setEVENT_TYPE("RS_DBS_A-1-30-02");
            fields.setEVENT_TITLE("节点出现任务错误");
            fields.setKObject("虚谷数据库节点");
            fields.setKEvent(String.format("集群%s节点%s出现任务错误", dbCmConfig.getEiCluster(), bw.getIp()));
            fields.setKResult("节点出现任务错误");
            fields.setKIndex(bw.getKey());
            fields.setEVENT_CONTROL("请联系虚谷工程师");
            fields.setKComment("");
            fields.setEVENT_TRAG("节点出现任务错误");
            fields.setEVENT_EXT2(bw.getIp());
            if (b) fields.setEVENT_LEVEL("1");
            else fields.setEVENT_LEVEL("0");
            String uri = dbCmConfig.getEiUri();
            if (StringUtils.isNotBlank(uri)) {
                String[] eiUriStr = uri.split(";");
                Arrays.asList(eiUriStr).forEach(
                        eiUri -> httpUtil.sendInfo(eiUri, fields)
                );
            }
        }
    }

    /**
     * 集群会话数统计
     */
    private void saveClusterSession(Long cid) {
        // A failed count comes back as 0, so a zero-session report is still inserted when the
        // cluster cannot be queried.
        int sessionNum = getSessionCountFromCloud(cid);
        insertReport(cid, sessionNum);
    }

    /**
     * 从集群数据源查询会话总数
     */
    private int getSessionCountFromCloud(Long cid) {
        // Try-with-resources closes the result set, statement and connection even on an early
        // return. COUNT(*) yields one row, and 0 is used only if that row is missing.
        try (Connection conn = getConCloud(cid);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sys_all_sessions")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            log.error("集群会话数查询失败 CID: {}", cid, e);
            return 0;
        }
    }

    /**
     * 存储会话报告到数据库
     */
    private void insertReport(Long cid, int sessionNum) {
        try {
            // The timestamp is the local time of this server as text, such as a value shaped like
            // yyyy-MM-dd HH:mm:ss. Only DataAccessException is caught here, so any other runtime
            // failure reaches the caller.
            moDbCmMapper.insertSessionReport(
                    new ClusterSessionReport(
                            cid,
                            sessionNum,
                            LocalDateTime.now()
                                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    ));
        } catch (DataAccessException e) {
            log.error("会话报告存储失败 CID: {}，错误信息：{}", cid, e.getCause().getMessage(),e);
        }
    }

    /**
     * getRunInfo:(运行参数)
     */
    private List<RunInfo> getRunInfo(Long cid) {
        List<RunInfo> runInfo = new ArrayList<>();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        String sql = "select nodeid,req_n,BUFF_R_N,DISK_R_N,DISK_W_N,NET_R_BYTES,NET_W_BYTES,MAX_TRANS_ID from sys_all_run_info;";
        try {
            con = getConCloud(cid);
            if (con == null) return runInfo;
            st = con.createStatement();
            rs = st.executeQuery(sql);
            // Copies the columns named in the SELECT into RunInfo beans, one per node row.
            runInfo = DbPoolManager.getList(RunInfo.class, rs);
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) rs.close();
                if (st != null) st.close();
                if (con != null) con.close();
            } catch (Exception d) {
                log.error("{}", d.getMessage());
            }
        }
        // Runs after the resources are closed. Stamping the cluster id on an empty failure list
        // does nothing, so callers always get a list back.
        runInfo.forEach(x -> x.setCid(cid));
        return runInfo;
    }

    /**
     * getOneClusterException:(查询异常总数、未解决数与已解决数)
     */
    private List<Long> getOneClusterException(Long cid) {
        Long allExceptionNum = 0L;
        Long notSolved = 0L;
        Long solved = 0L;
        try {
            // Each row is expected to hold a RESOLVED flag and a count in EXPR1. Rows flagged "N"
            // count as unsolved and all other rows as solved. If two rows share a flag, the last
            // one wins.
            List<Map<String, Object>> mapList = moDbCmMapper.getOneClusterException(cid);
            for (Map<String, Object> result : mapList) {
                if (result.get("RESOLVED").equals("N")) {
                    notSolved = (Long) result.get("EXPR1");
                } else {
                    solved = (Long) result.get("EXPR1");
                }
            }
            // For example, rows N=3 and Y=5 give [8, 3, 5]. If the loop throws, the total stays 0
            // even when one of the parts was already set.
            allExceptionNum = notSolved + solved;
        } catch (Exception e) {
            log.error("查询集群异常失败 CID: {}", cid, e);
        }

        // The returned order is always total, unsolved, solved.
        return Arrays.asList(allExceptionNum, notSolved, solved);
    }

    /**
     * 磁盘占用
     */
    public List<SNMP_Storage> getDskUsedAsyncDaoTable() {
        //转换
        List<SNMP_Storage> resultList = new ArrayList<>();
        List<DB_CmNodeOID> oidList = getIpDao();
        if (oidList != null) {
            for (DB_CmNodeOID dbCmNodeOid : oidList) {
                // Cached state is keyed as "nodeId:ip". On a cache miss it is built by
                // addNodeStateByIp.
                JS_DeviceState js = objCached.preDS.get(dbCmNodeOid.getFkNId() + ":" + dbCmNodeOid.getIp());
                if (js == null) js = addNodeStateByIp(dbCmNodeOid);
                // Element 1 of the storage list is taken as the node's totals. A node whose total
                // is 0 adds no row at all.
                SNMP_StorageTotal sst = js.getSsList().get(1);
                if (sst.getTotal() == 0) continue;
                SNMP_Storage root = new SNMP_Storage();
                // Only root rows go into resultList, so roots are numbered 1, 2, 3 in node order,
                // and each child's parentId points at its root's id.
                int parent = resultList.size() + 1;
                root.setId(parent).setDescr(dbCmNodeOid.getIp()).setUsed(sst.getUsed()).
                        setSize(sst.getTotal()).setIconClass("icon_folder_user");
                resultList.add(root);
                List<SNMP_Storage> sv = sst.getDetailList();
                ArrayList<SNMP_Storage> snmpStorages = new ArrayList<>();
                for (SNMP_Storage snmpStorage : sv) {
                    snmpStorage.setId(resultList.size() + 1).setParentId(parent);
                    snmpStorage.setIconClass("icon_light");
                    snmpStorages.add(snmpStorage);
                }
                root.setChildren(snmpStorages);
            }
        }
        return resultList;
    }

    /**
     * Changes the row before converting it: a child row (parentId > 0) has its size multiplied by
     * unit, and a top row has its size multiplied by 1024. Calling this twice on the same row
     * scales it twice. The scaled value is then divided by 1024, and above 1024 it is rounded to
     * one decimal of the current magnitude band. For example, a child with unit 8 and size 100
     * becomes 800, giving 0.78125. A top row of size 2048 becomes 2097152, giving
     * round(20.0)/10*1024 = 2048.0.
     */
    public double calculateTotal2(DB_ClusterTableSpaceBean row) {
        if(row.getParentId().intValue()>0) {
            row.setSize(row.getUnit().intValue()*row.getSize());
        } else {
            row.setSize(1024*row.getSize());
        }
        if (row.getSize() < 1024) {
            return row.getSize().doubleValue() / 1024.00;
        } else if (row.getSize() < 1024 * 1024) {
            return Math.round(row.getSize().floatValue() * 10 / 1024) / 10.0;
        } else if (row.getSize() < 1024 * 1024 * 1024) {
            return Math.round(row.getSize().floatValue() * 10 / 1024 / 1024f) / 10.0 * 1024;
        } else {
            return Math.round(row.getSize().floatValue() * 10 / 1024 / 1024 / 1024f) / 10.0 * 1024 * 1024;
        }
    }

    /**
     * Applies the same scaling and banded rounding as calculateTotal2, but to the used field, and
     * it also changes the row. For example, a value of 5000 after scaling gives round(48.83)/10 =
     * 4.9.
     */
    public double calculateUsed2(DB_ClusterTableSpaceBean row) {
        if(row.getParentId().intValue()>0) {
            row.setUsed(row.getUnit().intValue()*row.getUsed());
        } else {
            row.setUsed(1024*row.getUsed());
        }
        if (row.getUsed() < 1024) {
            return row.getUsed().doubleValue() / 1024.00;
        } else if (row.getUsed() < 1024 * 1024) {
            return Math.round(row.getUsed().floatValue() * 10 / 1024) / 10.0;
        } else if (row.getUsed() < 1024 * 1024 * 1024) {
            return Math.round(row.getUsed().floatValue() * 10 / 1024 / 1024f) / 10.0 * 1024;
        } else {
            return Math.round(row.getUsed().floatValue() * 10 / 1024 / 1024 / 1024f) / 10.0 * 1024 * 1024;
        }
    }



    /**
     * 加载应用连接数异常与空闲超时两类预警
     */
    private List<BeanWarning> loadEiCmWarning() {
        // The mapper gets the two warning type names and the flag "N" as its filter.
        return moDbCmMapper.loadEiCmWarning(Arrays.asList("应用连接数异常", "空闲超时"), "N");
    }

    public Map<String, BigDecimal> getSny(Long cid) {
        // The key joins the database id and the partition number with '_', so DB_ID 1 and parti_no
        // 3 give "1_3". The column is read back by the label "key", which works because JDBC
        // column labels are matched without regard to case.
        String sql = "SELECT DB_ID || '_' || parti_no KEY, file_off FROM sys_streams";
        Connection con = null;
        Statement statement = null;
        ResultSet rs = null;
        Map<String, BigDecimal> map = new HashMap<>(11);
        try {
            con = getConCloud(cid);
            if (con == null) return map;
            statement = con.createStatement();
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                // If two rows produce the same key, the later row's file_off overwrites the
                // earlier one.
                map.put(rs.getString("key"), rs.getBigDecimal("file_off"));
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) rs.close();
                if (statement != null) statement.close();
                if (con != null) con.close();
            } catch (Exception d) {
                log.error("{}", d.getMessage());
            }
        }
        return map;
    }

    /**
     * Returns a map from node id to discard count for the whole cluster. A repeated nodeid keeps
     * its last value, and a failure gives an empty map.
     */
    private Map<Long, Long> getDiscardMsg2(DB_CmNodeBase nodeBase) {
        String sql = "select nodeid,targ_value from sys_monitors where targ_name='discard_msg_num'";
        Connection con = null;
        Statement statement = null;
        ResultSet rs = null;
        Map<Long, Long> map = new HashMap<>();
        try {
            con = getConCloud(nodeBase.getFkClusterId());
            if (con == null) return map;
            statement = con.createStatement();
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getLong(2));
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) rs.close();
                if (statement != null) statement.close();
                if (con != null) con.close();

            } catch (Exception d) {
                log.error(d.getMessage());
            }
        }
        return map;
    }

    //查询集群节点列表
    private List<DB_CmNodeBase> getClusterNodeListDao4Conn(Long actualId) {
        // Returns the mapper's node list for the given id unchanged.
        return moDbCmMapper.getClusterNodeListDao4Conn(actualId);
    }









    @Override
    public Connection getConCloud(Long actualId) {
        // Declared outside the try so the catch block can reuse the warnings that may already have
        // been loaded and so a failure still returns null.
        Connection connection=null;
        List<BeanWarning> historyWarning=null;
        // Read before the try so the failure path can check the warning switches even when the
        // node lookup throws.
        DB_CmConfig cmConfig = objCached.getCfg().get(actualId);
        try{
            // An id of 0 skips the node lookup entirely, so connection stays null but the code
            // below still resolves this cluster's connection warnings.
            if(actualId!=0){
                MoDbActualDetail mdad=new MoDbActualDetail();
                mdad.setActualId(actualId);
                List<MoDbActualDetail> moDbActualDetailList=moDbActualDetailMapper.select(mdad);

                if(moDbActualDetailList==null|| moDbActualDetailList.isEmpty()){
                    throw new ServiceException("无可用节点！");
                }

                // Nodes are tried in the order the mapper returns them and the first connection
                // obtained wins; a node that throws is logged and removed only from this local
                // list.
                Iterator<MoDbActualDetail> iterator = moDbActualDetailList.iterator();
                while (iterator.hasNext()) {
                    MoDbActualDetail moDbActualDetail = iterator.next();
                    RaDataSource srcDataSource=raDataSourceMapper.selectByPrimaryKey(moDbActualDetail.getDataSourceId());
                    try {
                        connection=DbPoolManager.getConn(srcDataSource);
                    }catch (Exception e){
                        log.warn("{},{},{}",srcDataSource.getAddress(),srcDataSource.getPort(),e.getMessage());
                        iterator.remove();
                    }
                    if(connection!=null){
                        break;
                    }
                }
                // Every node failed, so the exception goes to the catch below, which counts or
                // creates the connection warning.
                if(connection==null){
                    throw new ServiceException("无法连接数据库,请检查数据库密码、端口是否正确！");
                }
            }
            // On success every stored connection warning for this cluster is marked resolved "Y",
            // which sends it through updateExistWarning's second branch, and is removed from the
            // cached warning map.
            historyWarning= gatherMonitorWarningDao("", "集群连接异常", "", actualId);
            for(BeanWarning bw:historyWarning){
                objCached.removeWarningMap(String.valueOf(actualId),"集群连接异常");
                bw.setResolved("Y");
                updateExistWarning(bw, actualId);
            }
        }catch (Exception e){
            // The list is still null when the failure happened before it was loaded; if the
            // failure came from the resolution loop above, the list already loaded is reused.
            if(historyWarning==null){
                historyWarning= gatherMonitorWarningDao("", "集群连接异常", "", actualId);
            }
            boolean existWarning=false;
            // Warnings are counted or created only when a cluster row with this id, type 2 and
            // status 1 exists; otherwise the failure is swallowed with no record.
            MoDbActual mda=new MoDbActual();
            mda.setId(actualId);
            mda.setType(2);
            mda.setStatus(1);
            MoDbActual moDbActual= moDbActualMapper.selectOne(mda);
            // Each existing warning has its count raised by one and is written back through
            // whichever update branch its current resolved flag selects.
            for(BeanWarning bw:historyWarning){
                if(moDbActual!=null){
                    bw.setWarningNum(bw.getWarningNum()+1);
                    updateExistWarning(bw, actualId);
                    if (cmConfig!=null&&"on".equals(cmConfig.getTypeOther())){
                        objCached.setWarningMap(String.valueOf(actualId),"集群连接异常",bw);
                    }
                    existWarning=true;
                }
            }
            // A new warning is created only if none existed, the node switch is "on" and the
            // cluster row was found; for cluster 7 its key is "7" followed by the
            // connection-warning label, and its detail carries the cluster name and the exception
            // message.
            if(cmConfig!=null&&!existWarning&&"on".equals(cmConfig.getOnNode())&&moDbActual!=null){
                BeanWarning bw=new BeanWarning(actualId+"集群连接异常","集群连接异常","","集群:"+moDbActual.getName()+":"+e.getMessage(), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),"");
                if ("on".equals(cmConfig.getTypeOther())){
                    objCached.setWarningMap(String.valueOf(actualId),"集群连接异常",bw);
                }
                storeNewWarning(bw, actualId);
            }
        }
        // Null on any failure; exceptions never leave this method, so callers must check for null.
        return connection;
    }

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void storeNewWarning(BeanWarning bw, Long actualId) {
        moDbCmMapper.storeNewWarning(bw,actualId);
    }

    @Override
    public void updateExistWarning(BeanWarning bw, Long actualId) {
        // clusterId and lastUpdateTime are sent on both branches; the rest depends on the resolved
        // flag.
        Map<String,Object> params=new HashMap<>();
        params.put("clusterId",actualId);
        params.put("lastUpdateTime",LocalDateTime.now());
        // Only an open "N" warning writes its count through updateWarning1; any other flag,
        // including null, goes to updateWarning2 with a transaction id.
        if("N".equals(bw.getResolved())){
            params.put("warningNum",bw.getWarningNum());
            // A null or one-character ip is stored as an empty string, so "-" becomes "".
            params.put("ip",bw.getIp()==null||bw.getIp().length()==1?"":bw.getIp());
            params.put("type",bw.getType());
            params.put("detail",bw.getDetail());
            params.put("resolved",bw.getResolved());
            moDbCmMapper.updateWarning1(params);
        }else {
            params.put("resolved",bw.getResolved());
            params.put("ip",bw.getIp()==null||bw.getIp().length()==1?"":bw.getIp());
            params.put("type",bw.getType());
            params.put("detail",bw.getDetail());
            // A transaction id that is zero or negative is sent as 0.
            params.put("transid",bw.getTransId()>0?bw.getTransId():0);
            moDbCmMapper.updateWarning2(params);
        }
    }

    @Override
    public MoResource getOneNodeBaseInfoByNodeId(Long actualId, Long actualDetailId) {
        return moDbCmMapper.getOneNodeBaseInfoByNodeId(actualId,actualDetailId);
    }

    @Override
    public void updateWarningNumByKey(String key) {
        // The current time is passed as a "yyyy-MM-dd HH:mm:ss" string, the same format used for
        // occur times elsewhere here.
        moDbCmMapper.updateWarningNumByKey(key, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public void gatherDeadLock(Long cid) {
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        DB_CmConfig config = objCached.getCfg().get(cid);
        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String sql = "select nodeid as `nodeId`,err_code as `errCode`,ex_time as `exTime`,client_ip as `clientIp`,user as `user`,db_id as `dbId`,err_str as `errStr`,sql_str as `sqlStr` from sys_all_error_log where err_code=14001 and sql_str!='' and ex_time>?  order by ex_time desc;";
        try {
            con = getConCloud(cid);
            st = con.prepareStatement(sql);
            // The cutoff is now minus 60 days, bound as the string form of the Hutool date.
            st.setString(1, DateUtil.offsetDay(new Date(), -60).toString());
            rs = st.executeQuery();
            List<DB_ErrorLog> errorLogs = DbPoolManager.getList(DB_ErrorLog.class, rs);
            for (DB_ErrorLog l : errorLogs) {
                // The key includes the execution time, so every logged occurrence becomes its own
                // warning, e.g. "1:<client ip>:14001:<user>:<db>:<time>".
                String warnKey = l.getNodeId() + ":" + l.getClientIp() + ":" + l.getErrCode() + ":" + l.getUser() + ":" + l.getDbName()+":"+ l.getExTime();
                BeanWarning bw = findWarning2(warnKey);
                String warningString = "集群{}，节点号{}，{}";
                // An unseen key is stored with count 1 and flag "N", and cached only when the
                // deadlock switch is "on"; a known key is never updated, and is only dropped from
                // the cache once it has been resolved.
                if (bw == null) {
                    BeanWarning warning = new BeanWarning();
                    warning.setIp(l.getClientIp());
                    warning.setOccurTime(l.getExTime().toString());
                    warning.setWarningNum(1);
                    warning.setResolved("N");
                    warning.setKey(warnKey);
                    warning.setDetail(StrUtil.format(warningString, cname, l.getNodeId(), l.getErrStr()));
                    warning.setSql(l.getSqlStr());
                    warning.setCid(cid);
                    warning.setType("死锁异常");
                    storeNewWarning(warning, cid);
                    if ("on".equals(config.getTypeDeadLock())) {
                        objCached.warningMap.put(warnKey, warning);
                    }
                } else {
                    if ("Y".equals(bw.getResolved())) {
                        objCached.warningMap.remove(bw.getKey());
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged with the stack trace and not rethrown, so one bad cluster does
            // not stop the caller.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Resources are closed in reverse order of opening; a close failure is only logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if(con!=null){
                    con.close();
                }
            }catch (Exception e){
                log.error(e.getMessage());
            }
        }
    }

    @Override
    public void gatherMasterAndSlaveStatus(Long cid) {
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String nodeCountSql = "select count(*) from sys_clusters";
        int nodeCount = 0;
        String sql = "select db.db_name,sto.gsto_no,sto.store_sta,sto.store_num from sys_gstores sto inner join sys_databases db on sto.db_id=db.db_id\n" +
                "where db_name!='system'";
        try {
            con = getConCloud(cid);
            // Null means getConCloud already recorded the connection problem, so there is nothing
            // to check.
            if (con == null) {
                return;
            }
            stmt = con.createStatement();
            rs = stmt.executeQuery(nodeCountSql);
            // count(*) yields a single row, so nodeCount ends as the number of rows in
            // sys_clusters.
            while (rs.next()) {
                nodeCount = rs.getInt(1);
            }
            // Running a second query on the same Statement closes the first ResultSet under JDBC
            // rules; reassigning rs lets the finally block close the second.
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int versionNum = rs.getInt(4);
                int versionStatus = rs.getInt(3);
                int gsto_no = rs.getInt(2);
                String dbName = rs.getString(1);
                String warnkeyTemplate = "集群{},库{},全局存储号{},主副版本状态异常";
                // For cluster "c1", database "db1" and store 5 the key is
                // "集群c1,库db1,全局存储号5,主副版本状态异常", so each store has at most one warning.
                String warnKey = StrUtil.format(warnkeyTemplate, cname, dbName, gsto_no);
                BeanWarning bw = findWarning(warnKey);
                // Expected status is 41, 57 or 61 for three stores on three or more, two or one
                // nodes, 9 for two stores and 1 for one store; a mismatch calls handleWarning with
                // true, a match with an existing warning calls it with false, and any other count
                // is ignored.
                if (versionNum == 3) {
                    if (nodeCount >= 3) {
                        if (versionStatus != 41) {
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                        } else {
                            if(bw!=null&&versionStatus==41){
                                handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                            }
                        }
                    }else if(nodeCount==2){
                        if (versionStatus != 57) {
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                        } else {
                            if(bw!=null&&versionStatus==57){
                                handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                            }
                        }
                    }else if(nodeCount==1){
                        if (versionStatus != 61) {
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                        } else {
                            if(bw!=null&&versionStatus==61){
                                handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                            }
                        }
                    }
                } else if (versionNum == 2) {
                    if (versionStatus != 9) {
                        handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                    } else {
                        if(bw!=null&&versionStatus==9){
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                        }
                    }
                } else if (versionNum == 1) {
                    if (versionStatus != 1) {
                        handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                    } else {
                        if(bw!=null&&versionStatus==1){
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if(con!=null){
                    con.close();
                }
            }catch (Exception e){
                log.error(e.getMessage());
            }
        }
    }

    /**
     * status true means the store is abnormal; with no existing warning and status false nothing
     * happens.
     */
    private void handleWarning(Long cid, String cname, String dbName, Integer gsto_no, BeanWarning bw, String warnKey,boolean status) {
        DB_CmConfig config = objCached.getCfg().get(cid);
        // A new abnormal store is saved as an open "N" warning and cached only when the
        // global-store switch is "on".
        if(bw==null&&status){
            BeanWarning warning = new BeanWarning();
            warning.setKey(warnKey);
            warning.setIp("");
            warning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            warning.setResolved("N");
            warning.setType("全局存储状态异常");
            warning.setCid(cid);
            warning.setDetail("集群" + cname + ",库" + dbName + ",全局存储号" + gsto_no+"状态异常");
            storeNewWarning(warning, cid);
            if ("on".equals(config.getTypeGsto())) {
                objCached.warningMap.put(warnKey, warning);
            }
        }else if(bw!=null){
            // An open warning that is still abnormal gets a fresh occur time and its count raised
            // by one; once normal it is resolved "Y" and removed from the cache whatever the
            // switch says.
            if("N".equals(bw.getResolved())){
                if(status){
                    bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    // Keeping the flag "N" makes updateExistWarning take its open-warning branch,
                    // which is the one that writes the new count.
                    bw.setResolved("N");
                    bw.setWarningNum(bw.getWarningNum()+1);
                    updateExistWarning(bw, cid);
                    if ("on".equals(config.getTypeGsto())) {
                        objCached.warningMap.put(warnKey, bw);
                    }
                }else {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                    objCached.warningMap.remove(warnKey);
                }
            }else {
                // A warning that is not open is reopened with its count restarted at 1 and a fresh
                // occur time, then cached if the switch is "on".
                bw.setResolved("N");
                bw.setWarningNum(1);
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                updateExistWarning(bw, cid);
                if ("on".equals(config.getTypeGsto())) {
                    objCached.warningMap.put(warnKey, bw);
                }
            }
        }
    }
}
