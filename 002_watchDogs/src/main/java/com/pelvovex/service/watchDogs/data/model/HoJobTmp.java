/*
 * Holds one row of job settings as a mutable bean. It carries source and destination schema,
 * object, field, constraint, comment and DDL text, a set of nullable Boolean switches whose names
 * begin with migrate, status and check codes, and counts of rows and capacity. Every property is
 * read and written through its own plain getter and setter, with no validation or defaulting, so
 * any field may be null until a caller sets it. The isLoop and dependencies fields carry Spring
 * Data's @Transient and hold in-memory links between instances. equals and hashCode work on a
 * fixed subset of the stored fields, while toString prints nearly all of them.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.mybatis.extend.generic.model.BaseModel;
import org.springframework.data.annotation.Transient;

/**
 * The Long type argument given to BaseModel matches the id field below, whose accessors override
 * the ones BaseModel declares. No constructor is declared, so only the implicit no-argument one
 * exists, and every field starts null except dependencies.
 */
public class HoJobTmp extends BaseModel<Long> {

    private Long id;

    /**
     * type, status, checkType, checkStatus and sqlType are Integer codes stored exactly as given;
     * nothing here checks their range, and each may be null.
     */
    private Integer type;

    private Long parentId;

    private Long foreignId;

    private String srcSchemaName;

    private String srcObjectName;

    private String srcObjectNameSub;

    private String srcField;

    private String srcConstraint;

    private String srcComment;

    private String srcDdl;

    private String destSchemaName;

    private String destObjectName;

    private String destObjectNameSub;

    private String destField;

    private String destConstraint;

    private String destComment;

    private String destDdl;

    /**
     * The Boolean options from here on are wrapper objects with three states. Unboxing a null one,
     * as in if (getMigrateTableData()), throws NullPointerException, so callers should compare
     * with Boolean.TRUE.equals or check for null first.
     */
    private Boolean migrateExistOfDel;

    private Boolean migrateTableNameUpper;

    private Boolean migrateColumnNameUpper;

    private Boolean migrateTableStruct;

    private String migrateTableStructExpArgs;

    private Boolean migrateTableData;

    private Boolean migrateTablePrimary;

    private Boolean migrateTableStream;

    /**
     * Read and written as a Long with no bound; zero, negative values and null are all accepted.
     */
    private Long migrateTableStreamLowerLimit;

    private Boolean migrateTableConstraint;

    private Boolean migrateTableIndex;

    private Boolean migrateSequence;

    private String migrateTableWhere;

    private Integer status;

    private Boolean tag;

    private String backDdl;

    /**
     * tableRows and tableCapacity are plain Long values with no unit or bound enforced here, and
     * both take part in equals and hashCode.
     */
    private Long tableRows;

    private Long tableCapacity;

    private Integer checkType;

    private String checkDescribe;

    private Integer checkStatus;

    private Boolean migrateFor;

    @Transient
    private Boolean isLoop;

    private Integer sqlType;

    /**
     * The only field with an initializer, so a new instance returns an empty, modifiable ArrayList
     * from getDependencies until setDependencies replaces it. It holds other HoJobTmp objects by
     * reference and is omitted from toString, equals and hashCode, so a cycle of dependencies
     * never sends those methods into endless recursion.
     */
    @Transient
    private List<HoJobTmp> dependencies = new ArrayList<>();

    /**
     * Builds the text by plain concatenation in reverse declaration order, from sqlType back to
     * id. String fields are wrapped in single quotes, and a null one prints as the word null
     * inside them: for example, a null srcDdl gives srcDdl='null'. Numbers and Booleans print
     * bare, so a null tag gives tag=null. The dependencies list is left out, which keeps the
     * output short however many linked objects exist.
     */
    @Override
    public String toString() {
        return "HoJobTmp{" +
                "sqlType=" + sqlType +
                ", isLoop=" + isLoop +
                ", migrateFor=" + migrateFor +
                ", checkStatus=" + checkStatus +
                ", checkDescribe='" + checkDescribe + '\'' +
                ", checkType=" + checkType +
                ", tableCapacity=" + tableCapacity +
                ", tableRows=" + tableRows +
                ", backDdl='" + backDdl + '\'' +
                ", tag=" + tag +
                ", status=" + status +
                ", migrateTableWhere='" + migrateTableWhere + '\'' +
                ", migrateSequence=" + migrateSequence +
                ", migrateTableIndex=" + migrateTableIndex +
                ", migrateTableConstraint=" + migrateTableConstraint +
                ", migrateTableStreamLowerLimit=" + migrateTableStreamLowerLimit +
                ", migrateTableStream=" + migrateTableStream +
                ", migrateTablePrimary=" + migrateTablePrimary +
                ", migrateTableData=" + migrateTableData +
                ", migrateTableStructExpArgs='" + migrateTableStructExpArgs + '\'' +
                ", migrateTableStruct=" + migrateTableStruct +
                ", migrateColumnNameUpper=" + migrateColumnNameUpper +
                ", migrateTableNameUpper=" + migrateTableNameUpper +
                ", migrateExistOfDel=" + migrateExistOfDel +
                ", destDdl='" + destDdl + '\'' +
                ", destComment='" + destComment + '\'' +
                ", destConstraint='" + destConstraint + '\'' +
                ", destField='" + destField + '\'' +
                ", destObjectNameSub='" + destObjectNameSub + '\'' +
                ", destObjectName='" + destObjectName + '\'' +
                ", destSchemaName='" + destSchemaName + '\'' +
                ", srcDdl='" + srcDdl + '\'' +
                ", srcComment='" + srcComment + '\'' +
                ", srcConstraint='" + srcConstraint + '\'' +
                ", srcField='" + srcField + '\'' +
                ", srcObjectNameSub='" + srcObjectNameSub + '\'' +
                ", srcObjectName='" + srcObjectName + '\'' +
                ", srcSchemaName='" + srcSchemaName + '\'' +
                ", foreignId=" + foreignId +
                ", parentId=" + parentId +
                ", type=" + type +
                ", id=" + id +
                '}';
    }

