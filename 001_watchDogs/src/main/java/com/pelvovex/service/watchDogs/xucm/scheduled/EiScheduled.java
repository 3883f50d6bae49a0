/*
 * Every 60 seconds, runs per-cluster monitoring in parallel. The work is a countdown-driven
 * loadSny reload, session wait and maximum-session reports sent to the EI endpoints when the EI
 * switch is on, and clearing of cached warnings whose status is false. Each cleared warning is
 * marked in the service and re-sent with event level 0. Warnings sit in the shared
 * objCached.QxWarning map, under keys that start with the cluster id and a colon. The usual
 * startup flag, property and project-type gate must pass first.
 */
package com.pelvovex.service.watchDogs.xucm.scheduled;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.NodeBaseInfoDTO;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.service.cm.HttpUtil;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
public class EiScheduled {

    private static final Logger log = LoggerFactory.getLogger(EiScheduled.class);
    /**
     * Holds a countdown per cluster id for loadSny. It is lowered both in handleSyncToolMonitoring
     * and in updateSnyCounters.
     */
    Map<Long, Integer> snyLoopNumMap = new ConcurrentHashMap<>();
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
     * 定时任务：综合性监控
     */
    @Async("eiExecutor")
    @Scheduled(fixedRate = 60, timeUnit = TimeUnit.SECONDS)
    public synchronized void mainEiTask() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;

        List<MoDbActual> clusterList = moDbActualService.getClusterList();
        // parallelStream handles the clusters concurrently, and forEach returns only after all of
        // them finish, so updateSnyCounters sees every cluster's update.
        clusterList.parallelStream().forEach(this::processCluster);

        // SNY计时器更新
        updateSnyCounters();
    }

    private void processCluster(MoDbActual cluster) {
        Long cid = cluster.getId();
        DB_CmConfig config = objCached.getCfg().get(cid);

        handleSyncToolMonitoring(cid, config); // 同步工具监控
        handleSessionMonitoring(cid, config);// 会话监控
        handleWarningProcessing(cid, config);// 预警处理
    }

    private void handleSyncToolMonitoring(Long cid, DB_CmConfig config) {
        // The first time a cluster is seen, the interval is stored without a load. After that,
        // this line subtracts one and updateSnyCounters subtracts another. With an interval of 4
        // the countdown goes 4, then 3→2, then 1→0, which calls loadSny and resets it to 4.
        if (snyLoopNumMap.compute(cid, (k, v) -> v == null ? config.getIntervalSny() : v - 1) <= 0) {
            moDbCmService.loadSny(cid);
            snyLoopNumMap.put(cid, config.getIntervalSny());
        }
    }

    private void handleSessionMonitoring(Long cid, DB_CmConfig config) {
        // 仅在开关开启时处理
        if ("on".equals(config.getOnEi())) {
            // Both reports go to every semicolon-separated EI URI. With a blank URI the data is
            // still fetched but nothing is sent.
            sendSessionWaitInfo(cid, config);
            sendSessionCountInfo(cid, config);
        }
    }

    /**
     * Builds a map of node id to URL for the cluster's nodes. If two nodes share an id, the later
     * URL wins instead of toMap throwing.
     */
    private void sendSessionWaitInfo(Long cid, DB_CmConfig config) {
        // 获取会话等待数据集
        List<Map<String, Object>> sessionWait = moDbCmService.getSessionWait(cid);
        // 构建节点URL映射
        Map<Long, String> nodeBaseInfo = moDbCmService.getNodeBaseInfoByCid(cid).stream()
                .collect(Collectors.toMap(
                        NodeBaseInfoDTO::getNodeId,
                        NodeBaseInfoDTO::getUrl,
                        (oldVal, newVal) -> newVal // 合并冲突策略
                ));

        String eiUri = config.getEiUri();
        // 分发会话等待信息
        if (StringUtils.isNotBlank(eiUri)) {
            Arrays.stream(eiUri.split(";"))
                    .forEach(uri -> httpUtil.sendSessionWait(
                            uri, sessionWait, config.getEiDataFrom(),
                            cid, config.getEiSessionWait(),
                            nodeBaseInfo
                    ));
        }
    }

    private void sendSessionCountInfo(Long cid, DB_CmConfig config) {
        // 获取最大会话数统计
        List<Map<String, Object>> sessionNum = moDbCmService.getSessionNumDb(cid);
        String eiUri = config.getEiUri();
        if (StringUtils.isNotBlank(eiUri)) {
            Arrays.stream(eiUri.split(";"))
                    .forEach(uri -> httpUtil.sendSessionMaxNum(
                            uri, sessionNum, cid,
                            config.getEiDataFrom(),
                            config.getEiSessionMaxNum() // 最大会话数阈值
                    ));
        }
    }

    private void handleWarningProcessing(Long cid, DB_CmConfig config) {
        // 全局预警加载检查
        if (objCached.QxWarning.isEmpty()) {
            // loadEiWarning is called only when the whole shared warning map is empty, not once
            // per cluster.
            moDbCmService.loadEiWarning();
        }

        // 处理当前集群预警
        processClusterWarnings(cid, config);
    }

    private void processClusterWarnings(Long cid, DB_CmConfig config) {
        Iterator<Map.Entry<String, Map<String, Boolean>>> iterator =
                objCached.QxWarning.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Boolean>> entry = iterator.next();
            // The colon stops cluster 1 from matching cluster 12's keys, because 12: does not
            // start with 1:.
            if (entry.getKey().startsWith(cid + ":")) {
                processWarningEntry(entry, config, iterator);
            }
        }
    }

    private void processWarningEntry(Map.Entry<String, Map<String, Boolean>> entry,
                                     DB_CmConfig config, Iterator<?> iterator) {
        // removeIf drops each item that handleWarningItem reports as handled. An exception is
        // logged by message only and the item is kept, so it is handled again on a later run.
        entry.getValue().entrySet().removeIf(e -> {
            try {
                return handleWarningItem(e.getKey(), e.getValue(), config);
            } catch (Exception ex) {
                log.error("Warning processing failed: {}", ex.getMessage());
                return false;
            }
        });

        // 清理空条目
        if (entry.getValue().isEmpty()) {
            // The outer entry is removed through the iterator that processClusterWarnings is
            // walking.
            iterator.remove();
        }
    }

    private boolean handleWarningItem(String qxStr, Boolean status, DB_CmConfig config) {
        // 状态为 false 的预警项处理后移除
        if (status == false) {
            // The item key is JSON text for QX_Fields. updateWarningByKey gets its KIndex, and
            // event level 0 is set before the warning is sent.
            QX_Fields qxFields = JSONObject.parseObject(qxStr, QX_Fields.class);
            moDbCmService.updateWarningByKey(qxFields.getKIndex());
            qxFields.setEVENT_LEVEL("0");
            notifyExternalSystems(qxFields, config);
            return true;
        }
        return false;
    }

    private void notifyExternalSystems(QX_Fields qxFields, DB_CmConfig config) {
        String eiUri = config.getEiUri();
        if (StringUtils.isNotBlank(eiUri)) {
            Arrays.stream(eiUri.split(";"))
                    .forEach(uri -> httpUtil.sendInfo(uri, qxFields));
        }
    }

    private void updateSnyCounters() {
        // This is the second decrement per run, clamped at 0 so a counter never goes negative.
        snyLoopNumMap.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
    }
}
