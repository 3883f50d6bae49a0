/*
 * Gathers the statements behind cluster monitoring. These cover node and config lookups keyed by
 * actualId or cid, storing and updating warnings, batch inserts of session, table, run, increase
 * and dataspace records, and daily figures over a time window. Methods without an annotation are
 * bound by name to mapped statements; a few carry their SQL inline, including three
 * stored-procedure calls and plain inserts into index_info_one and cm_report_session. Warnings go
 * through find, store and several update variants that take the BeanWarning under the name bw
 * together with the cluster id.
 */
package com.pelvovex.service.watchDogs.mapper.custom;

import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.Bean_19002;
import com.pelvovex.service.watchDogs.data.cm.ClusterSessionReport;
import com.pelvovex.service.watchDogs.data.cm.CmDbIncrease;
import com.pelvovex.service.watchDogs.data.cm.CostDistributionDTO;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmMonitor;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeLog;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.DB_SysClusters;
import com.pelvovex.service.watchDogs.data.cm.DataspaceIncreaseRecord;
import com.pelvovex.service.watchDogs.data.cm.GlobalInfo;
import com.pelvovex.service.watchDogs.data.cm.IndexInfo;
import com.pelvovex.service.watchDogs.data.cm.MonitorData;
import com.pelvovex.service.watchDogs.data.cm.NodeBaseInfoDTO;
import com.pelvovex.service.watchDogs.data.cm.NodeIncrease;
import com.pelvovex.service.watchDogs.data.cm.ProcInfo;
import com.pelvovex.service.watchDogs.data.cm.RunInfo;
import com.pelvovex.service.watchDogs.data.cm.SessionTotal;
import com.pelvovex.service.watchDogs.data.cm.TableInfo;
import com.pelvovex.service.watchDogs.data.model.MoResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.MapKey;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.StatementType;

@Mapper
public interface MoDbCmMapper {

    /**
     * Batch inserts take their rows bound as list, here and in batchInsertSessionTotal,
     * batchInsertTableInfo, saveRunInfo and the other batch methods.
     */
    void batchInsert(@Param("list") List<NodeIncrease> list);

    List<DB_CmNodeOID> getIpDao(@Param("actualId") Long actualId);

    List<DB_CmConfig> getCfg();

    /**
     * Each result row comes back as a HashMap from column label to value, and all four filters are
     * bound by name.
     */
    List<HashMap<String, Object>> gatherMonitorWarningDao(@Param("warningType") String warningType,
                                                          @Param("condition") String condition,
                                                          @Param("actualId") Long actualId,
                                                          @Param("ip") String ip);

    /**
     * Both warning updates take a plain Map whose keys are the statement's parameter names, so a
     * missing key binds as null.
     */
    void updateWarning1(Map<String, Object> param);

    void updateWarning2(Map<String, Object> param);

    /**
     * The warning is bound as bw, so the statement refers to its fields as bw.field next to
     * actualId.
     */
    void storeNewWarning(@Param("bw") BeanWarning warning,
                         @Param("actualId")Long actualId);
    // 查询最新节点日志
    List<DB_CmNodeLog> selectLatestNodeLogs(@Param("actualId") Long actualId);

    // 查询集群节点
    List<DB_SysClusters> selectClusterNodes();

    // 批量插入检查日志
    void batchInsertCheckLog(@Param("list") List<DB_CmNodeLog> checkLogs, @Param("actualId") Long actualId);
    List<DB_CmNodeBase> selectAbnormalNodes(@Param("actualId") Long actualId);
    /**
     * nodeId is bound as myNid; the result is a single row, null when no node matches.
     */
    MoResource getOneNodeBaseInfoByNodeId(@Param("actualId") Long actualId, @Param("myNid") Long nodeId);
    void updateWarningNumByKey(@Param("key") String key,
                               @Param("time")String time);
    List<DB_CmNodeOID> getIpDaoAll();
    DB_CmConfig getConfig(@Param("actualId") Long actualId);
    List<DB_CmNodeBase> getClusterNodeListDao4Conn(@Param("actualId")Long actualId);

    void updateWarningByKey(@Param("key") String key,
                            @Param("time")String time);

    void updateExistWarningAndDetail(@Param("bw")BeanWarning bw,
                                     @Param("actualId") Long actualId,
                                     @Param("newDetail") String newDetail);

    List<DB_CmNodeBase> getClusterNodeListDao4SNMP(@Param("actualId") Long actualId);
    BeanWarning findWarning2(@Param("warnKey") String warningKey);
    /**
     * The argument named newResolved is bound under the key oldResolved, the same key
     * updateExistWarning2 uses.
     */
    void updateExistWarningTrc(@Param("bw") BeanWarning w,
                               @Param("cid") Long cid,
                               @Param("oldResolved") String newResolved);
    /**
     * The whole map is bound as state, so the statement reads its entries as state.key.
     */
    void insertMachineState(@Param("state") Map<String, Object> state);

