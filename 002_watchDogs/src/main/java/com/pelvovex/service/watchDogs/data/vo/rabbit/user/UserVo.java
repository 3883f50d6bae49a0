/*
 * Request body for logging in, creating a user and changing a password.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.user;

import lombok.Data;

@Data
public class UserVo {

    // 用户名
    private String username;

    // 密码
    private String password;

    // 新密码
    private String newPassword;

    // 确认密码
    private String confirmPassword;
}
