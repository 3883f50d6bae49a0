/*
 * Carries five free-text descriptions, one for each category of source-database object singled out
 * for attention: big-column tables, large tables, partitioned tables, incompatible objects and
 * invalid objects. It is a plain mutable bean with no constructor logic. Field annotations map
 * each string to an Excel column with a header and a width, and describe it for the Swagger API
 * model. Renaming a field therefore leaves the sheet header unchanged, while editing an annotation
 * changes it. equals, hashCode and toString all read through the getters and cover the same five
 * fields, so equal instances always hash equally.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

@ApiOperation("重点关注对象")
public class SdFocusObject {
    /**
     * Width 60 is applied per column when the sheet is written, and every field repeats the same
     * width so all text columns match.
     */
    @ColumnWidth(60)
    @ExcelProperty(value = "大字段表描述", index=0)
    @ApiModelProperty("大字段表描述")
    private String sdBigColumnTableComment;
    @ColumnWidth(60)
    @ExcelProperty(value = "大数据量表描述", index=1)
    @ApiModelProperty("大数据量表描述")
    private String sdLargeQuantityTableComment;
    @ColumnWidth(60)
    @ExcelProperty(value = "分区表描述", index=2)
    @ApiModelProperty("分区表描述")
    private String sdPartitionTableComment;
    @ColumnWidth(60)
    @ExcelProperty(value = "不兼容对象描述", index=3)
    @ApiModelProperty("不兼容对象描述")
    private String sdIncompatibleObjectComment;
    @ColumnWidth(60)
    @ExcelProperty(value = "无效对象描述", index=4)
    @ApiModelProperty("无效对象描述")
    private String sdInvalidObjectComment;
    public String getSdBigColumnTableComment() {
        return this.sdBigColumnTableComment;
    }

    public String getSdLargeQuantityTableComment() {
        return this.sdLargeQuantityTableComment;
    }

    public String getSdPartitionTableComment() {
        return this.sdPartitionTableComment;
    }

    public String getSdIncompatibleObjectComment() {
        return this.sdIncompatibleObjectComment;
    }

    public String getSdInvalidObjectComment() {
        return this.sdInvalidObjectComment;
    }

    public void setSdBigColumnTableComment(String sdBigColumnTableComment) {
        this.sdBigColumnTableComment = sdBigColumnTableComment;
    }

    public void setSdLargeQuantityTableComment(String sdLargeQuantityTableComment) {
        this.sdLargeQuantityTableComment = sdLargeQuantityTableComment;
    }

    public void setSdPartitionTableComment(String sdPartitionTableComment) {
        this.sdPartitionTableComment = sdPartitionTableComment;
    }

    public void setSdIncompatibleObjectComment(String sdIncompatibleObjectComment) {
        this.sdIncompatibleObjectComment = sdIncompatibleObjectComment;
    }

    public void setSdInvalidObjectComment(String sdInvalidObjectComment) {
        this.sdInvalidObjectComment = sdInvalidObjectComment;
    }

    /**
     * Compares all five strings field by field in declaration order and returns false at the first
     * mismatch. Two nulls count as equal, and a null against a non-null counts as different.
     * Asking other.canEqual(this) as well as checking instanceof keeps the relation symmetric if a
     * subclass narrows canEqual.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SdFocusObject)) return false;
        SdFocusObject other = (SdFocusObject)o;
        if (!other.canEqual(this)) return false;
        Object this$sdBigColumnTableComment = getSdBigColumnTableComment(), other$sdBigColumnTableComment = other.getSdBigColumnTableComment();
        if ((this$sdBigColumnTableComment == null) ? (other$sdBigColumnTableComment != null) : !this$sdBigColumnTableComment.equals(other$sdBigColumnTableComment)) return false;
        Object this$sdLargeQuantityTableComment = getSdLargeQuantityTableComment(), other$sdLargeQuantityTableComment = other.getSdLargeQuantityTableComment();
        if ((this$sdLargeQuantityTableComment == null) ? (other$sdLargeQuantityTableComment != null) : !this$sdLargeQuantityTableComment.equals(other$sdLargeQuantityTableComment)) return false;
        Object this$sdPartitionTableComment = getSdPartitionTableComment(), other$sdPartitionTableComment = other.getSdPartitionTableComment();
        if ((this$sdPartitionTableComment == null) ? (other$sdPartitionTableComment != null) : !this$sdPartitionTableComment.equals(other$sdPartitionTableComment)) return false;
        Object this$sdIncompatibleObjectComment = getSdIncompatibleObjectComment(), other$sdIncompatibleObjectComment = other.getSdIncompatibleObjectComment();
        if ((this$sdIncompatibleObjectComment == null) ? (other$sdIncompatibleObjectComment != null) : !this$sdIncompatibleObjectComment.equals(other$sdIncompatibleObjectComment)) return false;
        Object this$sdInvalidObjectComment = getSdInvalidObjectComment(), other$sdInvalidObjectComment = other.getSdInvalidObjectComment();
        return !((this$sdInvalidObjectComment == null) ? (other$sdInvalidObjectComment != null) : !this$sdInvalidObjectComment.equals(other$sdInvalidObjectComment));
    }

    /**
     * Hook for equals: a subclass that adds state overrides it to accept only its own type, so a
     * base instance and a subclass instance never compare equal in either direction.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SdFocusObject;
    }

    /**
     * Folds the fields in the same order as equals, starting at 1; each step sets result =
     * result*59 + (the field's hash, or 43 when null). With all five fields null the value goes 1
     * → 102 → 6061 → 357642 → 21100921 → 1244954382. int arithmetic wraps silently on overflow,
     * which does no harm to a hash.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $sdBigColumnTableComment = getSdBigColumnTableComment();
        result = result * 59 + (($sdBigColumnTableComment == null) ? 43 : $sdBigColumnTableComment.hashCode());
        Object $sdLargeQuantityTableComment = getSdLargeQuantityTableComment();
        result = result * 59 + (($sdLargeQuantityTableComment == null) ? 43 : $sdLargeQuantityTableComment.hashCode());
        Object $sdPartitionTableComment = getSdPartitionTableComment();
        result = result * 59 + (($sdPartitionTableComment == null) ? 43 : $sdPartitionTableComment.hashCode());
        Object $sdIncompatibleObjectComment = getSdIncompatibleObjectComment();
        result = result * 59 + (($sdIncompatibleObjectComment == null) ? 43 : $sdIncompatibleObjectComment.hashCode());
        Object $sdInvalidObjectComment = getSdInvalidObjectComment();
        return result * 59 + (($sdInvalidObjectComment == null) ? 43 : $sdInvalidObjectComment.hashCode());
    }

    /**
     * Builds the text from the getters, so a null field prints as "null" and a subclass that
     * overrides a getter changes the output.
     */
    public String toString() {
        return "SdFocusObject(sdBigColumnTableComment=" + getSdBigColumnTableComment() + ", sdLargeQuantityTableComment=" + getSdLargeQuantityTableComment() + ", sdPartitionTableComment=" + getSdPartitionTableComment() + ", sdIncompatibleObjectComment=" + getSdIncompatibleObjectComment() + ", sdInvalidObjectComment=" + getSdInvalidObjectComment() + ")";
    }
}
