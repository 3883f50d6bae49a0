/*
 * Pairs a sequence name with its comment, with Lombok accessors, a builder and no-arg and all-args
 * constructors.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class SequenceCommentPojo {
    /**
     * 序列名
     */
    private String sequenceName;
    /**
     * 序列注释
     */
    private String sequenceComment;
}
