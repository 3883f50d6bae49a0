/*
 * Computes upcoming fire times of a cron expression so a client can preview a schedule.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.quartz.SchedulerManager;
import com.pelvovex.service.watchDogs.data.vo.rabbit.schedule.CronInfoVO;

import java.text.ParseException;
import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rabbit/schedule")
public class RaScheduleController {
    @PostMapping("/last/five")
    public ResultResponse<?> last5(@RequestBody CronInfoVO cronInfoVO){
        List<String> res = null;
        try {
            // Asks SchedulerManager for the next 5 execution times of the crontab within the
            // body's start and end time. A ParseException yields a failure response rather than an
            // error.
            res = SchedulerManager.getNextExecTime(cronInfoVO.getCrontab(), cronInfoVO.getStartTime(), cronInfoVO.getEndTime(), 5);
        } catch (ParseException e) {
            return ResultResponse.failed("生成失败");
        }
        return ResultResponse.success(res);
    }
}
