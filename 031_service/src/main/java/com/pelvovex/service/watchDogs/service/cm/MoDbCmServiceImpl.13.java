/*
 * Watchdog checks that connect to each monitored database cluster, read its system views and turn
 * what they find into warning records. Each check takes a cluster id, reads that cluster's
 * settings from objCached.getCfg(), queries the cluster over getConCloud, stores or updates
 * warnings through storeNewWarning/updateExistWarning, and mirrors a warning into
 * objCached.warningMap only when the matching per-type switch is "on". checkClusterList runs the
 * checks for every cluster in a fixed order. The two static maps keep the previous query result
 * per cluster, so the DDL and parameter monitors report only rows that are new since the last run.
 */
package com.pelvovex.service.watchDogs.service.cm;
import cn.hutool.core.util.StrUtil;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.CommandBean;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_TableSpaceBlock;
import com.pelvovex.service.watchDogs.data.cm.DB_TraceLog;
import com.pelvovex.service.watchDogs.data.cm.DataspaceIncreaseRecord;
import com.pelvovex.service.watchDogs.data.cm.NodeBaseInfoDTO;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    // 用于存储缓存的映射（cid -> trace日志列表）
    public static final Map<Long, List<DB_TraceLog>> mountFileParametersCacheMap = new HashMap<>();
    // 存储每个cid的DDL命令缓存列表
    public static final Map<Long, List<CommandBean>> ddlCacheMap = new HashMap<>();

    @Resource
    private MoDbCmMapper moDbCmMapper;
    @Resource
    private MoDbActualMapper moDbActualMapper;
    /**
     * Holds the per-cluster DB_CmConfig map read through getCfg() and the shared warningMap that
     * the checks add to and remove from.
     */
    @Resource
    private ObjCached objCached;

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
     * @param cidInt 数据库集群ID
     */
    public void monitorMountFileModify(final Long cidInt) {
        // The name and config lookups, and showKernel below, run outside the try, so their
        // exceptions reach the caller.
        String cname = moDbActualMapper.selectByPrimaryKey(cidInt).getName();
        DB_CmConfig cfg = objCached.getCfg().get(cidInt);
        // 检查关键语句
        String sql;
        String kernel = showKernel(cidInt);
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
        try(Connection conn = getConCloud(cidInt);
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql)) {
            List<DB_TraceLog> traceLogs = DbPoolManager.getList(DB_TraceLog.class, rs);
            // Same snapshot diff as the DDL monitor: the first run for a cid only fills the cache,
            // and later runs report rows missing from the previous snapshot.
            List<DB_TraceLog> oldTraceLogs = mountFileParametersCacheMap.get(cidInt);
            // 更新缓存
            mountFileParametersCacheMap.put(cidInt, traceLogs);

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
                bw.setCid(cidInt);
                bw.setDetail(StrUtil.format(detailTemplate, cname, x.getTime(), tracesql, old, ip));
                bw.setKey(warnKey);
                bw.setResolved("N");
                bw.setSql(traceStr);
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                // Always stored; it is added to warningMap only when typeParamModify is "on".
                storeNewWarning(bw, cidInt);
                if ("on".equals(cfg.getTypeParamModify()))
                    objCached.warningMap.put(warnKey, bw);
            });

        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

}
