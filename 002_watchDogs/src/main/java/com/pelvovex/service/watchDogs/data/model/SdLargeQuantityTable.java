/*
 * Describes one table flagged for its large row count, which the API description marks as
 * unpartitioned. It sits under a source-detail record referenced by assessmentInfoId and records
 * the table's name, row count, occupied space and DDL. It is a mutable bean. equals and hashCode
 * both visit the fields in the order id, assessmentInfoId, tableRows, tableSize, tableName,
 * tableDdl. That order differs from declaration order but is the same in both methods, while
 * toString follows declaration order.
 */
package com.pelvovex.service.watchDogs.data.model;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

@ApiOperation("源库详情-重点关注对象-大数量表(未分区)")
public class SdLargeQuantityTable {

    private Long id;

    @ApiModelProperty("源库详情Id")
    private Long assessmentInfoId;

    @ApiModelProperty("表名")
    private String tableName;

    /**
     * A boxed Integer, so a row count is either unset (null) or at most Integer.MAX_VALUE, about
     * 2.1 billion; larger counts cannot be held here.
     */
    @ApiModelProperty("表行数")
    private Integer tableRows;

    /**
     * An Integer documented in the API model as megabytes, so fractional sizes cannot be
     * represented.
     */
    @ApiModelProperty("占用空间(Mb)")
    private Integer tableSize;

    @ApiModelProperty("表DDL")
    private String tableDdl;

    public Long getId() {
        return this.id;
    }

    public Long getAssessmentInfoId() {
        return this.assessmentInfoId;
    }

    public String getTableName() {
        return this.tableName;
    }

    public Integer getTableRows() {
        return this.tableRows;
    }

    public Integer getTableSize() {
        return this.tableSize;
    }

    public String getTableDdl() {
        return this.tableDdl;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAssessmentInfoId(Long assessmentInfoId) {
        this.assessmentInfoId = assessmentInfoId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTableRows(Integer tableRows) {
        this.tableRows = tableRows;
    }

    public void setTableSize(Integer tableSize) {
        this.tableSize = tableSize;
    }

    public void setTableDdl(String tableDdl) {
        this.tableDdl = tableDdl;
    }

    /**
     * Null-safe, field-by-field comparison that returns false at the first difference. The numeric
     * fields come first, so rows with different counts are rejected before their names and DDL
     * strings are compared. Integer.equals compares values, not references, so two separately
     * boxed row counts of 1000 are equal.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SdLargeQuantityTable)) return false;
        SdLargeQuantityTable other = (SdLargeQuantityTable)o;
        if (!other.canEqual(this)) return false;
        Object this$id = getId(), other$id = other.getId();
        if ((this$id == null) ? (other$id != null) : !this$id.equals(other$id)) return false;
        Object this$assessmentInfoId = getAssessmentInfoId(), other$assessmentInfoId = other.getAssessmentInfoId();
        if ((this$assessmentInfoId == null) ? (other$assessmentInfoId != null) : !this$assessmentInfoId.equals(other$assessmentInfoId)) return false;
        Object this$tableRows = getTableRows(), other$tableRows = other.getTableRows();
        if ((this$tableRows == null) ? (other$tableRows != null) : !this$tableRows.equals(other$tableRows)) return false;
        Object this$tableSize = getTableSize(), other$tableSize = other.getTableSize();
        if ((this$tableSize == null) ? (other$tableSize != null) : !this$tableSize.equals(other$tableSize)) return false;
        Object this$tableName = getTableName(), other$tableName = other.getTableName();
        if ((this$tableName == null) ? (other$tableName != null) : !this$tableName.equals(other$tableName)) return false;
        Object this$tableDdl = getTableDdl(), other$tableDdl = other.getTableDdl();
        return !((this$tableDdl == null) ? (other$tableDdl != null) : !this$tableDdl.equals(other$tableDdl));
    }

    /**
     * equals checks this on the other object, so a subclass that overrides it keeps the relation
     * symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SdLargeQuantityTable;
    }

    /**
     * Starts at 1 and, in the same order as equals, sets result = result*59 + (the field's hash,
     * or 43 if null). An Integer hashes to its own value, so tableRows = 7 contributes 7 at its
     * step. Reordering the steps here without touching equals still keeps the contract, because
     * only the set of fields matters.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = getId();
        result = result * 59 + (($id == null) ? 43 : $id.hashCode());
        Object $assessmentInfoId = getAssessmentInfoId();
        result = result * 59 + (($assessmentInfoId == null) ? 43 : $assessmentInfoId.hashCode());
        Object $tableRows = getTableRows();
        result = result * 59 + (($tableRows == null) ? 43 : $tableRows.hashCode());
        Object $tableSize = getTableSize();
        result = result * 59 + (($tableSize == null) ? 43 : $tableSize.hashCode());
        Object $tableName = getTableName();
        result = result * 59 + (($tableName == null) ? 43 : $tableName.hashCode());
        Object $tableDdl = getTableDdl();
        return result * 59 + (($tableDdl == null) ? 43 : $tableDdl.hashCode());
    }

    /**
     * Prints the fields in declaration order through the getters, so a null shows as "null".
     */
    public String toString() {
        return "SdLargeQuantityTable(id=" + getId() + ", assessmentInfoId=" + getAssessmentInfoId() + ", tableName=" + getTableName() + ", tableRows=" + getTableRows() + ", tableSize=" + getTableSize() + ", tableDdl=" + getTableDdl() + ")";
    }
}