    void updateExistWarning2(@Param("bw") BeanWarning w,
                             @Param("cid") Long cid,
                             @Param("oldResolved")String oldResolved);
    /**
     * nodeIp is bound as actualDetailId, so the statement refers to the IP under that name.
     */
    DB_CmNodeBase getOneNodeBaseInfo(@Param("actualId") Long actualId, @Param("actualDetailId") String nodeIp);

    void batchInsertSessionTotal(@Param("list") List<SessionTotal> list);
    BeanWarning findWarning(@Param("key") String key);
    /**
     * types is a list bound as types and is filtered together with the resolved value.
     */
    List<BeanWarning> loadEiCmWarning(@Param("types") List<String> types,@Param("resolved") String resolved);
    // 获取集群所有节点
    List<DB_CmNodeBase> getClusterNodeListDao(@Param("actualId") Long actualId);

    List<Integer> selectValidNids();

    List<CostDistributionDTO> selectSqlCostDistribution(@Param("actualId") Long actualId);

    /**
     * Calls the insert_history_sql2 stored procedure through JDBC call syntax, which needs the
     * CALLABLE statement type. Each key in params feeds one positional argument in the listed
     * order, and the explicit jdbcType lets a null map entry still be bound.
     */
    @Options(statementType = StatementType.CALLABLE)
    @Insert("{call insert_history_sql2(#{nodeIp,jdbcType=VARCHAR}, " +
            "#{clientIp,jdbcType=VARCHAR}," +
            "#{dbName,jdbcType=VARCHAR}, " +
            "#{userName,jdbcType=VARCHAR}," +
            "#{startTime,jdbcType=TIMESTAMP}, " +
            "#{visitTime,jdbcType=TIMESTAMP}," +
            "#{transStartTime,jdbcType=TIMESTAMP}, " +
            "#{memSize,jdbcType=BIGINT}," +
            "#{sqlText,jdbcType=VARCHAR}, " +
            "#{sessionId,jdbcType=INTEGER}," +
            "#{currTid,jdbcType=BIGINT}, " +
            "#{cmdStartTime,jdbcType=TIMESTAMP}," +
            "#{cmdCost,jdbcType=INTEGER}, " +
            "#{transCost,jdbcType=INTEGER}," +
            "#{fullSql,jdbcType=VARCHAR}, " +
            "#{cid,jdbcType=VARCHAR})}")
    void insertSessionHistory(Map<String, Object> params);

    /**
     * Uses the same call pattern for insert_exists_trans with four arguments; the keys currTid,
     * transCost, transStartT and clusterId bind as null if they are absent from the map.
     */
    @Options(statementType = StatementType.CALLABLE)
    @Insert("{call insert_exists_trans(#{currTid,jdbcType=BIGINT}, " +
            "#{transCost,jdbcType=INTEGER}," +
            "#{transStartT,jdbcType=VARCHAR}, " +
            "#{clusterId,jdbcType=VARCHAR})}")
    void insertExistsTrans(Map<String, Object> params);

    /**
     * Uses the same call pattern for insert_history_prepar. Argument order is the order of the
     * fifteen placeholders, so reordering them changes which procedure argument each key feeds.
     */
    @Options(statementType = StatementType.CALLABLE)
    @Insert("{call insert_history_prepar(#{nodeIp,jdbcType=INTEGER}, " +
            "#{ip,jdbcType=VARCHAR}," +
            "#{dbName,jdbcType=VARCHAR}, " +
            "#{sessionId,jdbcType=INTEGER}," +
            "#{currTid,jdbcType=BIGINT}, " +
            "#{startT,jdbcType=TIMESTAMP}," +
            "#{visitT,jdbcType=TIMESTAMP}, " +
            "#{status,jdbcType=INTEGER}," +
            "#{currCid,jdbcType=INTEGER}, " +
            "#{autoCommit,jdbcType=VARCHAR}," +
            "#{transStartT,jdbcType=TIMESTAMP}, " +
            "#{cursorNum,jdbcType=INTEGER}," +
            "#{sql,jdbcType=VARCHAR}, " +
            "#{createTime,jdbcType=TIMESTAMP}," +
            "#{clusterId,jdbcType=VARCHAR})}")
    void insertHistoryPrepar(Map<String, Object> params);

    int getTableNum();

    /**
     * time is double-quoted as an identifier so the column name is not read as the SQL keyword.
     * After the insert, MyBatis writes the generated key back into the id property of indexInfo.
     */
    @Insert("INSERT INTO index_info_one(cid," +
            "totalexception, " +
            "notsolvedexception, " +
            "solvedexception, " +
            "totalstore, " +
            "onlinestore, " +
            "invalidstore, " +
            "totalsession, " +
            "freesession, " +
            "busysession," +
            "tablenum, " +
            "\"time\") VALUES(" +
            "#{cid}," +
            "#{totalexception}, " +
            "#{notsolvedexception}, " +
            "#{solvedexception}, " +
            "#{totalstore}, " +
            "#{onlinestore}, " +
            "#{invalidstore}, " +
            "#{totalsession}, " +
            "#{freesession}, " +
            "#{busysession}," +
            "#{tablenum}, " +
            "#{time})")
    @Options(useGeneratedKeys = true , keyProperty = "id")
    void insertIndexInfoOne(IndexInfo indexInfo);