    /**
     * Equality is checked field by field over 38 stored properties. migrateTablePrimary,
     * migrateFor, isLoop, sqlType and dependencies are not compared, so two objects that differ
     * only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, unlike instanceof, means an instance of a subclass such as
        // HoJobTmpKey never equals a plain HoJobTmp, even when every compared field matches, and
        // this keeps the relation symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        HoJobTmp hoJobTmp = (HoJobTmp) o;
        // Objects.equals treats two nulls as equal and a null against a value as unequal, so a
        // field left unset on both sides still matches. The && chain stops at the first mismatch.
        return Objects.equals(id, hoJobTmp.id) &&
                Objects.equals(type, hoJobTmp.type) &&
                Objects.equals(parentId, hoJobTmp.parentId) &&
                Objects.equals(foreignId, hoJobTmp.foreignId) &&
                Objects.equals(srcSchemaName, hoJobTmp.srcSchemaName) &&
                Objects.equals(srcObjectName, hoJobTmp.srcObjectName) &&
                Objects.equals(srcObjectNameSub, hoJobTmp.srcObjectNameSub) &&
                Objects.equals(srcField, hoJobTmp.srcField) &&
                Objects.equals(srcConstraint, hoJobTmp.srcConstraint) &&
                Objects.equals(srcComment, hoJobTmp.srcComment) &&
                Objects.equals(srcDdl, hoJobTmp.srcDdl) &&
                Objects.equals(destSchemaName, hoJobTmp.destSchemaName) &&
                Objects.equals(destObjectName, hoJobTmp.destObjectName) &&
                Objects.equals(destObjectNameSub, hoJobTmp.destObjectNameSub) &&
                Objects.equals(destField, hoJobTmp.destField) &&
                Objects.equals(destConstraint, hoJobTmp.destConstraint) &&
                Objects.equals(destComment, hoJobTmp.destComment) &&
                Objects.equals(destDdl, hoJobTmp.destDdl) &&
                Objects.equals(migrateExistOfDel, hoJobTmp.migrateExistOfDel) &&
                Objects.equals(migrateTableNameUpper, hoJobTmp.migrateTableNameUpper) &&
                Objects.equals(migrateColumnNameUpper, hoJobTmp.migrateColumnNameUpper) &&
                Objects.equals(migrateTableStruct, hoJobTmp.migrateTableStruct) &&
                Objects.equals(migrateTableStructExpArgs, hoJobTmp.migrateTableStructExpArgs) &&
                Objects.equals(migrateTableData, hoJobTmp.migrateTableData) &&
                Objects.equals(migrateTableStream, hoJobTmp.migrateTableStream) &&
                Objects.equals(migrateTableStreamLowerLimit, hoJobTmp.migrateTableStreamLowerLimit) &&
                Objects.equals(migrateTableConstraint, hoJobTmp.migrateTableConstraint) &&
                Objects.equals(migrateTableIndex, hoJobTmp.migrateTableIndex) &&
                Objects.equals(migrateSequence, hoJobTmp.migrateSequence) &&
                Objects.equals(migrateTableWhere, hoJobTmp.migrateTableWhere) &&
                Objects.equals(status, hoJobTmp.status) &&
                Objects.equals(tag, hoJobTmp.tag) &&
                Objects.equals(backDdl, hoJobTmp.backDdl) &&
                Objects.equals(tableRows, hoJobTmp.tableRows) &&
                Objects.equals(tableCapacity, hoJobTmp.tableCapacity) &&
                Objects.equals(checkType, hoJobTmp.checkType) &&
                Objects.equals(checkDescribe, hoJobTmp.checkDescribe) &&
                Objects.equals(checkStatus, hoJobTmp.checkStatus);
    }

    /**
     * Hashes exactly the same 38 fields that equals compares, in declaration order, so equal
     * objects always give equal hashes. Because those fields are mutable, changing one after the
     * object is used as a HashSet element or HashMap key makes it unreachable by lookup.
     */
    @Override
    public int hashCode() {
        // Objects.hash boxes the values into an array and applies Arrays.hashCode, in which a null
        // element counts as 0.
        return Objects.hash(id, type, parentId, foreignId, srcSchemaName, srcObjectName, srcObjectNameSub, srcField, srcConstraint, srcComment, srcDdl, destSchemaName, destObjectName, destObjectNameSub, destField, destConstraint, destComment, destDdl, migrateExistOfDel, migrateTableNameUpper, migrateColumnNameUpper, migrateTableStruct, migrateTableStructExpArgs, migrateTableData, migrateTableStream, migrateTableStreamLowerLimit, migrateTableConstraint, migrateTableIndex, migrateSequence, migrateTableWhere, status, tag, backDdl, tableRows, tableCapacity, checkType, checkDescribe, checkStatus);
    }

