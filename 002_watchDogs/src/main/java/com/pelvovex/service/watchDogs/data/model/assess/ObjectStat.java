/*
 * How many objects of one type a schema holds, for the assessment report.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class ObjectStat {

    private String objectType;
    private Long count;
}