    DB_CmConfig detail(@Param("actualId") Long actualId);

    int update(@Param("co") DB_CmConfig co);

    List<CostDistributionDTO> getAllClusterException();

    void insertIndexInfo(IndexInfo indexInfo);
    
    /**
     * The Long argument is bound under the name cid, and each row comes back as a Map.
     */
    @MapKey("resolved")
    List<Map<String,Object>>getOneClusterException(@Param("cid") Long actualId);

    void batchInsertTableInfo(@Param("list") List<TableInfo> tableInfos);

    void saveRunInfo(@Param("list") List<RunInfo> runInfos);

    /**
     * Inserts one session count row, reading cid, total and time from the properties of the
     * report.
     */
    @Insert("INSERT INTO cm_report_session(cid, total, time) VALUES(#{cid}, #{total}, #{time})")
    void insertSessionReport(ClusterSessionReport report);

    List<Bean_19002> gather19002Exception();

    void delete19002Rows(@Param("clusterName")String clusterName,
                         @Param("logNodeIp") String logNodeIp);

    // 进程信息
    List<ProcInfo> doGetProcListAll();

    // 计算数据节点数据增量
    Float getGstoreSizeYesterDay(@Param("cid") Long cid,
                                 @Param("strTime") String strTime,
                                 @Param("endTime") String endTime);

    /**
     * Like getGstoreSizeYesterDay, these take a cid plus start and end times as strings, so the
     * caller formats the window. A Float or Integer result is null when the statement returns no
     * row.
     */
    Float getSlowSqlCountYesterDay(@Param("cid") Long cid,
                                   @Param("strTime") String strTime,
                                   @Param("endTime") String endTime);

    Float getMaxConnRecentlyDay(@Param("cid") Long cid,
                                @Param("strTime") String strTime,
                                @Param("endTime") String endTime);

    Integer getTableNumYesterDay(@Param("cid") Long cid,
                                 @Param("strTime") String strTime,
                                 @Param("endTime") String endTime);

    void insertMonitorData(MonitorData monitorData);
    /**
     * cmClusterId is bound as clusterId alongside the row list.
     */
    void batchGlobalInsert(@Param("clusterId") Long cmClusterId,
                           @Param("list") List<GlobalInfo> globalInfoList);

    /**
     * nids is an Integer list bound as nids, so one call selects several nodes of one cid.
     */
    List<DB_CmNodeBase> selectNodesByIds(@Param("cid") Long cid,
                                         @Param("nids") List<Integer> nids);

    void batchInsertDataspaceIncrease(@Param("list") List<DataspaceIncreaseRecord> list);

    void batchIncreaseInsert(@Param("list") List<CmDbIncrease> list);

    /**
     * insertConfig and removeConfig return the affected-row count for the given actualId.
     */
    int insertConfig(@Param("actualId")Long actualId);

    int removeConfig(@Param("actualId")Long actualId);

    /**
     * Returns at most the two newest cm_monitor rows for the cid and node, newest first: index 0
     * is the latest reading and index 1 the one before it. Fewer rows come back when fewer exist.
     * nid is bound as nodeId.
     */
    @Select(" SELECT cid, nodeid, resend_msg_num, \"time\" \n" +
            "        FROM cm_monitor \n" +
            "        WHERE cid = #{cid} AND nodeid = #{nodeId} \n" +
            "        ORDER BY \"time\" DESC \n" +
            "        LIMIT 2")
    List<DB_CmMonitor> selectRecentCmMonitor(@Param("cid") Long cid, @Param("nodeId") Long nid);

    /**
     * The Long argument actualId is bound as cid, beside bw, newDetail and oldResolved.
     */
    void updateExistWarning3(@Param("bw") BeanWarning warning,
                             @Param("newDetail") String newDetail,
                             @Param("oldResolved") String oldResolved,
                             @Param("cid")Long actualId);

    /**
     * Returns one String, or null when no row matches.
     */
    String getNipByNidAndCid(@Param("nid")Long nid, @Param("cid")Long actualId);
    List<NodeBaseInfoDTO> getNodeBaseInfoByCid(@Param("actualId") Long actualId);


    /**
     * Both detail updates take their map bound as params, so the statement reads entries as
     * params.key.
     */
    void updateExistWarningAndDetail1(@Param("params") Map<String, Object> updateParams);

    void updateExistWarningAndDetail2(@Param("params") Map<String, Object> updateParams);
}
