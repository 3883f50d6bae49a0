/*
 * Pairs a cost bucket key with its count, forming one entry of a distribution.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

/**
 * Lombok adds equals, hashCode and toString here, and skips generating the accessors below because
 * they are written by hand.
 */
@Data
public class CostDistributionDTO {

    private String costKey;
    private Long countValue;

    public String getCostKey() {
        return costKey;
    }

    public Long getCountValue() {
        return countValue;
    }

    public void setCostKey(String costKey) {
        this.costKey = costKey;
    }

    public void setCountValue(Long countValue) {
        this.countValue = countValue;
    }
}
