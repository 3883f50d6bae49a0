/*
 * Holds the settings of one database export task: task id, database id, slice size, export mode,
 * export SQL and target path. @Data adds equals, hashCode and toString, and the explicit accessors
 * take the place of the generated ones.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;

/**
 * 数据库导出任务配置信息
 **/
@Data
public class SaveSettings {
    /**
     * 任务id
     */
    private Long id;

    /**
     * 数据库id
     */
    private Long objId;

    /**
     * 切割大小
     */
    private Integer docSliceSize;

    /**
     * 导出模式
     */
    private Integer expMode;

    /**
     * 导出sql
     */
    private String expSql;

    /**
     * 存储路径
     */
    private String goalPath;

    public Long getId() {
        return id;
    }

    public Long getObjId() {
        return objId;
    }

    /**
     * The numeric settings are boxed, so an unset slice size or export mode is returned as null
     * and must be checked before unboxing.
     */
    public Integer getDocSliceSize() {
        return docSliceSize;
    }

    public Integer getExpMode() {
        return expMode;
    }

    public String getExpSql() {
        return expSql;
    }

    public String getGoalPath() {
        return goalPath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    public void setDocSliceSize(Integer docSliceSize) {
        this.docSliceSize = docSliceSize;
    }

    public void setExpMode(Integer expMode) {
        this.expMode = expMode;
    }

    /**
     * The SQL text is stored as given, with no check or trimming here.
     */
    public void setExpSql(String expSql) {
        this.expSql = expSql;
    }

    public void setGoalPath(String goalPath) {
        this.goalPath = goalPath;
    }
}
