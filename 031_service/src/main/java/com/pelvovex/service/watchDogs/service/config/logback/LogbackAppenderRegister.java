/*
 * Attaches one logback appender to each named logger (the Log*Util helpers). Each appender turns
 * the logging event into a LogbackEventContent and hands it to the consumer at the same position
 * in the consumer list, which stores it. The helpers pass their values as log arguments, and the
 * argument layout tells which content type is built:
 *   [recordId, level]                         -> LogbackEventContent (LogHoUtil, LogHiUtil)
 *   [recordId, logStep, level]                -> ExpLogbackEventContent (LogExpUtil)
 *   [recordId, actionTypeCode, userId, level] -> MoActualLogEventContent (LogMoUtil)
 * The content is the formatted message. A failing consumer is reported through the appender's
 * status and does not break the logging call.
 */
package com.pelvovex.service.watchDogs.service.config.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

public class LogbackAppenderRegister {

    private static final String APPENDER_NAME_PREFIX = "DB_APPENDER_";

    private LogbackAppenderRegister() {
    }

    /**
     * 为每个logger添加数据库appender，第i个logger的日志交给第i个consumer处理
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addDatabaseAppender(List<String> loggerNames, List<Consumer> consumers) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        for (int i = 0; i < loggerNames.size() && i < consumers.size(); i++) {
            String loggerName = loggerNames.get(i);
            Logger logger = loggerContext.getLogger(loggerName);
            String appenderName = APPENDER_NAME_PREFIX + loggerName;
            if (logger.getAppender(appenderName) != null) {
                continue;
            }
            DatabaseAppender appender = new DatabaseAppender((Consumer<LogbackEventContent>) consumers.get(i));
            appender.setName(appenderName);
            appender.setContext(loggerContext);
            appender.start();
            logger.addAppender(appender);
        }
    }

    /**
     * 由日志事件构造日志内容
     */
    static LogbackEventContent toContent(ILoggingEvent event) {
        Object[] args = event.getArgumentArray();
        int len = args == null ? 0 : args.length;
        LogbackEventContent content;
        if (len >= 4) {
            MoActualLogEventContent mo = new MoActualLogEventContent();
            mo.setType(toInteger(args[1]));
            mo.setUserId(toLong(args[2]));
            content = mo;
        } else if (len == 3) {
            ExpLogbackEventContent exp = new ExpLogbackEventContent();
            exp.setJobId(toLong(args[0]));
            exp.setJobObjId(toLong(args[1]));
            content = exp;
        } else {
            content = new LogbackEventContent();
        }
        content.setId(len > 0 ? toLong(args[0]) : null);
        content.setContent(event.getFormattedMessage());
        content.setLevel(len > 0 && args[len - 1] != null ? String.valueOf(args[len - 1]) : event.getLevel().toString());
        return content;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(String.valueOf(value));
    }

    private static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(String.valueOf(value));
    }

    private static class DatabaseAppender extends AppenderBase<ILoggingEvent> {

        private final Consumer<LogbackEventContent> consumer;

        DatabaseAppender(Consumer<LogbackEventContent> consumer) {
            this.consumer = consumer;
        }

        @Override
        protected void append(ILoggingEvent event) {
            try {
                consumer.accept(toContent(event));
            } catch (Exception e) {
                addError("写入数据库日志失败", e);
            }
        }
    }
}
