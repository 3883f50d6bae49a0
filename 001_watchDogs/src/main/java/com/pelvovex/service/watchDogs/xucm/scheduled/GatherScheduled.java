/*
 * Runs periodic collection for each monitored cluster once the application is ready, and only when
 * the scheduled flag and project type allow it. Every 60 seconds mainMonitorTask fetches the
 * cluster list and handles the clusters in parallel. For each cluster it runs discard-message
 * collection, then transaction collection, then node-state checks. Each of these is gated by its
 * on/off switch in the cached config and by its own per-cluster countdown map. A separate
 * 60-second task gathers network and disk I/O usage for each node.
 */
package com.pelvovex.service.watchDogs.xucm.scheduled;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 数据采集定时任务
 */
@Component
public class GatherScheduled {

    private static final Logger log = LoggerFactory.getLogger(GatherScheduled.class);

    /**
     * These three maps hold the remaining ticks per cluster id before the next run of each step.
     * They are concurrent maps because clusters are handled on parallel-stream threads.
     */
    Map<Long, Integer> loopNumMap = new ConcurrentHashMap<>();  // trans loop
    Map<Long, Integer> timeNodeMap = new ConcurrentHashMap<>(); // node status loop
    Map<Long, Integer> discardMap = new ConcurrentHashMap<>();  // discard message loop

    @Resource
    private MoDbActualService moDbActualService;
    @Resource
    private MoDbCmService moDbCmService;
    @Resource
    private ObjCached objCached;

    /**
     * Stays false until ApplicationReadyEvent, so ticks that fire during startup return without
     * doing any work.
     */
    private boolean tasksEnabled = false;
    @Value("${xucm.scheduled.enabled:true}")
    private boolean xgcmEnabled;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // 所有初始化完成后启用定时任务
        enableScheduledTasks();
    }

    private void enableScheduledTasks() {
        tasksEnabled = true;
    }

    /**
     * 定时任务调度
     */
    @Scheduled(fixedRate = 60, timeUnit = TimeUnit.SECONDS)
    @Async("monitorExecutor")
    public synchronized void mainMonitorTask() {
        if (!tasksEnabled) return;
        // Work runs only when the property (default true) is on and PROJECT_TYPE equals the
        // checked literal. Exceptions are logged, so later ticks still run.
        if (xgcmEnabled && "eidi".equals(AppConstant.PROJECT_TYPE)) {
            try {
                handleClusterMonitoring();
            } catch (Exception e) {
                log.error("Gather task error: {}", e.getMessage(), e);
            }
        }
    }

    @Scheduled(fixedRate = 60, timeUnit = TimeUnit.SECONDS)
    @Async("monitorExecutor")
    public void getNioOrDisk() {
        if (!tasksEnabled) return;
        if (xgcmEnabled && "eidi".equals(AppConstant.PROJECT_TYPE)) {
            // There is no try here, so an exception from one node ends this tick for the nodes
            // after it.
            List<DB_CmNodeOID> allIpDao = moDbCmService.getIpDao();
            if (!allIpDao.isEmpty()) {
                for (DB_CmNodeOID dbCmNodeOID : allIpDao) {
                    moDbCmService.getNioUsedDao1m(dbCmNodeOID);
                    moDbCmService.getDiskIoUsedDao1m(dbCmNodeOID);
                }
            }
        }
    }

    /**
     * 集群监控任务（并行处理）
     */
    private void handleClusterMonitoring() {
        List<MoDbActual> clusterList = moDbActualService.getClusterList();
        // forEach on a parallel stream returns only after every cluster has been processed.
        clusterList.parallelStream().forEach(this::processCluster);
    }

    /**
     * 处理单个集群
     */
    private void processCluster(MoDbActual cluster) {
        Long cid = cluster.getId();
        // cfg is null when the cache has no entry for this cluster. The first getter call then
        // throws inside the try below, which logs the error and leaves the other clusters
        // unaffected.
        DB_CmConfig cfg = objCached.getCfg().get(cid);

        // An exception in one step means the later steps for this cluster neither run nor count
        // down on this tick.
        try {
            // 丢弃消息采集
            handleDiscardMessages(cid, cfg);

            // 事务监控
            handleTransactionMonitoring(cid, cfg);

            // 节点状态监控
            handleNodeStatusMonitoring(cid, cfg);

        } catch (Exception e) {
            log.error("Process cluster {} error: {}", cid, e.getMessage(), e);
        }
    }

    /**
     * 处理丢弃消息采集
     */
    private void handleDiscardMessages(Long cid, DB_CmConfig cfg) {
        if ("on".equals(cfg.getOnDiscardMsg())) {
            // The configured interval is multiplied by 60. With 60-second ticks, a value of 1
            // gives a countdown of 60, which means the collection runs every 61 ticks.
            if (needProcess(discardMap, cid, cfg.getIntervalDiscard().intValue() * 60)) {
                moDbCmService.loadDiscardMsg2(cid);
            }
        }
    }

    /**
     * 处理事务监控
     */
    private void handleTransactionMonitoring(Long cid, DB_CmConfig cfg) {
        if ("on".equals(cfg.getOnTrans())) {
            if (needProcess(loopNumMap, cid, cfg.getIntervalTrans().intValue() * 60)) {
                // 清理预警事务缓存
                objCached.warningTransMapRemove(cid + "-");

                // 采集事务
                moDbCmService.gatherMonitorSessionDao(cid);
            }
        }
    }

    /**
     * 处理节点状态监控
     */
    private void handleNodeStatusMonitoring(Long cid, DB_CmConfig cfg) {
        if ("on".equals(cfg.getOnNode())) {
            // Unlike the other two steps, the node interval is passed unscaled. An interval of 2
            // therefore runs this block on every third tick.
            if (needProcess(timeNodeMap, cid, cfg.getIntervalNode())) {
                // 更新节点当前状态
                moDbCmService.updateNodeState(cid);

                // 集群相关预警
                moDbCmService.generateClusterWarningAndEI(cid, cfg);


                // 数据库相关预警

                moDbCmService.generateDbWarningAndEI(cid, cfg.getDbSessionMax());

                // 应用相关预警
                moDbCmService.generateUserWarningAndEI(cid, cfg);

                // 节点相关预警
                moDbCmService.generateNodeWarningAndEI(cid, cfg);

                // 获取会话数
                moDbCmService.getSessionNum(cid);

                // 采集节点状态
                moDbCmService.gatherNodeStateDoLog(cid);

                // 采集节点时间
                moDbCmService.loadNodeTimeDao(cid);


                // 清理该集群在 procMap 中的缓存
                SnmpUtil.procMap.keySet().removeIf(s -> Objects.equals(s, cid));
            }
        }
    }

    /**
     * 判断是否需要处理
     */
    private boolean needProcess(Map<Long, Integer> map, Long cid, int interval) {
        // A new id starts at 0, so the first call returns true and reloads the interval. Each
        // later call decrements the count until it reaches 0. For example, interval 2 yields true,
        // false, false, true.
        map.putIfAbsent(cid, 0);
        if (map.get(cid) <= 0) {
            map.put(cid, interval);
            return true;
        } else {
            map.put(cid, map.get(cid) - 1);
            return false;
        }
    }

}
