/*
 * One row of a job's run records as listed on the page: the record id and time, the status and way
 * as display names, and the directory or file of the backup.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.jobRecord;

import lombok.Data;

import java.util.Date;

@Data
public class HiJobRecordListVO {

    private Long id;

    // 创建时间
    private Date createTime;

    // 状态名称
    private String status;

    // 方式名称
    private String way;

    // 文件目录
    private String fileDir;
}
