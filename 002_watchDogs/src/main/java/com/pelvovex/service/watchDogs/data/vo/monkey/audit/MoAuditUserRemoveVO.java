/*
 * Names a single username to remove, with its loginName and actualId.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

@Data
public class MoAuditUserRemoveVO {
    private String username;
    private String loginName;
    private Long actualId;
}
