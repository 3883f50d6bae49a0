/*
 * Pairs a field type name with three Boolean flags; Lombok generates accessors, both constructors
 * and a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FieldTypeDetailVo {
    private String name;
    /**
     * Boxed Boolean, so an unset flag reads null, not false.
     */
    private Boolean askLength;
    private Boolean askAccuracy;
    private Boolean askScale;
}
