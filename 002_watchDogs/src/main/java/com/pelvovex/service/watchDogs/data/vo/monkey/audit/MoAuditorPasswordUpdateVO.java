/*
 * Request body for changing an auditor's password on an instance.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

@Data
public class MoAuditorPasswordUpdateVO {

    // 实例id
    private Long actualId;

    // 用户名
    private String username;

    // 旧密码
    private String oldPassword;

    // 新密码
    private String newPassword;
}
