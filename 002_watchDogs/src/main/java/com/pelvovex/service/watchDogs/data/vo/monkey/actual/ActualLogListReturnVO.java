/*
 * One operation on an instance as shown in its log list: who did what and when, with the log
 * lines written while it ran.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import com.pelvovex.service.watchDogs.data.model.MoLogRecordItem;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ActualLogListReturnVO {

    private Long id;

    // 实例id
    private Long moDbActualId;

    // 操作类型
    private Integer type;

    // 操作类型名称
    private String typeName;

    private Long userId;

    // 操作人
    private String userName;

    private String threadId;

    private Date createTime;

    // 日志内容
    private List<MoLogRecordItem> itemList;
}
