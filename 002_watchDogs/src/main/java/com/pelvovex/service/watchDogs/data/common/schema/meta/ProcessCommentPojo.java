/*
 * Pairs a stored procedure's name with its comment; Lombok supplies accessors, a builder and both
 * constructors, and BaseModel is parameterised with Long.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import java.io.Serializable;

import org.mybatis.extend.generic.model.BaseModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCommentPojo extends BaseModel<Long> implements Serializable {
    /**
     * 存储过程名
     */
    private String processName;
    /**
     * 存储过程注释
     */
    private String processComment;
}
