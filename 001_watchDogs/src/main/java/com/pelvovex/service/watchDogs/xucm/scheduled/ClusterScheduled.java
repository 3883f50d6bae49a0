/*
 * Runs the periodic cluster-management jobs on Spring's scheduler, and each job is a thin call
 * into MoDbCmService. A job does nothing unless three gates pass: a flag that is switched on only
 * once the application has finished starting, the xucm.scheduled.enabled property (true when
 * unset), and AppConstant.PROJECT_TYPE equal to eidi. The daily jobs run at 22:30 and the others
 * every 5, 10 or 30 minutes.
 */
package com.pelvovex.service.watchDogs.xucm.scheduled;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualService;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.service.cm.HttpUtil;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;

import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ClusterScheduled {

    private static final Logger log = LoggerFactory.getLogger(ClusterScheduled.class);

    @Resource
    private MoDbActualService moDbActualService;
    @Resource
    private MoDbCmService moDbCmService;
    @Resource
    private ObjCached objCached;
    @Resource
    private HttpUtil httpUtil;

    /**
     * This flag stays false until onApplicationReady runs, so cron firings that come during
     * startup return at once.
     */
    private boolean tasksEnabled = false;

    @Value("${xucm.scheduled.enabled:true}")
    private boolean xgcmEnabled;

    /**
     * The handler fires on ApplicationReadyEvent, after the context has been refreshed, and opens
     * the gate for every job in this class.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        enableScheduledTasks();
    }

    private void enableScheduledTasks() {
        this.tasksEnabled = true; // 标志位激活
    }

    /**
     * This is a six-field Spring cron: second 0, minute 30, hour 22, every day. writeTableData
     * fires at the same moment.
     */
    @Scheduled(cron = "0 30 22 * * *")
    public void clusterDailyTask() {
        if (!tasksEnabled ||!xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        // One try covers the whole run. writeDb goes first, then the per-cluster work. An
        // exception from any cluster stops the loop for the clusters after it, and it is only
        // logged.
        try {
            //历史数据当日定时将用户表中相关信息汇总到月表
            moDbCmService.writeDb();
            List<MoDbActual> clusterList = moDbActualService.getClusterList();
            for (MoDbActual cmCluster : clusterList) {
                //历史数据当日定时将本集群时表中相关信息汇总到日表
                moDbCmService.writeOneDb(cmCluster.getId());
                //定时获取实例节点信息
                moDbCmService.gatherMonitorNodeDao(cmCluster.getId());
            }
        } catch (Exception e) {
            log.error("集群定时任务执行失败", e);
        }
    }

    @Scheduled(cron = "0 30 22 * * *")
    public void writeTableData() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.writeTableData();
    }

    /**
     * The job fires every 10 minutes on the minute. Unlike clusterDailyTask, this job and the ones
     * below have no try, so their exceptions go to the scheduler.
     */
    @Scheduled(cron = "0 */10 * * * *")
    public void getAndSaveRunInfo() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.getAndSaveRunInfo();
    }
    @Scheduled(cron = "0 */5 * * * *")
    public void saveReportSession() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.saveReportSession();
    }

    @Scheduled(cron = "0 */30 * * * *")
    public void gather19002Exception() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.gather19002Exception();
    }

    @Scheduled(cron = "0 */30 * * * *")
    public void checkProcList() throws IOException {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.checkProcList();
    }

    @Scheduled(cron = "0 */10 * * * *")
    public void checkNodeList() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.checkNodeList();
    }

    @Scheduled(cron = "0 */5 * * * *")
    public void checkClusterList() {
        if (!tasksEnabled || !xgcmEnabled || !"eidi".equals(AppConstant.PROJECT_TYPE)) return;
        moDbCmService.checkClusterList();
    }

}
