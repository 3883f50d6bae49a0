/*
 * Builder-made record pairing a level's name and lId with its policy name.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MoSecurityLevelVO {
    private String levelName;
    private Integer lId;
    private String policyName;
}
