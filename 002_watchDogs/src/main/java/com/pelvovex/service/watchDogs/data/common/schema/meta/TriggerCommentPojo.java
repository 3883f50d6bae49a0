/*
 * Lombok-generated bean with a builder that pairs a trigger's name with its comment text.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 触发器 注释 pojo
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class TriggerCommentPojo {

    private String   triggerName;

    private String   triggerComment;
}
