/*
 * Adds two Long counts, objectCount and tagCount, on top of the inherited ImpJobTmp fields.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hashing compare only objectCount and tagCount, ignoring every inherited ImpJobTmp
 * field.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class ImpSchemaListVo extends ImpJobTmp {
    /**
     * 对象数
     */
    private Long objectCount;

    /**
     * 任务组 标签数
     */
    private Long tagCount;

    public Long getObjectCount() {
        return this.objectCount;
    }

    public Long getTagCount() {
        return this.tagCount;
    }

    public void setObjectCount(Long objectCount) {
        this.objectCount = objectCount;
    }

    public void setTagCount(Long tagCount) {
        this.tagCount = tagCount;
    }

}
