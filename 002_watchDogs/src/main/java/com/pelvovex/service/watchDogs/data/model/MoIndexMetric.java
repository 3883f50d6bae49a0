/*
 * Mutable bean describing one metric definition: its name, help text, label, type and
 * classification are required, while the SQL text, column key, buckets and the two quantile values
 * are optional. The bean-validation annotations only take effect when a caller validates the
 * instance. The explicit getters and setters are the only way to read or change the fields.
 */
package com.pelvovex.service.watchDogs.data.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.mybatis.extend.generic.model.BaseModel;
import org.springframework.format.annotation.DateTimeFormat;

public class MoIndexMetric extends BaseModel<String> {

    @NotBlank(message = "指标名称不能为空")
    private String indexName;

    @NotBlank(message = "指标注释不能为空")
    private String indexHelp;

    @NotBlank(message = "指标标签不能为空")
    private String indexLabel;

    /**
     * Uses NotNull rather than NotBlank because the value is an Integer, so any integer passes,
     * including zero or a negative number.
     */
    @NotNull(message = "指标类型不能为空")
    private Integer indexType;

    /**
     * Spring binding parses request text in this pattern. Jackson writes and reads the JSON string
     * in the same pattern in the Asia/Shanghai zone, so the serialized value carries no zone
     * offset.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Asia/Shanghai")
    private Date createTime;

    @NotNull(message = "指标分类不能为空")
    private Integer indexClassify;

    /**
     * No constraint is declared on this field or the ones below it, so a null value passes
     * validation.
     */
    private String columnKey;

    private String sql;

    private String buckets;

    private Double quantileNumber;

    private Double quantileError;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexHelp() {
        return indexHelp;
    }

    public void setIndexHelp(String indexHelp) {
        this.indexHelp = indexHelp;
    }

    public String getIndexLabel() {
        return indexLabel;
    }

    public void setIndexLabel(String indexLabel) {
        this.indexLabel = indexLabel;
    }

    public Integer getIndexType() {
        return indexType;
    }

    public void setIndexType(Integer indexType) {
        this.indexType = indexType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getIndexClassify() {
        return indexClassify;
    }

    public void setIndexClassify(Integer indexClassify) {
        this.indexClassify = indexClassify;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getBuckets() {
        return buckets;
    }

    public void setBuckets(String buckets) {
        this.buckets = buckets;
    }

    public Double getQuantileNumber() {
        return quantileNumber;
    }

    public void setQuantileNumber(Double quantileNumber) {
        this.quantileNumber = quantileNumber;
    }

    public Double getQuantileError() {
        return quantileError;
    }

    public void setQuantileError(Double quantileError) {
        this.quantileError = quantileError;
    }

}
