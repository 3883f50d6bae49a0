/*
 * Every 40 seconds, once the application is ready and the scheduled flag and project type allow
 * it, this walks the cluster list. For each cluster it calls recordSql, then collectSessions, then
 * recordPrepare. With no @Async it runs on the scheduler's own thread and keeps no state between
 * ticks other than the ready flag.
 */
package com.pelvovex.service.watchDogs.xucm.scheduled;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RecordSqlScheduled {

    private static final Logger log = LoggerFactory.getLogger(RecordSqlScheduled.class);

    @Resource
    private MoDbActualService moDbActualService;
    @Resource
    private MoDbCmService moDbCmService;
    /**
     * False until ApplicationReadyEvent, so ticks that fire before then do nothing.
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

    @Scheduled(fixedRate = 40, timeUnit = TimeUnit.SECONDS)
    public void run() {
        if (!tasksEnabled) {
            return;
        }

        if (!(xgcmEnabled && "eidi".equals(AppConstant.PROJECT_TYPE))) {
            return;
        }

        // The loop works on a local copy of the service's list, and an empty list ends the tick.
        List<MoDbActual> clusterList = new ArrayList<>(moDbActualService.getClusterList());
        if (clusterList.isEmpty()) {
            return;
        }

        // There is no try per cluster, so an exception from any call ends this tick for the
        // remaining clusters.
        for (MoDbActual cc : clusterList) {

            Long cid = cc.getId();

                moDbCmService.recordSql(cid);
                moDbCmService.collectSessions(cid);
                moDbCmService.recordPrepare(cid);
        }

    }
}
