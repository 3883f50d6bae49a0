/*
 * One user as listed on the page, without the password.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.user;

import lombok.Data;

@Data
public class UserListVo {

    private Long id;

    // 用户名
    private String username;

    private Long createId;

    // 创建时间
    private String createTime;

    // 创建人
    private String createUserName;
}
