/*
 * Carries the fields a client sends to create a task: a name, a source and a target connection id,
 * a task type, and flags choosing which object kinds to migrate and how. Bean Validation checks
 * the name and both ids before use, and Lombok generates the accessors, builder and constructors.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskCreateReqVo {

    /**
     * The NotBlank check rejects null, empty and whitespace-only names, returning the message
     * shown.
     */
    @NotBlank(message = "任务名(taskName)不能为空")
    @ApiModelProperty(value = "任务名称", required = true)
    private String taskName;

    @NotNull(message = "迁出源(sourceConnectionId)不能为空")
    @ApiModelProperty(value = "迁出源", required = true)
    private Long sourceConnectionId;

    @NotNull(message = "迁入源(targetConnectionId)不能为空")
    @ApiModelProperty(value = "迁入源", required = true)
    private Long targetConnectionId;

    @ApiModelProperty(value = "任务类型", required = true)
    private Integer taskType;

    /**
     * The flags are wrapper Booleans, so a flag the request omits stays null rather than false.
     */
    private Boolean isSchemaMigrated;

    private Boolean isTableMigrated;

    private Boolean isViewMigrated;

    private Boolean isSequenceMigrated;

    private Boolean isPackageMigrated;

    private Boolean isProcedureMigrated;

    private Boolean isTriggerMigrated;

    private Boolean isSynonymMigrated;

    private Boolean isDropTable;

    /**
     * Unlike the other flags, this one is a Byte, so it can hold more than two values as well as
     * null.
     */
    private Byte isConvertTableName;

    private Boolean isSymbolicSurround;

    private Boolean isConstraintMigrated;

    private Boolean isIndexMigrated;

    private Boolean isPartitionMigrated;

}
