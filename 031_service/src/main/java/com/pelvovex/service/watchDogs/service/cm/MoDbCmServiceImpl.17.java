/*
 * Collects monitoring data for database clusters and stores or forwards it. Most helpers get a
 * cluster connection from getConCloud, run a read-only query against a system view, and map the
 * rows into beans or maps. When they fail, they log the error and return an empty or zero result
 * instead of throwing. Results are also persisted through MoDbCmMapper, task-error events are
 * pushed over HTTP through httpUtil, and disk usage is built from device state cached in
 * objCached. The tablespace size helpers change the row they are given.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.ClusterSessionReport;
import com.pelvovex.service.watchDogs.data.cm.DB_ClusterTableSpaceBean;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.DB_Monitor;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.cm.RunInfo;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Storage;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_StorageTotal;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.math.BigDecimal;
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

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);
    @Resource
    private MoDbCmMapper moDbCmMapper;
    @Resource
    private HttpUtil httpUtil;

    @Resource
    private ObjCached objCached;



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
                SNMP_StorageTotal sst = (SNMP_StorageTotal) js.getSsList().get(1);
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

}
