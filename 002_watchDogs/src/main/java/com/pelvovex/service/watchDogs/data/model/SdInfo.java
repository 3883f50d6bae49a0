/*
 * Holds the basic properties of a source database: its character set, its collation and its total
 * occupied space. It is a bean whose annotations give each field an Excel column (headers at
 * indexes 0 to 2, width 60) and a Swagger description. Equality and hashing span all three fields.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;

@ApiOperation("源库详情基本信息")
public class SdInfo {

    @ColumnWidth(60)
    @ExcelProperty(value = "字符集", index = 0)
    @ApiModelProperty("字符集")
    private String charset;
    @ColumnWidth(60)
    @ExcelProperty(value = "排序规则", index = 1)
    @ApiModelProperty("排序规则")
    private String collation;
    /**
     * Stored as BigDecimal, so the value keeps its scale. The header labels it in Mb, and nothing
     * here converts units.
     */
    @ColumnWidth(60)
    @ExcelProperty(value = "总占用空间(Mb)", index = 2)
    @ApiModelProperty("总占用空间(Mb)")
    private BigDecimal totalSpace;

    public String getCharset() {
        return this.charset;
    }

    public String getCollation() {
        return this.collation;
    }

    public BigDecimal getTotalSpace() {
        return this.totalSpace;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public void setTotalSpace(BigDecimal totalSpace) {
        this.totalSpace = totalSpace;
    }

    /**
     * Null-safe comparison of the three fields. BigDecimal.equals also compares scale, so a total
     * of 1.0 and a total of 1.00 make the objects unequal.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SdInfo)) return false;
        SdInfo other = (SdInfo)o;
        if (!other.canEqual(this)) return false;
        Object this$charset = getCharset(), other$charset = other.getCharset();
        if ((this$charset == null) ? (other$charset != null) : !this$charset.equals(other$charset)) return false;
        Object this$collation = getCollation(), other$collation = other.getCollation();
        if ((this$collation == null) ? (other$collation != null) : !this$collation.equals(other$collation)) return false;
        Object this$totalSpace = getTotalSpace(), other$totalSpace = other.getTotalSpace();
        return !((this$totalSpace == null) ? (other$totalSpace != null) : !this$totalSpace.equals(other$totalSpace));
    }

    protected boolean canEqual(Object other) {
        return other instanceof SdInfo;
    }

    /**
     * With all fields null the value goes 1 → 102 → 6061 → 357642. BigDecimal's hash also depends
     * on scale, which keeps it consistent with equals.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $charset = getCharset();
        result = result * 59 + (($charset == null) ? 43 : $charset.hashCode());
        Object $collation = getCollation();
        result = result * 59 + (($collation == null) ? 43 : $collation.hashCode());
        Object $totalSpace = getTotalSpace();
        return result * 59 + (($totalSpace == null) ? 43 : $totalSpace.hashCode());
    }

    public String toString() {
        return "SdInfo(charset=" + getCharset() + ", collation=" + getCollation() + ", totalSpace=" + getTotalSpace() + ")";
    }
}