    /**
     * Overrides BaseModel's id getter; setId further down is its matching setter.
     */
    @Override
    public Long getId() { return id;}

    public Integer getType() { return type;}

    public Long getParentId() {
        return this.parentId;
    }

    public Long getForeignId() {
        return this.foreignId;
    }

    public String getSrcSchemaName() {
        return this.srcSchemaName;
    }

    public String getSrcObjectName() {
        return this.srcObjectName;
    }

    public String getSrcObjectNameSub() {
        return this.srcObjectNameSub;
    }

    public String getSrcField() {
        return this.srcField;
    }

    public String getSrcConstraint() {
        return this.srcConstraint;
    }

    public String getSrcComment() {
        return this.srcComment;
    }

    public String getSrcDdl() {
        return this.srcDdl;
    }

    public String getDestSchemaName() {
        return this.destSchemaName;
    }

    public String getDestObjectName() {
        return this.destObjectName;
    }

    public String getDestObjectNameSub() {
        return this.destObjectNameSub;
    }

    public String getDestField() {
        return this.destField;
    }

    public String getDestConstraint() {
        return this.destConstraint;
    }

    public String getDestComment() {
        return this.destComment;
    }

    public String getDestDdl() {
        return this.destDdl;
    }

    public Boolean getMigrateExistOfDel() {
        return this.migrateExistOfDel;
    }

    public Boolean getMigrateTableNameUpper() {
        return this.migrateTableNameUpper;
    }

    public Boolean getMigrateColumnNameUpper() {
        return this.migrateColumnNameUpper;
    }

    public Boolean getMigrateTableStruct() {
        return this.migrateTableStruct;
    }

    public String getMigrateTableStructExpArgs() {
        return this.migrateTableStructExpArgs;
    }

    public Boolean getMigrateTableData() {
        return this.migrateTableData;
    }

    public Boolean getMigrateTablePrimary() {
        return this.migrateTablePrimary;
    }

    public Boolean getMigrateTableStream() {
        return this.migrateTableStream;
    }

    public Long getMigrateTableStreamLowerLimit() {
        return this.migrateTableStreamLowerLimit;
    }

    public Boolean getMigrateTableConstraint() {
        return this.migrateTableConstraint;
    }

    public Boolean getMigrateTableIndex() {
        return this.migrateTableIndex;
    }

    public Boolean getMigrateSequence() {
        return this.migrateSequence;
    }

    public String getMigrateTableWhere() {
        return this.migrateTableWhere;
    }

    public Integer getStatus() {
        return this.status;
    }

    public Boolean getTag() {
        return this.tag;
    }

    public String getBackDdl() {
        return this.backDdl;
    }

    public Long getTableRows() {
        return this.tableRows;
    }

    public Long getTableCapacity() {
        return this.tableCapacity;
    }

    public Integer getCheckType() {
        return this.checkType;
    }

    public String getCheckDescribe() {
        return this.checkDescribe;
    }

    public Integer getCheckStatus() {
        return this.checkStatus;
    }

    public Boolean getMigrateFor() {
        return this.migrateFor;
    }

    public Boolean getIsLoop() {
        return this.isLoop;
    }

