/*
 * Collects monitoring figures from each database cluster and records them through the mappers, and
 * manages per-cluster configuration and alert state. Each collector opens a JDBC connection for
 * one cluster id through getConCloud, queries system tables such as sys_all_stores and sys_tables,
 * and either returns counts or batch-inserts rows. The batch jobs walk the cluster list from
 * moDbActualMapper. Configuration updates save the new row, refresh the cluster schedule when an
 * interval changed, then reload the shared ObjCached cache. The 19002 pass reads that cached
 * configuration and the shared warningMap to decide whether to raise, refresh, reopen or close a
 * warning.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.Bean_19002;
import com.pelvovex.service.watchDogs.data.cm.CostDistributionDTO;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.IndexInfo;
import com.pelvovex.service.watchDogs.data.cm.NodeIncrease;
import com.pelvovex.service.watchDogs.data.cm.RunInfo;
import com.pelvovex.service.watchDogs.data.cm.TableInfo;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.quartz.ClusterScheduleManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    @Resource
    private MoDbCmMapper moDbCmMapper;

    @Resource
    private MoDbActualMapper moDbActualMapper;

    /**
     * Shared cache: getCfg() maps a cluster id to its DB_CmConfig, and warningMap and QxWarning
     * hold live warnings; update reloads it and gather19002Exception reads and writes it.
     */
    @Resource
    private ObjCached objCached;

    @Resource
    private ClusterScheduleManager clusterScheduleManager;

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
        DB_CmConfig oldConfig = (DB_CmConfig) objCached.getCfg().get(actualId);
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

        // The cron strings are built the same way on both sides, so this compares the three
        // intervals in order. Old 5,10,15 against new 5,10,20 differs, and the schedule is
        // refreshed; identical intervals leave the running jobs untouched.
        if (!oldCrons.equals(newCrons)) {
            clusterScheduleManager.refreshClusterSchedule(actualId);
        }

        // Reloaded after the database update so the cache reflects the row just written.
        objCached.reLoadCfg();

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

                con = getConCloud((Long) cluster.getId());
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
            List<RunInfo> runInfos = getRunInfo((Long) cluster.getId());
            moDbCmMapper.saveRunInfo(runInfos);
        }
    }

    /**
     * Delegates session reporting to saveClusterSession for each cluster in turn.
     */
    public void saveReportSession(){
        List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
        for (MoDbActual cluster : clusterList) {
            saveClusterSession((Long) cluster.getId());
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
            MoDbActual actual = (MoDbActual) moDbActualMapper.selectOne(moDbActual);

            long cid = (Long) actual.getId();
            DB_CmConfig dbCmConfig = (DB_CmConfig) objCached.getCfg().get(cid);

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
}
