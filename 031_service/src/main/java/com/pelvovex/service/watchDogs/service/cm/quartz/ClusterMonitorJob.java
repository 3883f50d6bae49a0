/*
 * Runs one cluster's scheduled metric push. Quartz calls execute, which reads the cluster id and
 * job type from the job data and picks the matching action from a fixed table. That action fetches
 * the cluster's figures from MoDbCmService and sends them through HttpUtil. The table is built
 * once in the constructor, and its lambdas read the injected fields only when they run, so
 * injection after construction is enough.
 */
package com.pelvovex.service.watchDogs.service.cm.quartz;

import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.service.cm.HttpUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClusterMonitorJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(ClusterMonitorJob.class);
    /**
     * Keyed by the jobType string that ClusterScheduleManager puts into the job data, and
     * read-only once the constructor ends.
     */
    private final Map<String, BiConsumer<Long, MoDbCmService>> JOB_ACTIONS;

    /**
     * 定义任务类型及其对应的逻辑
     */
    public ClusterMonitorJob() {
        Map<String, BiConsumer<Long, MoDbCmService>> tempMap = new HashMap<>();
        // Health report items: three readings are sent with the first flag false, while the
        // screen_di entry sends the same three with true.
        tempMap.put("health_di", (cid, service) -> {
            Float gstoreSizeYesterDay = moDbCmService.getGstoreSizeYesterDay(cid);
            Float slowSqlCountYesterDay = moDbCmService.getSlowSqlCountYesterDay(cid);
            Float maxConnRecentlyDay = moDbCmService.getMaxConnRecentlyDay(cid);
            // 获取健康报告体检项
            httpUtil.sendGstoreSize(false,cid, gstoreSizeYesterDay);
            httpUtil.sendSlowSqlCount(false,cid,slowSqlCountYesterDay);
            httpUtil.sendConnMaxCount(false,cid,maxConnRecentlyDay);
        });

        tempMap.put("screen_di", (cid, service) -> {
            Float gstoreSizeYesterDay = moDbCmService.getGstoreSizeYesterDay(cid);
            Float slowSqlCountYesterDay = moDbCmService.getSlowSqlCountYesterDay(cid);
            Float maxConnRecentlyDay = moDbCmService.getMaxConnRecentlyDay(cid);
            // 获取初版大屏体检项
            httpUtil.sendGstoreSize(true,cid,gstoreSizeYesterDay);
            httpUtil.sendSlowSqlCount(true,cid,slowSqlCountYesterDay);
            httpUtil.sendConnMaxCount(true,cid,maxConnRecentlyDay);
        });

        // The mini screen sends the table count instead of the slow SQL and connection figures,
        // and it goes through the *Small senders.
        tempMap.put("small_screen_di", (cid, service) -> {
            Float gstoreSizeYesterDay = moDbCmService.getGstoreSizeYesterDay(cid);
            Integer tableNumYesterDay = moDbCmService.getTableNumYesterDay(cid);
            // 获取迷你大屏体检项
            httpUtil.sendGstoreSizeSmall(true, cid, gstoreSizeYesterDay);
            httpUtil.sendTableNumSmall(true,cid,tableNumYesterDay);
        });
        JOB_ACTIONS = Collections.unmodifiableMap(tempMap);
    }

    @Autowired
    private MoDbCmService moDbCmService;

    @Autowired
    private HttpUtil httpUtil;

    @Override
    public void execute(JobExecutionContext context) {
        // The merged map combines JobDetail and trigger data, with trigger entries winning on a
        // clash; ClusterScheduleManager stores both keys on the JobDetail.
        JobDataMap data = context.getMergedJobDataMap();
        Long cid = data.getLong("cid");
        String jobType = data.getString("jobType");

        // A jobType with no entry, including null, yields no action, so the run ends without doing
        // anything or logging.
        BiConsumer<Long, MoDbCmService> action = JOB_ACTIONS.get(jobType);
        if (action != null) {
            try {
                action.accept(cid, moDbCmService); // 传递服务实例
            } catch (Exception e) {
                // The failure is logged and swallowed, so Quartz sees the run as a normal
                // completion.
                log.error("任务执行失败 CID:{} Type:{}", cid, jobType, e);
            }
        }
    }
}
