/*
 * Monitoring contract keyed mostly by a Long cluster id. It gathers node, session, IO and SQL
 * figures and generates warnings from a DB_CmConfig. It also writes collected data and manages
 * per-cluster configuration. Most gathering methods return void, so their effects stay inside the
 * implementation. Query methods return lists, maps and numeric figures.
 */
package com.pelvovex.service.watchDogs.contract.cm;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.GlobalInfo;
import com.pelvovex.service.watchDogs.data.cm.NodeBaseInfoDTO;
import com.pelvovex.service.watchDogs.data.cm.QX_DI_Top;
import com.pelvovex.service.watchDogs.data.cm.TableSpaceDiskPercent;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Storage;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface MoDbCmService {
    /**
     * getIpDao is overloaded: this form takes a cluster id, the next takes none.
     */
    List<DB_CmNodeOID> getIpDao(Long actualId);

    void gatherNodeStateDoLog(Long actualId);

    List<DB_CmNodeOID> getIpDao();

    void getNioUsedDao1m(DB_CmNodeOID db_cmNodeOID);

    void getDiskIoUsedDao1m(DB_CmNodeOID db_cmNodeOID);

    void loadDiscardMsg2(Long clusterId);

    void gatherMonitorSessionDao(Long clusterId);

    void updateNodeState(Long clusterId);

    void generateClusterWarningAndEI(Long clusterId, DB_CmConfig db_cmConfig);

    /**
     * generateDbWarningAndEI takes a String dbSessionMax where its sibling generators take a DB_CmConfig.
     */
    void generateDbWarningAndEI(Long actualId, String dbSessionMax);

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
     * Several figures take the Long clusterId of the monitored cluster.
     */
    List<Double> getOneNodeDiskUsedRate(Long clusterId);

    float getUsedDisk(Long clusterId);

    /**
     * getDskSize and getTableNum take no arguments and return primitives, so they cannot yield
     * null.
     */
    float getDskSize();

    Map<String,String> getClusterInfo(Long clusterId);

    Integer getSessionCount(Long clusterId);

    String getNodesConCount(Long clusterId);

    Integer getNodesCount(Long clusterId);

    List<QX_DI_Top> getTopSql(Long clusterId);

    Map<String, Long> getSqlCost(Long clusterId);

    Map<String, Integer> getUserSessionCount(Long clusterId);

    void recordSql(Long clusterId);

    void collectSessions(Long clusterId);

    void recordPrepare(Long clusterId);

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

    ResultResponse<?> updMonitor(MoDbActual mda);

    ResultResponse<?> getDetailStatus(Long actualId);

    // ---- members that the implementation provides and that the cluster monitoring jobs call

    List<BeanWarning> gatherMonitorWarningDao(String ip, String warningType, String condition, Long actualId);

    List<Long> getSessionCountFreeAndBusy(Long cid);

    void gatherTempFileWarning(Long cid);

    String showKernel(Long cid);

    void gatherTableSpaceDiskPercentWarning(Long cid);

    void generateTableSpaceDiskWarning(Long cid, DB_CmConfig config, TableSpaceDiskPercent tableSpaceDiskPercent,
                                       Boolean needGenerateWarning);

    double calculateTotal(SNMP_Storage row);

    void gatherTableStoreValidPercent(Long cid);

    Map<String, String> getAllTableName(Long cid);

    void gatherResendWarningAndEi2(Long cid);

    void updateExistWarning3(BeanWarning bw, Long cid, String oldResolved, String newDetail);

    void sendViewEI(boolean b, String cname, DB_CmConfig dbCmConfig, BeanWarning bw, String eiKIndex);

    void sendIndexEI(boolean b, String cname, DB_CmConfig dbCmConfig, BeanWarning bw, String eiKIndex);

    void gatherClusterRunInfo(Long clusterId);

    Map<Integer, GlobalInfo> gatherClusterGlobalInfo(Long clusterId);

    Map<Object, List<Map>> gatherClusterMonitors(Long clusterId);

    void saveMonitorInfo(Long cid);

    Connection getConCloud(Long actualId);

    void storeNewWarning(BeanWarning bw, Long actualId);

    void updateExistWarning(BeanWarning bw, Long actualId);

    MoResource getOneNodeBaseInfoByNodeId(Long actualId, Long actualDetailId);

    void updateWarningNumByKey(String key);

    void gatherDeadLock(Long cid);

    void gatherMasterAndSlaveStatus(Long cid);
}
