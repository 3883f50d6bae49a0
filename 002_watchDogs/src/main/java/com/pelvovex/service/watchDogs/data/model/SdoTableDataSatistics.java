/*
 * Holds six summary counts for a table overview and serves both as an API model and as one row of
 * an EasyExcel sheet, where each field's ExcelProperty index fixes its column position and
 * ColumnWidth fixes its width. Values only arrive through setters, and nothing here derives the
 * totals from the per-kind counts, so callers must fill them consistently. equals, hashCode and
 * toString all read the fields through the getters in the same declared order.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;

/**
 * 源库概览表数据统计
 **/
@ApiOperation("源库概览表数据统计")
public class SdoTableDataSatistics {
    /**
     * Column 0. The indexes run from 0 to 5 with no gaps, so a new column needs an unused index,
     * or the later indexes must be shifted.
     */
    @ColumnWidth(30)
    @ExcelProperty(value = "大数量表（未分区）", index = 0)
    @ApiModelProperty(value = "大数量表（未分区）")
    private Long largeQuantityTableNum;
    @ColumnWidth(30)
    @ExcelProperty(value = "分区表", index = 1)
    @ApiModelProperty(value = "分区表")
    private Long partitionTableNum;
    @ColumnWidth(30)
    @ExcelProperty(value = "普通表", index = 2)
    @ApiModelProperty(value = "普通表")
    private Long normalTableNum;
    @ColumnWidth(30)
    @ExcelProperty(value = "表数量", index = 3)
    @ApiModelProperty(value = "表数量")
    private Long totalTableNum;
    @ColumnWidth(30)
    @ExcelProperty(value = "表总行数", index = 4)
    @ApiModelProperty(value = "表总行数")
    private Long totalTableRows;
    /**
     * BigDecimal keeps fractional sizes, but BigDecimal.equals also compares scale, so 1.0 in one
     * object and 1.00 in another make the two objects unequal.
     */
    @ColumnWidth(30)
    @ExcelProperty(value = "表总大小(Mb)", index = 5)
    @ApiModelProperty(value = "表总大小(Mb)")
    private BigDecimal totalTableSize;

    public Long getLargeQuantityTableNum() {
        return largeQuantityTableNum;
    }

    public Long getPartitionTableNum() {
        return partitionTableNum;
    }

    public Long getNormalTableNum() {
        return normalTableNum;
    }

    public Long getTotalTableNum() {
        return totalTableNum;
    }

    public Long getTotalTableRows() {
        return totalTableRows;
    }

    public BigDecimal getTotalTableSize() {
        return totalTableSize;
    }

    public void setLargeQuantityTableNum(Long largeQuantityTableNum) {
        this.largeQuantityTableNum = largeQuantityTableNum;
    }

    public void setPartitionTableNum(Long partitionTableNum) {
        this.partitionTableNum = partitionTableNum;
    }

    public void setNormalTableNum(Long normalTableNum) {
        this.normalTableNum = normalTableNum;
    }

    public void setTotalTableNum(Long totalTableNum) {
        this.totalTableNum = totalTableNum;
    }

    public void setTotalTableRows(Long totalTableRows) {
        this.totalTableRows = totalTableRows;
    }

    public void setTotalTableSize(BigDecimal totalTableSize) {
        this.totalTableSize = totalTableSize;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SdoTableDataSatistics)) return false;
        final SdoTableDataSatistics other = (SdoTableDataSatistics) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject this type.
        if (!other.canEqual(this)) return false;
        final Object this$largeQuantityTableNum = this.getLargeQuantityTableNum();
        final Object other$largeQuantityTableNum = other.getLargeQuantityTableNum();
        if (this$largeQuantityTableNum == null ? other$largeQuantityTableNum != null : !this$largeQuantityTableNum.equals(other$largeQuantityTableNum))
            return false;
        final Object this$partitionTableNum = this.getPartitionTableNum();
        final Object other$partitionTableNum = other.getPartitionTableNum();
        if (this$partitionTableNum == null ? other$partitionTableNum != null : !this$partitionTableNum.equals(other$partitionTableNum))
            return false;
        final Object this$normalTableNum = this.getNormalTableNum();
        final Object other$normalTableNum = other.getNormalTableNum();
        if (this$normalTableNum == null ? other$normalTableNum != null : !this$normalTableNum.equals(other$normalTableNum))
            return false;
        final Object this$totalTableNum = this.getTotalTableNum();
        final Object other$totalTableNum = other.getTotalTableNum();
        if (this$totalTableNum == null ? other$totalTableNum != null : !this$totalTableNum.equals(other$totalTableNum))
            return false;
        final Object this$totalTableRows = this.getTotalTableRows();
        final Object other$totalTableRows = other.getTotalTableRows();
        if (this$totalTableRows == null ? other$totalTableRows != null : !this$totalTableRows.equals(other$totalTableRows))
            return false;
        final Object this$totalTableSize = this.getTotalTableSize();
        final Object other$totalTableSize = other.getTotalTableSize();
        if (this$totalTableSize == null ? other$totalTableSize != null : !this$totalTableSize.equals(other$totalTableSize))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields should override this together with equals, so that plain
     * instances of this class never compare equal to it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SdoTableDataSatistics;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $largeQuantityTableNum = this.getLargeQuantityTableNum();
        result = result * PRIME + ($largeQuantityTableNum == null ? 43 : $largeQuantityTableNum.hashCode());
        final Object $partitionTableNum = this.getPartitionTableNum();
        result = result * PRIME + ($partitionTableNum == null ? 43 : $partitionTableNum.hashCode());
        final Object $normalTableNum = this.getNormalTableNum();
        result = result * PRIME + ($normalTableNum == null ? 43 : $normalTableNum.hashCode());
        final Object $totalTableNum = this.getTotalTableNum();
        result = result * PRIME + ($totalTableNum == null ? 43 : $totalTableNum.hashCode());
        final Object $totalTableRows = this.getTotalTableRows();
        result = result * PRIME + ($totalTableRows == null ? 43 : $totalTableRows.hashCode());
        final Object $totalTableSize = this.getTotalTableSize();
        result = result * PRIME + ($totalTableSize == null ? 43 : $totalTableSize.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Built from the getters, so a null field prints as the word null.
        return "SdoTableDataSatistics(largeQuantityTableNum=" + this.getLargeQuantityTableNum() + ", partitionTableNum=" + this.getPartitionTableNum() + ", normalTableNum=" + this.getNormalTableNum() + ", totalTableNum=" + this.getTotalTableNum() + ", totalTableRows=" + this.getTotalTableRows() + ", totalTableSize=" + this.getTotalTableSize() + ")";
    }
}
