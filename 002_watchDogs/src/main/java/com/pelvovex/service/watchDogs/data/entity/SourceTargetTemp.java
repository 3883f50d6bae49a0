/*
 * A plain data holder that pairs a schema and table with matching source-side and target-side text
 * for DDL, procedures, indexes and sequences. Lombok generates the accessors, equals, hashCode,
 * toString and both constructors, and the all-args constructor takes the fields in declaration
 * order.
 */
package com.pelvovex.service.watchDogs.data.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.mybatis.extend.generic.model.BaseModel;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SourceTargetTemp extends BaseModel<Long> implements Serializable {
    private Long id;
    private Integer type;
    private Long parentId;
    private String schemaName;
    private String tableName;
    private String tableComment;
    private String source;
    private String sourceDdl;
    private String sourceProcedure;
    private String sourceIndexs;
    private String sourceSequences;
    private String target;
    private String targetDdl;
    private String targetProcedure;
    private String targetIndexs;
    private String targetSequences;
    private Boolean isAssemble;
}
