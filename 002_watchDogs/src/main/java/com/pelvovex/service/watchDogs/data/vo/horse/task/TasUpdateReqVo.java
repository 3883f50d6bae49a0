/*
 * Carries the request body for updating a migration task: the task id, its name, the source and
 * target connection ids, the task type, and one flag per kind of database object to migrate or
 * handle. Lombok generates the accessors, equals/hashCode, toString, a builder and both
 * constructors. The validation annotations take effect only when the object is validated.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 更新任务入参
 **/
@Data
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class TasUpdateReqVo {

    /**
     * A null id fails validation with the message given here.
     */
    @ApiModelProperty(value = "任务id", required = true)
    @NotNull(message = "任务ID(id)不能为空")
    private Long id;

    @NotBlank(message = "任务名(taskName)不能为空")
    @ApiModelProperty(value = "任务名称", required = true)
    private String taskName;

    /**
     * The source and target connection ids are checked only for null.
     */
    @NotNull(message = "迁出源(sourceConnectionId)不能为空")
    @ApiModelProperty(value = "迁出源", required = true)
    private Long sourceConnectionId;

    @NotNull(message = "迁入源(targetConnectionId)不能为空")
    @ApiModelProperty(value = "迁入源", required = true)
    private Long targetConnectionId;

    /**
     * This field is marked required for the API docs but has no validation constraint, so a null
     * value still passes validation.
     */
    @ApiModelProperty(value = "任务类型", required = true)
    private Long taskType;

    /**
     * 是否迁移模式
     */
    private Boolean isSchemaMigrated;

    /**
     * 是否迁移表
     */
    private Boolean isTableMigrated;

    /**
     * 是否迁移视图
     */
    private Boolean isViewMigrated;

    /**
     * 是否迁移序列
     */
    private Boolean isSequenceMigrated;

    /**
     * 是否迁移包
     */
    private Boolean isPackageMigrated;

    /**
     * 是否迁移存储过程
     */
    private Boolean isProcedureMigrated;

    /**
     * 是否迁移触发器
     */
    private Boolean isTriggerMigrated;

    /**
     * 是否迁移同义词
     */
    private Boolean isSynonymMigrated;

    /**
     * 是否删除表
     */
    private Boolean isDropTable;

    /**
     * 是否表名转换
     */
    private Byte isConvertTableName;

    /**
     * 是否符号包围
     */
    private Boolean isSymbolicSurround;

    /**
     * 是否迁移约束
     */
    private Boolean isConstraintMigrated;

    /**
     * 是否索引
     */
    private Boolean isIndexMigrated;

    /**
     * 是否分区
     */
    private Boolean isPartitionMigrated;

}
