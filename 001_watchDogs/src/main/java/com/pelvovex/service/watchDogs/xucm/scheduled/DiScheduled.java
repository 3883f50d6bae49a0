/*
 * Every 60 seconds, pushes per-cluster metrics to the cluster's DI endpoints: cluster info with
 * disk totals, session counts, top SQL, SQL cost and per-user session counts. Each metric has its
 * own countdown per cluster. A metric is sent when its countdown is 0 or less, and the countdown
 * is then reset from the cluster's configured interval. After all clusters are handled, every
 * countdown is lowered by one. The same startup flag, property and project-type gate as the other
 * schedulers must pass first.
 */
package com.pelvovex.service.watchDogs.xucm.scheduled;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.service.cm.HttpUtil;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;

import java.util.ArrayList;
import java.util.Arrays;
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

@Component
public class DiScheduled {

    private static final Logger log = LoggerFactory.getLogger(DiScheduled.class);
    /**
     * Each map holds countdowns keyed by cluster id, one map per metric. updateCounters clamps the values
     * at 0.
     */
    private final Map<Long, Integer> loopSessionCountMap = new ConcurrentHashMap<>();
    private final Map<Long, Integer> loopClusterInfoMap = new ConcurrentHashMap<>();
    private final Map<Long, Integer> loopTopSqlMap = new ConcurrentHashMap<>();
    private final Map<Long, Integer> loopSqlCostMap = new ConcurrentHashMap<>();
    private final Map<Long, Integer> loopUserSessionCountMap = new ConcurrentHashMap<>();
    @Resource
    private MoDbActualService moDbActualService;
    @Resource
    private MoDbCmService moDbCmService;
    @Resource
    private ObjCached objCached;
    @Resource
    private HttpUtil httpUtil;

    private boolean tasksEnabled = false;

