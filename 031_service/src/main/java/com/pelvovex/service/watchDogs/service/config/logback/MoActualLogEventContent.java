/*
 * A log line of an instance operation (LogMoUtil): besides the inherited instance id, content and
 * level it carries the action type code and the id of the user who started the operation.
 */
package com.pelvovex.service.watchDogs.service.config.logback;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MoActualLogEventContent extends LogbackEventContent {
    //操作类型编码
    private Integer type;
    //操作用户id
    private Long userId;
}
