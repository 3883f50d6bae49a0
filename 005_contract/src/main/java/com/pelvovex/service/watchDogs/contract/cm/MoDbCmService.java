/*
 * Monitoring contract keyed mostly by a Long cluster id. It gathers node, session, IO and SQL
 * figures and generates warnings from a DB_CmConfig. It also writes collected data and manages
 * per-cluster configuration. Most gathering methods return void, so their effects stay inside the
 * implementation. Query methods return lists, maps and numeric figures.
 */
package com.pelvovex.service.watchDogs.contract.cm;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.NodeBaseInfoDTO;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_Top;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface MoDbCmService {
    /**
     * getIpDao is overloaded: this form takes a cluster id, the next takes none.
     */
    List<DB_CmNodeOID> getIpDao(Long clusterId);

    void gatherNodeStateDoLog(Long clusterId);

    List<DB_CmNodeOID> getIpDao();

    void getNioUsedDao1m(DB_CmNodeOID db_cmNodeOID);

    void getDiskIoUsedDao1m(DB_CmNodeOID db_cmNodeOID);

    void loadDiscardMsg2(Long clusterId);

    void gatherMonitorSessionDao(Long clusterId);

    void updateNodeState(Long clusterId);

    void generateClusterWarningAndEI(Long clusterId, DB_CmConfig db_cmConfig);

    /**
     * generateDbWarningAndEI takes a String value where its sibling generators take a DB_CmConfig.
     */
    void generateDbWarningAndEI(Long clusterId, String value);

    void generateUserWarningAndEI(Long clusterId, DB_CmConfig db_cmConfig);

    void generateNodeWarningAndEI(Long clusterId, DB_CmConfig db_cmConfig);

    void getSessionNum(Long clusterId);

    void loadNodeTimeDao(Long clusterId);

    void updateWarningByKey(String key);

    void loadSny(Long clusterId);

    void loadEiWarning();

    List<Map<String, Object>> getSessionWait(Long clusterId);

    List<Map<String, Object>> getSessionNumDb(Long clusterId);

    /**
     * Several figures take a Long parameter named magic instead of clusterId; the interface does
     * not relate the two.
     */
    List<Double> getOneNodeDiskUsedRate(Long magic);

    float getUsedDisk(Long magic);

    /**
     * getDskSize and getTableNum take no arguments and return primitives, so they cannot yield
     * null.
     */
    float getDskSize();

    Map<String,String> getClusterInfo(Long magic);

    Integer getSessionCount(Long magic);

    String getNodesConCount(Long magic);

    Integer getNodesCount(Long magic);

    List<QX_DI_Top> getTopSql(Long clusterId);

    Map<String, Long> getSqlCost(Long magic);

    Map<String, Integer> getUserSessionCount(Long clusterId);

    void recordSql(Long magic);

    void collectSessions(Long magic);

    void recordPrepare(Long magic);

    int getTableNum();

    void writeDb();

    ResultResponse<?> detail(Long configId);

    void insertConfig(Long clusterId);

    void removeConfig(Long configId);

    ResultResponse<?> update(DB_CmConfig db_cmConfig);

    void writeOneDb(Long clusterId);

    void gatherMonitorNodeDao(Long clusterId);

    void writeTableData();

    void getAndSaveRunInfo();

    void saveReportSession();

    void gather19002Exception();

    /**
     * checkProcList is the only method here declaring a checked exception, IOException.
     */
    void checkProcList() throws IOException;

    /**
     * The yesterday and recent-day figures return boxed Float or Integer, so callers should allow
     * for a null result.
     */
    Float getGstoreSizeYesterDay(Long clusterId);

    Float getSlowSqlCountYesterDay(Long clusterId);

    Float getMaxConnRecentlyDay(Long clusterId);

    Integer getTableNumYesterDay(Long clusterId);

    void checkNodeList();

    void checkClusterList();

    List<NodeBaseInfoDTO> getNodeBaseInfoByCid(Long clusterId);

    DB_CmConfig getConfig(Long clusterId);

    ResultResponse<?> updMonitor(MoDbActual db_cm_instance_map);

    ResultResponse<?> getDetailStatus(Long clusterId);
}
