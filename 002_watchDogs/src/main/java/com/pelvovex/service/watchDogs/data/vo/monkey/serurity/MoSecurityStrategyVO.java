/*
 * Builder-made record holding one security policy's name and id.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MoSecurityStrategyVO {
    private String policyName;
    private Integer policyId;
}
