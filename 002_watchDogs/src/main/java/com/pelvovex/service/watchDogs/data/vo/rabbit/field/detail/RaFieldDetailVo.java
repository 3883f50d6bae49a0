/*
 * One source-to-target type mapping as listed for a field conversion rule; the built-in mappings of
 * a database type are read into the same shape.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.field.detail;

import com.pelvovex.service.watchDogs.data.model.RaFieldDetail;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RaFieldDetailVo extends RaFieldDetail {
}
