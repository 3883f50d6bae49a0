/*
 * Describes one item under a scheduled job, linked to a parent, with the same restore settings as
 * the tag table object plus status, tag and timing fields.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HiJobTmpVo {

    //定时任务id
    private Long jobId;

    private Long id;

    //父id
    private Long parentId;

    //类型
    private Integer type;

    private String objectName;

    private String execMode; //还原表模式

    private String execSql;  //还原表模式

    private Integer restoreThreadCount; //还原表模式

    private Integer restoreThreadDataCount; //还原表模式

    private Integer status;

    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean tag;

    private Date startTime;

    private Date endTime;
}
