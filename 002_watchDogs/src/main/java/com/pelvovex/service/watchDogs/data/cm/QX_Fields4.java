/*
 * Holds one metric reading for a group and subgroup, built through the Lombok builder and mapped
 * by fastjson to upper-case keys spelled exactly like the fields.
 */
package com.pelvovex.service.watchDogs.data.cm;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QX_Fields4 {
    @JSONField(name = "CCCC")
    private String CCCC;
    @JSONField(name = "GROUP_NAME")
    private String GROUP_NAME;
    @JSONField(name = "SUBGROUP_NAME")
    private String SUBGROUP_NAME;
    @JSONField(name = "METRICS_NAME")
    private String METRICS_NAME;
    /**
     * Threshold and stat are boxed Float, so either stays null when the builder or the JSON leaves
     * it unset.
     */
    @JSONField(name = "METRICS_THRESHOLD")
    private Float METRICS_THRESHOLD;
    @JSONField(name = "METRICS_STAT")
    private Float METRICS_STAT;
    @JSONField(name = "RECORD_TIME")
    private String RECORD_TIME;
    @JSONField(name = "PERIOD_STAT")
    private String PERIOD_STAT;
}
