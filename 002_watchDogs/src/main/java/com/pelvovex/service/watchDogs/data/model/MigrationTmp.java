/*
 * A mutable record describing one assessed database object or statistic for a migration, with no
 * logic of its own. One shape serves every assessment kind, so a row fills only the fields its
 * kind needs and leaves the rest unset. Boxed fields start as null. The primitive bigColumnStatus
 * starts as 0, which by its own comment means the table has no big columns. The big columns are
 * held twice, as bigColumnStr and as bigColumnList, and nothing here keeps the two in step. The
 * swagger ApiModelProperty annotations only describe fields for API docs and do not validate
 * values.
 */
package com.pelvovex.service.watchDogs.data.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * Lombok generates getters, setters, toString, a no-argument constructor, and equals and hashCode
 * across every field. Two rows that differ only in id are therefore unequal. Setters store the
 * given reference as is, so a caller that later changes a list passed to setBigColumnList also
 * changes this object's list.
 */
@Data
public class MigrationTmp {
    /**
     * This field has no ApiModelProperty description. Because it is a boxed Long it stays null
     * until assigned, and equals treats two rows that both lack an id as matching on this field.
     */
    private Long id;

    /**
     * 临时表类型
     */
    @ApiModelProperty("临时表类型")
    private String type;

    /**
     * 评估类型 1:评估对象数量统计 2:大数据量表(未分区) 4:分区表 5:表空间 6:用户或角色
     */
    @ApiModelProperty("评估类型 1:评估对象数量统计 2:大数据量表(未分区) 4:分区表 5:表空间 6:用户或角色")
    private Integer assessmentType;

    /**
     * 父级id
     */
    @ApiModelProperty("父级id")
    private Long parentId;

    /**
     * schemaID
     */
    @ApiModelProperty("schemaID")
    private Long schemaId;

    /**
     * 源模式名
     */
    @ApiModelProperty("源模式名")
    private String srcSchemaName;

    /**
     * 源对象名
     */
    @ApiModelProperty("源对象名")
    private String srcObjectName;

    /**
     * 源对象子集名
     */
    @ApiModelProperty("源对象子集名")
    private String srcObjectNameSub;

    /**
     * 表行数
     */
    @ApiModelProperty("表行数")
    private Long tableRow;

    /**
     * 表大小
     */
    @ApiModelProperty("表大小")
    private BigDecimal tableSize;

    /**
     * 源DDL
     */
    @ApiModelProperty("源DDL")
    private String sourceDdl;

    /**
     * 分区数量
     */
    @ApiModelProperty("分区数量")
    private Long partitionNum;

    /**
     * 是否有子分区
     */
    @ApiModelProperty("是否有子分区")
    private Integer subpartition;

    /**
     * 分区类型
     */
    @ApiModelProperty("分区类型")
    private String partitionType;

    /**
     * 分区列
     */
    @ApiModelProperty("分区列")
    private String partitionColumn;

    /**
     * schema字符集
     */
    @ApiModelProperty("schema字符集")
    private String characterSet;

    /**
     * schema排序规则
     */
    @ApiModelProperty("schema排序规则")
    private String sortingRules;

    /**
     * schema占用空间
     */
    @ApiModelProperty("schema占用空间")
    private Long occupiesSpace;

    /**
     * 源字段信息
     */
    @ApiModelProperty("源字段信息")
    private String srcField;

    /**
     * 是否为选中的schema
     */
    @ApiModelProperty("选中的schema")
    private Boolean schemaTag;

    /**
     * 表字段兼容 1:兼容 2:不兼容
     */
    @ApiModelProperty("表字段兼容 1:兼容 2:不兼容")
    private Integer tableFieldCompatibleType;

    /**
     * 表默认值兼容 1:兼容 2:不兼容
     */
    @ApiModelProperty("表默认值兼容 1:兼容 2:不兼容")
    private Integer tableDefaultCompatibleType;
    
    /**
     * 是否兼容 1:兼容 2:需转换 3:不兼容
     */
    @ApiModelProperty("是否兼容 1:兼容 2:需转换 3:不兼容")
    private Integer compatibleType;

    /**
     * 是否兼容需要转换
     */
    @ApiModelProperty("是否兼容需要转换")
    private Integer conversion;

    /**
     * 表空间占用空间
     */
    @ApiModelProperty("表空间占用空间")
    private Long tableSpaceOccupiesSpace;

    /**
     * 表空间数据文件
     */
    @ApiModelProperty("表空间数据文件")
    private String tableSpaceDataFile;

    /**
     * 表空间文件大小
     */
    @ApiModelProperty("表空间文件大小")
    private Long tableSpaceFileSize;

    /**
     * 表空间自动扩充
     */
    @ApiModelProperty("表空间自动扩充")
    private String tableSpaceAutoExtend;

    /**
     * 表空间扩展尺寸
     */
    @ApiModelProperty("表空间扩展尺寸")
    private Long tableSpaceExtendSize;

    /**
     * 表空间扩展上限
     */
    @ApiModelProperty("表空间扩展上限")
    private Long tableSpaceExtendMax;

    /**
     * 表空间使用空间
     */
    @ApiModelProperty("表空间使用空间")
    private Long tableSpaceUsedSpace;

    /**
     * 表空间联机状态
     */
    @ApiModelProperty("表空间联机状态")
    private String tableSpaceOnlineStatus;


    /**
     * 是否有效
     */
    @ApiModelProperty("是否有效")
    private String validStatus;

    /**
     * 表是否有大字段属性 0:否 1:是
     */
    @ApiModelProperty("表是否有大字段属性 0:否 1:是")
    private int bigColumnStatus;

    /**
     * 大字段列
     */
    private String bigColumnStr;

    /**
     * 大字段列
     */
    @ApiModelProperty("大字段列")
    private List<String> bigColumnList;

}
