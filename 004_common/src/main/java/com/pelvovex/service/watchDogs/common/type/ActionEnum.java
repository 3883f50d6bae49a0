/*
 * Lists database action types, each with a numeric id and a Chinese display name. It offers
 * lookups by display name or by id, plus a map from name to id. Both lookups scan values() in
 * declaration order and return the first match, or null when nothing matches.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 行为枚举 (和结果集保持一致)
 */
public enum ActionEnum {
    // 操作
    ACTION_READ(0, "查询表数据"),
    ACTION_INSERT(1, "插入表数据"),
    ACTION_UPDATE(2, "更新表数据"),
    ACTION_DELETE(3, "删除表数据"),
    ACTION_EXECUTE(4, "执行过程或函数"),
    // 引用
    ACTION_REF(5, "引用"),
    // 修改数据库
    ACTION_ALT_DB(6,"修改库"),
    // 删除数据库
    ACTION_DROP_DB(7,"删除库"),
    // 修改模式
    ACTION_ALT_SCHE(8,"修改模式"),
    // 删除模式
    ACTION_DROP_SCHE(9,"删除模式"),
    // 创建对象
    ACTION_CREATE(10,"创建对象"),
    // 创建索引
    ACTION_CRE_IDX(11,"创建索引"),
    // 修改索引
    ACTION_ALT_IDX(12,"修改索引"),
    // 删除索引
    ACTION_DROP_IDX(13,"删除索引"),
    // 创建库变更跟踪
    ACTION_TRACE_DB_MODI(14,"创建库变更跟踪"),
    // 删除库变更跟踪
    ACTION_UNTRACE_DB_MODI(15,"删除库变更跟踪"),
    // 创建模式变更跟踪
    ACTION_TRACE_SCHE_MODI(16,"创建模式变更跟踪"),
    // 删除模式变更跟踪
    ACTION_UNTRACE_SCHE_MODI(17,"删除模式变更跟踪"),
    // 创建表变更跟踪
    ACTION_TRACE_TAB_MODI(18,"创建表变更跟踪"),
    // 删除表变更跟踪
    ACTION_UNTRACE_TAB_MODI(19,"删除表变更跟踪"),
    // 创建定时作业
    ACTION_CRE_JOB(20,"创建定时作业"),
    // 修改定时作业
    ACTION_ALT_JOB(21,"修改定时作业"),
    // 删除定时作业
    ACTION_DROP_JOB(22,"删除定时作业"),
    // 创建触发器
    ACTION_CRE_TRIG(23,"创建触发器"),
    // 修改触发器
    ACTION_ALT_TRIG(24,"修改触发器"),
    // 删除触发器
    ACTION_DROP_TRIG(25,"删除触发器"),
    // 修改对象
    ACTION_ALTER(26,"修改对象"),
    // 删除外键约束
    ACTION_DROP_FK(27,"删除外键约束"),
    // 更改对象名
    ACTION_REN_OBJ(28,"更改对象名"),
    // 更改表字段名
    ACTION_REN_COL(29,"更改表字段名"),
    // 设置在线
    ACTION_ONLINE(30,"设置在线"),
    // 设置离线
    ACTION_OFFLINE(31,"设置离线"),
    // 删除对象
    ACTION_DROP(32,"删除对象"),
    ACTION_ENCRYPT(33,"加密对象"),

    // 清空表数据
    ACTION_TRUNC(35,"清空表数据"),
    // 分析表
    ACTION_ANALYZE(36,"分析表"),
    // 收授权限
    ACTION_GRANT(38,"收授权限"),
    // 备份数据
    ACTION_BACKUP(41,"备份数据"),
    // 恢复数据
    ACTION_RESTORE(42,"恢复数据"),
    // 关闭服务
    ACTION_SHUTDOWN(43,"关闭服务"),
    // 创建连接LOGIN
    ACTION_CONNECT(44,"创建连接（LOGIN）"),
    // 设置安全策略
    ACTION_POLICY(47, "设置安全策略"),
    // 取消安全策略
    ACTION_NOPOLICY(48, "取消安全策略"),
    // 设置审计
    ACTION_AUDIT(50, "设置审计"),
    // 不审计
    ACTION_NOAUDIT(51, "取消审计"),
    // 移除审计缓存
    ACTION_RMAUDIT(52, "移除审计缓存"),
    // 锁表
    ACTION_LOCK(53,"锁表"),
    // 提交
    ACTION_COMMIT(54,"提交"),
    // 回滚
    ACTION_ROLLBACK(55,"回滚");

    private Integer id;
    private String name;

    /**
     * 根据名称获取枚举
     *
     * @param name 传进来的参数
     * @return
     */
    public static ActionEnum of(String name) {
        // Matches the display name, not the constant's name, and ignores case; a null or empty
        // name returns null without scanning.
        if (!StringUtils.isEmpty(name)) {
            for (ActionEnum type : values()) {
                if (type.getName().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Returns the display name for an id, not the constant. A null id matches nothing, and neither
     * do ids the enum skips, such as 34; both return null.
     */
    public static String of(Integer id) {
        for (ActionEnum type : values()) {
            if (type.getId().equals(id)) {
                return type.getName();
            }
        }
        return null;
    }

    /**
     * 把行为枚举转换成Map键值对
     *
     * @return
     */
    public static Map<String, Integer> toMap() {
        // A new HashMap is built on every call, so one caller's changes never reach another. Its
        // iteration order does not follow declaration order.
        Map<String, Integer> map = new HashMap<>();
        for (ActionEnum type : values()) {
            map.put(type.name, type.id);
        }
        return map;
    }

    /**
     * The fields are set only here and never changed afterwards.
     */
    private ActionEnum(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
