/*
 * Holds one object of an assessed database: its type, name, schema, DDL, row and size figures, and
 * audit fields, keyed by BaseModel's Long id. Lombok adds accessors, a builder, and equality that
 * also compares BaseModel state.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import org.mybatis.extend.generic.model.BaseModel;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 迁移评估-评估库对象信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Builder
public class MigrationAssessmentObjectInfo extends BaseModel<Long> {

    private Long parentId;  //父Id
    private Long schemaId;
    private String objectType;
    private String objectName;
    private Date createTime;
    private Long createId;
    private Long updateId;
    private Date updateTime;
    private Long tableRow;
    private Long tableSize;
    private String objectDdl;
    private String tableName;
    private String objectNameSub;
    private String srcField;
    private String schemaName;
    private String validStatus;
    /**
     * Unlike the boxed fields, this int reads 0, not null, when the builder leaves it unset.
     */
    private int bigColumnStatus;
    private String bigColumnStr;
}
