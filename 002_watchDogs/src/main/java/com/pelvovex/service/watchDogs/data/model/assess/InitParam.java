/*
 * One initial setting of the source database shown in the assessment report, as a name and its
 * value.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InitParam {

    private String name;
    private String value;
}
