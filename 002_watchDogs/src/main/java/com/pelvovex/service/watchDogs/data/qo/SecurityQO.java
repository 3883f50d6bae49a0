/*
 * Request object with an instance id, user name and password, all required by bean validation,
 * plus an optional user type.
 */
package com.pelvovex.service.watchDogs.data.qo;

import javax.validation.constraints.NotNull;
import lombok.Data;

@Data
public class SecurityQO {
    @NotNull(message = "实例id不能为空")
    private Long actualId;
    @NotNull(message = "用户名不能为空")
    private String userName;
    @NotNull(message = "密码不能为空")
    private String userPw;
    private Integer userType;
}