    @Value("${xucm.scheduled.enabled:true}")
    private boolean xgcmEnabled;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        enableScheduledTasks();
    }

    private void enableScheduledTasks() {
        this.tasksEnabled = true; // 标志位激活
    }

    /**
     * 上送实时数据至DI
     */
    @Async("diExecutor")
    @Scheduled(fixedRate = 60, timeUnit = TimeUnit.SECONDS)
    public synchronized void processDiTasks() {
        // The method is @Async on diExecutor, so the scheduler hands each firing off without
        // waiting, and a run longer than 60 seconds makes the next one wait for it to finish.
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;

        // 获取集群元数据快照
        List<MoDbActual> clusterList = new ArrayList<>(moDbActualService.getClusterList());
        // Returning here also skips updateCounters, so the countdowns hold still while no clusters are
        // listed.
        if (clusterList.isEmpty()) return;

        // 遍历所有集群
        for (MoDbActual cc : clusterList) {
            Long cid = cc.getId();

            // 确保计数器存在（幂等操作）
            loopSessionCountMap.putIfAbsent(cid, 0);
            // A new cluster starts at 0 for every metric, so each metric is sent on the first run
            // in which DI is on.
            loopClusterInfoMap.putIfAbsent(cid, 0);
            loopTopSqlMap.putIfAbsent(cid, 0);
            loopSqlCostMap.putIfAbsent(cid, 0);
            loopUserSessionCountMap.putIfAbsent(cid, 0);

            // 获取配置
            DB_CmConfig cfg = objCached.getCfg().get(cid);
            // 检查DI开关是否开启
            if (!"on".equals(cfg.getOnDi())) {
                // Clusters with DI off keep their counters, which updateCounters holds at 0, so turning DI
                // on sends every metric on the next run.
                continue;
            }
            String clusterName = cfg.getClusterName();
            String uri = cfg.getDiUri();
            String[] diUriStr = null;
            if (StringUtils.isNotBlank(uri)) {
                // Endpoints are separated by semicolons: a;b gives two targets, and each metric
                // below goes to both. A blank URI leaves this null, so nothing is sent, but the
                // countdowns still reset.
                diUriStr = uri.split(";");
            }

            // 集群信息处理
            if (loopClusterInfoMap.get(cid) <= 0) {
                // The reset happens before the decrement. With an interval of 3, the countdown is
                // set to 3 here, and updateCounters lowers it to 2, 1 and 0 over this run and the next two,
                // so a send comes every third run. An interval of 0 or less sends every run.
                loopClusterInfoMap.put(cid, cfg.getIntervalClusterInfo());
                float allUsed = 0f, allTotal = 0f;
                // 集群下多个节点磁盘的总磁盘和使用量
                List<Double> returnList = moDbCmService.getOneNodeDiskUsedRate(cid);
                // Exactly two values are read as used and total disk across the nodes. Any other
                // size falls back to getUsedDisk for the cluster and getDskSize.
                if (returnList.size() == 2) {
                    allUsed = returnList.get(0).floatValue();
                    allTotal = returnList.get(1).floatValue();
                } else {
                    allUsed = moDbCmService.getUsedDisk(cid);
                    allTotal = moDbCmService.getDskSize();
                }
                // allUsed and allTotal are reassigned above, so the lambda needs effectively final
                // copies to capture.
                float finalAllTotal = allTotal;
                float finalAllUsed = allUsed;
                if (!Objects.isNull(diUriStr)) {
                    Arrays.stream(diUriStr).forEach(diUri -> httpUtil.sendClusterInfo(diUri, clusterName, moDbCmService.getClusterInfo(cid), finalAllTotal, finalAllUsed));
                }
            }

            // 会话数处理
            if (loopSessionCountMap.get(cid) <= 0) {
                loopSessionCountMap.put(cid, cfg.getIntervalSessionCount());
                if (!Objects.isNull(diUriStr)) {
                    Arrays.stream(diUriStr).forEach(diUri -> {
                        // These three counts are queried again for each endpoint, not once per
                        // cluster.
                        Integer clusterConCount = moDbCmService.getSessionCount(cid);
                        String nodesConCount = moDbCmService.getNodesConCount(cid);
                        Integer nodesCount = moDbCmService.getNodesCount(cid);
                        httpUtil.sendSessionCount(diUri, clusterName, clusterConCount, nodesConCount, nodesCount);
                    });
                }
            }
            // TopSql处理
            if (loopTopSqlMap.get(cid) <= 0) {
                loopTopSqlMap.put(cid, cfg.getIntervalTopSql());
                if (!Objects.isNull(diUriStr)) {
                    Arrays.stream(diUriStr).forEach(diUri -> httpUtil.sendTopSql(diUri, clusterName, moDbCmService.getTopSql(cid)));
                }
            }
            // SqlCost处理
            if (loopSqlCostMap.get(cid) <= 0) {
                loopSqlCostMap.put(cid, cfg.getIntervalSqlCost());
                if (!Objects.isNull(diUriStr)) {
                    Arrays.stream(diUriStr).forEach(diUri -> httpUtil.sendSqlTime(diUri, clusterName, moDbCmService.getSqlCost(cid)));
                }
            }
            // UserSessionCount处理
            if (loopUserSessionCountMap.get(cid) <= 0) {
                loopUserSessionCountMap.put(cid, cfg.getIntervalUserSessionCount());
                if (!Objects.isNull(diUriStr)) {
                    Arrays.stream(diUriStr).forEach(diUri -> httpUtil.sendUserSessionCount(diUri, clusterName, moDbCmService.getUserSessionCount(cid)));
                }
            }
        }

        updateCounters(loopClusterInfoMap, loopSessionCountMap, loopTopSqlMap, loopSqlCostMap, loopUserSessionCountMap);
    }


    /**
     * Lowers each countdown by one and clamps it at 0, so 2 becomes 1 and 0 stays 0.
     */
    private void updateCounters(Map<Long, Integer>... maps) {
        //更新计数器
        for (Map<Long, Integer> map : maps) {
            map.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        }
    }
}
