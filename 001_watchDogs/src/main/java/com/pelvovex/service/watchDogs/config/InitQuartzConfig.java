/*
 * At startup, brings up the shared scheduler and the metric manager, then restarts the stored jobs
 * that are flagged for it. Jobs are selected by example with two boolean flags. Each matching job
 * that has a non-null way is passed to startCron one at a time. It runs at order 4, after the
 * schema upgrade at order 2.
 */
package com.pelvovex.service.watchDogs.config;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.quartz.SchedulerManager;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobService;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.service.monkey.metric.MoMetricManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 4)
public class InitQuartzConfig implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(InitQuartzConfig.class);


    @Autowired
    private HiJobService hiJobService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        log.info("------初始化定时器");
        // 启动定时
        SchedulerManager.init();
        MoMetricManager.run();
        // 查询需要启动的定时任务
        HiJob hiJob = new HiJob();
        // Both flags must be true for a job to be selected, because the probe object matches on
        // every field that is set.
        hiJob.setJobBackup(true);
        hiJob.setTimeCronRun(true);
        List<HiJob> hiJobList = hiJobService.select(hiJob);
        if (CollectionUtil.isEmpty(hiJobList)) {
            // An empty result skips only the job loop. The scheduler and the metric manager have
            // already been started by this point.
            return;
        }
        // 启动定时任务
        for (HiJob hiJob1 : hiJobList) {
            // Jobs whose way is null are skipped quietly, with no log entry.
            if (hiJob1.getWay() != null) {
                log.info("---启动定时任务,jobId:{}", hiJob1.getId());
                ResultResponse<?> result = hiJobService.startCron(0L, hiJob1.getId());
                // A failed start is only logged. The loop moves on to the remaining jobs, and
                // startup continues.
                if (result.getCode() != RequestCodeEnum.SUCCESS.getCode()) {
                    log.error("---定时任务启动报错,jobId:{}, 错误信息：{}", hiJob1.getId(), result.getMsg());
                }
            }
        }
        log.info("------初始化定时器完毕");
    }

}
