/*
 * Holds a name, source and target totals, and per-key Long counts in totalDetails.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import java.util.HashMap;

import lombok.Data;

@Data
public class TaskGeneralVO {
    private String name;
    private Integer sourceTotal;
    private Integer targetTotal;
    private HashMap<Integer, Long> totalDetails = new HashMap<>();
}
