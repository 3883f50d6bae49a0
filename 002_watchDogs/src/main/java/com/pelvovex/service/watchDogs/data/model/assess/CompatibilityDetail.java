/*
 * Holds one object type's counts; the primitive long fields default to zero when unset.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

// 兼容性详情类
@Data
public class CompatibilityDetail {
    private String objectType;
    private long objectCount;
    private long compatibleCount;
    private long incompatibleCount;
}
