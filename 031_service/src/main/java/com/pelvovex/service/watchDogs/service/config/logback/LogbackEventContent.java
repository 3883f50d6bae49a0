/*
 * One log line caught by the database appenders: the record id the line belongs to, the
 * formatted message and the level name that the Log*Util helpers pass as their last argument.
 */
package com.pelvovex.service.watchDogs.service.config.logback;

import lombok.Data;

@Data
public class LogbackEventContent {
    //所属记录id
    private Long id;
    //日志内容
    private String content;
    //日志级别
    private String level;
}
