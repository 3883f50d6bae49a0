/*
 * Holds object totals, a compatibility rate kept as a string and a per-type list of
 * CompatibilityDetail rows, with accessors from Lombok @Data.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

// 兼容性分析类
@Data
public class CompatibilityAnalysis {
    private Integer totalObjects;
    private Integer compatibleObjects;
    private Integer incompatibleObjects;
    private String compatibilityRate;
    private Integer hasIncompatibleTable;
    private List<CompatibilityDetail> details;
}
