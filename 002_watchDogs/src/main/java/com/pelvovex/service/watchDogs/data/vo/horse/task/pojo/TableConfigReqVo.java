/*
 * Request data for one table's migration settings: the table name, source and target column
 * configurations, and option flags. Lombok generates accessors, both constructors and a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task.pojo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TableConfigReqVo {
    /**
     * The table name is required, and the not-null check applies only when bean validation runs.
     */
    @ApiModelProperty(required = true)
    @NotNull(message = "未选择迁移的表")
    private String table;

    private List<ColumnConfigReqVo> sourceColumnConfigs;

    private List<ColumnConfigReqVo> targetColumnConfigs;

    /**
     * The boxed flags can hold null as well as true or false.
     */
    private Boolean isDropTable;

    private Byte isConvertTableName;

    private Boolean isSymbolicSurround;

    private Boolean isConstraintMigrated;

    private Boolean isIndexMigrated;

    private Boolean isPartitionMigrated;


}
