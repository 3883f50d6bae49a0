/*
 * What the connected user may read from a source database, as the job page shows it before a
 * migration: metadata (tables), views, triggers, procedures (execute), events and indexes. Every
 * flag starts false; a metadata provider sets those the user's privileges allow.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.user;

import lombok.Data;

@Data
public class BaseUserPermission {

    // 元数据（表）
    private boolean metadata;

    // 视图
    private boolean view;

    // 触发器
    private boolean trigger;

    // 存储过程/函数
    private boolean execute;

    // 事件
    private boolean event;

    // 索引
    private boolean index;
}
