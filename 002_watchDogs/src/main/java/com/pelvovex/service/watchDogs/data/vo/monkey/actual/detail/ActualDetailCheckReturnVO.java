/*
 * Check result whose flags start in their passing state.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailCheckReturnVO {
    private Boolean resourceSuccess = Boolean.TRUE;

    private Boolean connSuccess = Boolean.TRUE;

    private Boolean connExist = Boolean.TRUE;

    private Integer clientResult = 0;

    private Integer clientRealPort;

    private Integer nodeNum;

    /**
     * True only when all three flags are true and clientResult is exactly 0. A null flag or
     * clientResult throws on unboxing.
     */
    public Boolean isSuccess() {
        return resourceSuccess && connSuccess && connExist && clientResult == 0;
    }
}
