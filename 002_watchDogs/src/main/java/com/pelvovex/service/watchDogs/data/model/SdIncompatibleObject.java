/*
 * Describes one source-database object flagged as incompatible. It records the object's type and
 * name, a text explaining the incompatibility, and the DDL on the source side next to the DDL for
 * the target side. assessmentInfoId links the row to a parent source-detail record by id only; no
 * object reference is held here. The class is a mutable bean, and equals and hashCode cover every
 * field including id. Two rows that describe the same object but carry different ids are therefore
 * unequal.
 */
package com.pelvovex.service.watchDogs.data.model;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

@ApiOperation("源库详情-重点关注对象-不兼容对象")
public class SdIncompatibleObject {


    /**
     * Record identifier with no annotation and no API description. As a boxed Long it stays null
     * until set, and equals and hashCode treat that null as an ordinary value.
     */
    private Long id;

    @ApiModelProperty("源库详情Id")
    private Long assessmentInfoId;

    @ApiModelProperty("对象类型")
    private String objectType;

    @ApiModelProperty("对象名")
    private String objectName;

    @ApiModelProperty("不兼容详情")
    private String incompatibleDetail;

    /**
     * Source and target DDL are kept as separate full strings so both statements can be shown side
     * by side; this class derives neither from the other.
     */
    @ApiModelProperty("源对象DDL")
    private String sourceObjectDdl;

    @ApiModelProperty("目的对象DDL")
    private String targetObjectDdl;
    public Long getId() {
        return this.id;
    }

    public Long getAssessmentInfoId() {
        return this.assessmentInfoId;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public String getObjectName() {
        return this.objectName;
    }

    public String getIncompatibleDetail() {
        return this.incompatibleDetail;
    }

    public String getSourceObjectDdl() {
        return this.sourceObjectDdl;
    }

    public String getTargetObjectDdl() {
        return this.targetObjectDdl;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAssessmentInfoId(Long assessmentInfoId) {
        this.assessmentInfoId = assessmentInfoId;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setIncompatibleDetail(String incompatibleDetail) {
        this.incompatibleDetail = incompatibleDetail;
    }

    public void setSourceObjectDdl(String sourceObjectDdl) {
        this.sourceObjectDdl = sourceObjectDdl;
    }

    public void setTargetObjectDdl(String targetObjectDdl) {
        this.targetObjectDdl = targetObjectDdl;
    }

    /**
     * Null-safe value comparison of all seven fields in declaration order, stopping at the first
     * difference. other.canEqual(this) keeps the result symmetric when a subclass overrides
     * canEqual. Long ids compare by value, so two separately boxed 5L ids are equal.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SdIncompatibleObject)) return false;
        SdIncompatibleObject other = (SdIncompatibleObject)o;
        if (!other.canEqual(this)) return false;
        Object this$id = getId(), other$id = other.getId();
        if ((this$id == null) ? (other$id != null) : !this$id.equals(other$id)) return false;
        Object this$assessmentInfoId = getAssessmentInfoId(), other$assessmentInfoId = other.getAssessmentInfoId();
        if ((this$assessmentInfoId == null) ? (other$assessmentInfoId != null) : !this$assessmentInfoId.equals(other$assessmentInfoId)) return false;
        Object this$objectType = getObjectType(), other$objectType = other.getObjectType();
        if ((this$objectType == null) ? (other$objectType != null) : !this$objectType.equals(other$objectType)) return false;
        Object this$objectName = getObjectName(), other$objectName = other.getObjectName();
        if ((this$objectName == null) ? (other$objectName != null) : !this$objectName.equals(other$objectName)) return false;
        Object this$incompatibleDetail = getIncompatibleDetail(), other$incompatibleDetail = other.getIncompatibleDetail();
        if ((this$incompatibleDetail == null) ? (other$incompatibleDetail != null) : !this$incompatibleDetail.equals(other$incompatibleDetail)) return false;
        Object this$sourceObjectDdl = getSourceObjectDdl(), other$sourceObjectDdl = other.getSourceObjectDdl();
        if ((this$sourceObjectDdl == null) ? (other$sourceObjectDdl != null) : !this$sourceObjectDdl.equals(other$sourceObjectDdl)) return false;
        Object this$targetObjectDdl = getTargetObjectDdl(), other$targetObjectDdl = other.getTargetObjectDdl();
        return !((this$targetObjectDdl == null) ? (other$targetObjectDdl != null) : !this$targetObjectDdl.equals(other$targetObjectDdl));
    }

    /**
     * A subclass with extra state overrides this to refuse equality with plain instances, and
     * equals checks it from the other object's side.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SdIncompatibleObject;
    }

    /**
     * Starts at 1, and each field, in equals order, sets result = result*59 + (its hash, or 43 for
     * null). Changing any field changes the hash, so an instance must not be modified while it is
     * held in a hash-based set or used as a map key.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = getId();
        result = result * 59 + (($id == null) ? 43 : $id.hashCode());
        Object $assessmentInfoId = getAssessmentInfoId();
        result = result * 59 + (($assessmentInfoId == null) ? 43 : $assessmentInfoId.hashCode());
        Object $objectType = getObjectType();
        result = result * 59 + (($objectType == null) ? 43 : $objectType.hashCode());
        Object $objectName = getObjectName();
        result = result * 59 + (($objectName == null) ? 43 : $objectName.hashCode());
        Object $incompatibleDetail = getIncompatibleDetail();
        result = result * 59 + (($incompatibleDetail == null) ? 43 : $incompatibleDetail.hashCode());
        Object $sourceObjectDdl = getSourceObjectDdl();
        result = result * 59 + (($sourceObjectDdl == null) ? 43 : $sourceObjectDdl.hashCode());
        Object $targetObjectDdl = getTargetObjectDdl();
        return result * 59 + (($targetObjectDdl == null) ? 43 : $targetObjectDdl.hashCode());
    }

    /**
     * Concatenates the getter values, with the DDL strings in full, so the output can be as long
     * as the stored statements.
     */
    public String toString() {
        return "SdIncompatibleObject(id=" + getId() + ", assessmentInfoId=" + getAssessmentInfoId() + ", objectType=" + getObjectType() + ", objectName=" + getObjectName() + ", incompatibleDetail=" + getIncompatibleDetail() + ", sourceObjectDdl=" + getSourceObjectDdl() + ", targetObjectDdl=" + getTargetObjectDdl() + ")";
    }
}
