/*
 * BaseUserPermission for databases that also have sequences: adds whether the user may read them.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.user;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UserPermission extends BaseUserPermission {

    // 序列
    private boolean sequence;
}
