/*
 * Lombok holder for one list row, created through the generated builder.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActualDetailListReturnVO {
    private Integer nodeNum;
    private Long resourceId;
    private Long actualDetailId;
    /**
     * Held as a String, unlike the Integer client ports in the other holders.
     */
    private String clientPort;
    private String myNid;
}