    public Integer getSqlType() {
        return this.sqlType;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this object. It returns
     * null if setDependencies was given null.
     */
    public List<HoJobTmp> getDependencies() {
        return this.dependencies;
    }

    /**
     * Overrides BaseModel's setter. Because id is part of equals and hashCode, setting it while
     * the object sits in a hashed collection changes its hash.
     */
    @Override
    public void setId(Long id) { this.id = id;}

    public void setType(Integer type) { this.type = type;}

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setForeignId(Long foreignId) {
        this.foreignId = foreignId;
    }

    public void setSrcSchemaName(String srcSchemaName) {
        this.srcSchemaName = srcSchemaName;
    }

    public void setSrcObjectName(String srcObjectName) {
        this.srcObjectName = srcObjectName;
    }

    public void setSrcObjectNameSub(String srcObjectNameSub) {
        this.srcObjectNameSub = srcObjectNameSub;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public void setSrcConstraint(String srcConstraint) {
        this.srcConstraint = srcConstraint;
    }

    public void setSrcComment(String srcComment) {
        this.srcComment = srcComment;
    }

    public void setSrcDdl(String srcDdl) {
        this.srcDdl = srcDdl;
    }

    public void setDestSchemaName(String destSchemaName) {
        this.destSchemaName = destSchemaName;
    }

    public void setDestObjectName(String destObjectName) {
        this.destObjectName = destObjectName;
    }

    public void setDestObjectNameSub(String destObjectNameSub) {
        this.destObjectNameSub = destObjectNameSub;
    }

    public void setDestField(String destField) {
        this.destField = destField;
    }

    public void setDestConstraint(String destConstraint) {
        this.destConstraint = destConstraint;
    }

    public void setDestComment(String destComment) {
        this.destComment = destComment;
    }

    public void setDestDdl(String destDdl) {
        this.destDdl = destDdl;
    }

    public void setMigrateExistOfDel(Boolean migrateExistOfDel) {
        this.migrateExistOfDel = migrateExistOfDel;
    }

    public void setMigrateTableNameUpper(Boolean migrateTableNameUpper) {
        this.migrateTableNameUpper = migrateTableNameUpper;
    }

    public void setMigrateColumnNameUpper(Boolean migrateColumnNameUpper) {
        this.migrateColumnNameUpper = migrateColumnNameUpper;
    }

    public void setMigrateTableStruct(Boolean migrateTableStruct) {
        this.migrateTableStruct = migrateTableStruct;
    }

    public void setMigrateTableStructExpArgs(String migrateTableStructExpArgs) {
        this.migrateTableStructExpArgs = migrateTableStructExpArgs;
    }

    public void setMigrateTableData(Boolean migrateTableData) {
        this.migrateTableData = migrateTableData;
    }

    /**
     * migrateTablePrimary is printed by toString but left out of equals and hashCode, so changing
     * it never alters equality.
     */
    public void setMigrateTablePrimary(Boolean migrateTablePrimary) {
        this.migrateTablePrimary = migrateTablePrimary;
    }

    public void setMigrateTableStream(Boolean migrateTableStream) {
        this.migrateTableStream = migrateTableStream;
    }

    public void setMigrateTableStreamLowerLimit(Long migrateTableStreamLowerLimit) {
        this.migrateTableStreamLowerLimit = migrateTableStreamLowerLimit;
    }

    public void setMigrateTableConstraint(Boolean migrateTableConstraint) {
        this.migrateTableConstraint = migrateTableConstraint;
    }

    public void setMigrateTableIndex(Boolean migrateTableIndex) {
        this.migrateTableIndex = migrateTableIndex;
    }

    public void setMigrateSequence(Boolean migrateSequence) {
        this.migrateSequence = migrateSequence;
    }

    public void setMigrateTableWhere(String migrateTableWhere) {
        this.migrateTableWhere = migrateTableWhere;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTag(Boolean tag) {
        this.tag = tag;
    }

    public void setBackDdl(String backDdl) {
        this.backDdl = backDdl;
    }

    public void setTableRows(Long tableRows) {
        this.tableRows = tableRows;
    }

    public void setTableCapacity(Long tableCapacity) {
        this.tableCapacity = tableCapacity;
    }

    public void setCheckType(Integer checkType) {
        this.checkType = checkType;
    }

    public void setCheckDescribe(String checkDescribe) {
        this.checkDescribe = checkDescribe;
    }

    public void setCheckStatus(Integer checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * migrateFor, like sqlType below, is outside equals and hashCode, so setting it does not move
     * a stored instance to a different hash bucket.
     */
    public void setMigrateFor(Boolean migrateFor) {
        this.migrateFor = migrateFor;
    }

    /**
     * Only toString and getIsLoop read isLoop in this class, so setting it never changes equals or
     * hashCode.
     */
    public void setIsLoop(Boolean isLoop) {
        this.isLoop = isLoop;
    }

    public void setSqlType(Integer sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * Stores the caller's list reference as is and accepts null, so later changes the caller makes
     * to that list show up here.
     */
    public void setDependencies(List<HoJobTmp> dependencies) {
        this.dependencies = dependencies;
    }
}
