/*
 * Collects session and SQL activity from monitored database clusters and turns it into statistics
 * or history rows. Most methods open a JDBC connection for a cluster id through getConCloud, run
 * one fixed query against system views such as sys_all_sessions, and copy each row into a DTO or a
 * parameter map. The result is either returned to the caller or handed row by row to MoDbCmMapper
 * for insertion. getSqlCost instead buckets data already stored and read back through the mapper.
 * writeDb adds up counts across every cluster listed by MoDbActualMapper and stores one IndexInfo
 * snapshot; every query method closes its result set, statement and connection in finally and logs
 * failures instead of throwing them.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.CostDistributionDTO;
import com.pelvovex.service.watchDogs.data.cm.IndexInfo;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_Top;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);
    /**
     * Custom mapper that serves the cost histogram, the table count and every history insert.
     */
    @Resource
    private MoDbCmMapper moDbCmMapper;
    /**
     * Used here only for getClusterList, which drives the cross-cluster totals in writeDb.
     */
    @Resource
    private MoDbActualMapper moDbActualMapper;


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
        List<Long> list1 = getAllClusterException();
        List<Long> list2 = getAllClusterStore();
        List<Long> list3 = getAllClusterSessions();
        IndexInfo indexInfo = IndexInfo.builder()
                .totalexception(list1.get(0))
                .notsolvedexception(list1.get(1))
                .solvedexception(list1.get(2))
                .totalstore(list2.get(0))
                .onlinestore(list2.get(1))
                .invalidstore(list2.get(2))
                .totalsession(list3.get(0))
                .freesession(list3.get(1))
                .busysession(list3.get(2))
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

}
