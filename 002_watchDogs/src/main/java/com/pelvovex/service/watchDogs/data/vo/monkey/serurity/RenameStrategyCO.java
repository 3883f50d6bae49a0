/*
 * Carries a new strategy name together with the fields inherited from BaseSecurityModel.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RenameStrategyCO extends BaseSecurityModel{
    /**
     * Bean Validation rejects null here, but an empty or blank name still passes.
     */
    @NotNull(message = "新策略名不能为空")
    private String reStrategyName;
}
