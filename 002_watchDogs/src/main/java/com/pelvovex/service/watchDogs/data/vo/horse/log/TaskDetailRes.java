/*
 * One job object of a task log's detail list: its type, source and target schema and object, its
 * status, start and finish times and how long it took. The type and status names are read from
 * the codes, so they also reach the export sheet when the row is copied into TaskDetailExport.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.log;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import lombok.Data;

import java.util.Date;

@Data
public class TaskDetailRes {

    private Long id;

    // 作业模板id
    private Long jobTmpId;

    // 对象类型
    private Integer type;

    // 源模式
    private String srcSchemaName;

    // 源对象
    private String srcObjectName;

    // 目标模式
    private String destSchemaName;

    // 目标对象
    private String destObjectName;

    // 状态
    private Integer status;

    // 开始时间
    private Date startTime;

    // 完成时间
    private Date finishTime;

    // 执行时长，查询得到秒数
    private String duration;

    /**
     * 对象类型名称
     */
    public String getTypeName() {
        return BaseEnum.JobTmpType.getNameByCode(type);
    }

    /**
     * 状态名称
     */
    public String getStatusName() {
        JobStatusEnum statusEnum = JobStatusEnum.getEnumByStatus(status);
        return statusEnum == null ? null : statusEnum.getRemark();
    }
}
