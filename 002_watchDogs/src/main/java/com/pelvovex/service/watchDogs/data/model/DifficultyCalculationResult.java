/*
 * The migration difficulty of one source object: its total cost score and how often each
 * feature that adds cost was found. The feature names are handed out in alphabetical order so
 * that reports list them the same way every time.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 迁移难度计算结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DifficultyCalculationResult {

    // 成本总分值
    private double score;
    // 各特征项出现次数
    private Map<String, Integer> costDetails;

    /**
     * 按名称排序的特征项
     */
    public List<String> getSortedCostDetailKeys() {
        if (costDetails == null) {
            return Collections.emptyList();
        }
        List<String> keys = new ArrayList<>(costDetails.keySet());
        Collections.sort(keys);
        return keys;
    }
}
