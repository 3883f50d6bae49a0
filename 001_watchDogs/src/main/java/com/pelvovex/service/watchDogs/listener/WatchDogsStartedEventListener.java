/*
 * Hooks database logging into Logback while the Spring application context initialises. Each of
 * four logger classes gets an appender whose consumer writes the event to its own table through a
 * mapper. Logger names and consumers are paired by position, so both lists must keep the same
 * order. Mappers are fetched with SpringUtil.getBean on every event rather than injected, because
 * this event fires before the context has loaded its beans. Database-operation events are grouped
 * per thread by renaming the thread.
 */
package com.pelvovex.service.watchDogs.listener;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.data.model.ExpLog;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordLog;
import com.pelvovex.service.watchDogs.data.model.HoTaskLog;
import com.pelvovex.service.watchDogs.data.model.MoLogRecord;
import com.pelvovex.service.watchDogs.data.model.MoLogRecordItem;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.mapper.mbg.ExpLogMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordLogMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoTaskLogMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoLogRecordItemMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoLogRecordMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaUserMapper;
import com.pelvovex.service.watchDogs.service.config.logback.ExpLogbackEventContent;
import com.pelvovex.service.watchDogs.service.config.logback.LogbackAppenderRegister;
import com.pelvovex.service.watchDogs.service.config.logback.LogbackEventContent;
import com.pelvovex.service.watchDogs.service.config.logback.MoActualLogEventContent;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class WatchDogsStartedEventListener implements ApplicationListener<ApplicationContextInitializedEvent> {

    /**
     * Order is significant: entries 0 to 3 pair with the ho, hi, mo and exp consumers registered
     * below.
     */
    private static final String[] LOGGER_CLASS_NAME = {
            "com.pelvovex.service.watchDogs.common.util.LogHoUtil",
            "com.pelvovex.service.watchDogs.common.util.LogHiUtil",
            "com.pelvovex.service.watchDogs.common.util.LogMoUtil",
            "com.pelvovex.service.watchDogs.common.util.LogExpUtil"
            // 实例化一个logger时，这些appender就会安家
    };

    @Override
    public void onApplicationEvent(ApplicationContextInitializedEvent event) {
        // The raw Consumer array with casts lets the four method references share one list, which
        // LogbackAppenderRegister receives in the same order as the logger names.
        LogbackAppenderRegister.addDatabaseAppender(Arrays.asList(LOGGER_CLASS_NAME),
                Arrays.asList(new Consumer[]{(Consumer<LogbackEventContent>) this::hoRecordLogContent, (Consumer<LogbackEventContent>) this::hiRecordLogContent,
                        (Consumer<LogbackEventContent>) this::moRecordLogContent, (Consumer<LogbackEventContent>) this::expRecordLogContent}));
    }

    /**
     * 记录作业实例执行
     */
    private void hoRecordLogContent(LogbackEventContent log) {
        HoTaskLog hoTaskLog = new HoTaskLog();
        // The event id is stored as the job task id, which links each log line to its task.
        hoTaskLog.setJobTmpTaskId(log.getId());
        hoTaskLog.setContent(log.getContent());
        hoTaskLog.setLevel(log.getLevel());
        hoTaskLog.setCreateTime(new Date());
        SpringUtil.getBean(HoTaskLogMapper.class).insert(hoTaskLog);
    }

    /**
     * 记录作业执行过程
     */
    private void hiRecordLogContent(LogbackEventContent log) {
        HiJobRecordLog hiJobRecordLog = new HiJobRecordLog();
        // The event id is stored as the job record id, so each line is tied to one execution
        // record.
        hiJobRecordLog.setJobRecordId(log.getId());
        hiJobRecordLog.setContent(log.getContent());
        hiJobRecordLog.setLevel(log.getLevel());
        hiJobRecordLog.setCreateTime(new Date());
        SpringUtil.getBean(HiJobRecordLogMapper.class).insert(hiJobRecordLog);
    }

    /**
     * 记录数据库操作日志
     */
    private void moRecordLogContent(LogbackEventContent log) {
        // Only MoActualLogEventContent carries a user id and an action type; any other event
        // reaching this consumer is dropped.
        if (log instanceof MoActualLogEventContent) {
            MoActualLogEventContent originLog = (MoActualLogEventContent) log;
            Thread thread = Thread.currentThread();
            // A thread name without "Mo" marks the first event of a new operation: the thread is
            // renamed and one MoLogRecord header is written, while later events on the same thread
            // skip this block. For example, a thread named "worker-1" becomes "Mo_<millis>", and
            // its next event finds "Mo" in the name and only adds an item.
            if (!thread.getName().contains("Mo")) {
                // 新的线程
                Long userId = originLog.getUserId();

                thread.setName("Mo_" + System.currentTimeMillis());
                MoLogRecord moLogRecord = new MoLogRecord();
                moLogRecord.setUserId(userId);
                moLogRecord.setType(originLog.getType());
                moLogRecord.setTypeName(ResourceEnum.ActionType.getNameByCode(originLog.getType()));
                moLogRecord.setThreadId(thread.getName());
                moLogRecord.setMoDbActualId(originLog.getId());
                // A userId of -1 is recorded as the system user; any other id is looked up in the
                // user table to copy its name.
                moLogRecord.setUserName(userId == -1 ? "系统" :SpringUtil.getBean(RaUserMapper.class).selectByPrimaryKey(userId).getRaUserName());
                SpringUtil.getBean(MoLogRecordMapper.class).insert(moLogRecord);

            }
            MoLogRecordItem moLogRecordItem = new MoLogRecordItem();
            // Line breaks of the form "\r\n" are stripped so the stored item is one line; a lone
            // "\n" is kept.
            moLogRecordItem.setContent(originLog.getContent().replaceAll("\r\n", ""));
            moLogRecordItem.setLevel(originLog.getLevel());
            // The renamed thread name is the only link between these items and their MoLogRecord
            // header.
            moLogRecordItem.setThreadId(thread.getName());
            moLogRecordItem.setCreateTime(new Date());
            SpringUtil.getBean(MoLogRecordItemMapper.class).insert(moLogRecordItem);
        }


    }

    /**
     * 记录作业对象日志
     */
    private void expRecordLogContent(LogbackEventContent log) {
        // Only ExpLogbackEventContent carries the job and job object ids; other events are
        // ignored.
        if (log instanceof ExpLogbackEventContent) {
            ExpLogbackEventContent expLogEvent = (ExpLogbackEventContent) log;
            ExpLog expLog = new ExpLog();
            expLog.setJobId(expLogEvent.getJobId());
            expLog.setJobObjId(expLogEvent.getJobObjId());
            expLog.setContent(expLogEvent.getContent());
            expLog.setLevel(expLogEvent.getLevel());
            expLog.setCreateTime(new Date());
            SpringUtil.getBean(ExpLogMapper.class).insert(expLog);
        }

    }

    public static void main(String[] args) {
    }
}
