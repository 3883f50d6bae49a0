/*
 * Records how one field's source type is turned into a target type, with the target's length,
 * precision and scale and the record's creation and update times. Lombok's @Data supplies equals,
 * hashCode and toString. The hand-written accessors stand in place of the ones @Data would
 * generate, because Lombok skips methods that already exist.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 字段类型转换明细
 **/
@Data
public class RaFieldDetail extends BaseModel<Long> {
    /**
     * 字段id
     */
    private Long fieldId;

    /**
     * 原始字段类型
     */
    private String sourceFieldType;

    /**
     * 目标字段类型
     */
    private String targetFieldType;

    /**
     * 目标字段长度
     */
    private Integer targetFieldLength;

    /**
     * 目标字段精度
     */
    private Integer targetFieldAccuracy;

    /**
     * 目标字段标度
     */
    private Integer targetFieldScale;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改时间
     */
    private Date updateTime;

    public Long getFieldId() {
        return fieldId;
    }

    public String getSourceFieldType() {
        return sourceFieldType;
    }

    public String getTargetFieldType() {
        return targetFieldType;
    }

    /**
     * Length, precision and scale are boxed Integers, so any of them may be null; unboxing one
     * without a null check throws NullPointerException.
     */
    public Integer getTargetFieldLength() {
        return targetFieldLength;
    }

    public Integer getTargetFieldAccuracy() {
        return targetFieldAccuracy;
    }

    public Integer getTargetFieldScale() {
        return targetFieldScale;
    }

    /**
     * The getter hands back the stored Date itself, and Date is mutable, so a caller that changes
     * it also changes this record.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public void setSourceFieldType(String sourceFieldType) {
        this.sourceFieldType = sourceFieldType;
    }

    public void setTargetFieldType(String targetFieldType) {
        this.targetFieldType = targetFieldType;
    }

    public void setTargetFieldLength(Integer targetFieldLength) {
        this.targetFieldLength = targetFieldLength;
    }

    public void setTargetFieldAccuracy(Integer targetFieldAccuracy) {
        this.targetFieldAccuracy = targetFieldAccuracy;
    }

    public void setTargetFieldScale(Integer targetFieldScale) {
        this.targetFieldScale = targetFieldScale;
    }

    /**
     * The caller's Date instance is stored as is, so later changes to it by the caller show up
     * here.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
