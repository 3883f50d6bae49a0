/*
 * Request body for creating or renaming an export or import job: the job's name, the directory the
 * files go to or come from, and the connection it reads or writes. The service copies its
 * properties into ExpJobQuest, with jobName as taskname and file as goalPath.
 */
package com.pelvovex.service.watchDogs.data.vo.expt;

import lombok.Data;

@Data
public class ExpJobQuestVO {

    // 任务id，修改时传入
    private Long id;

    // 任务名称
    private String jobName;

    // 任务名称（由jobName填入）
    private String taskname;

    // 文件目录
    private String file;

    // 目标路径（由file填入）
    private String goalPath;

    // 连接id
    private Long sourceConnectionId;
}
