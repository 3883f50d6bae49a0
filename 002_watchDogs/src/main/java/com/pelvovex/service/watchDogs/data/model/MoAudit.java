/*
 * The login an instance is audited or secured with: the instance, the kind of login (audit or
 * security user), the user name and the password (stored encrypted).
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 审计登录信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoAudit extends BaseModel<Long> {

    private Long actualId;
    // 用户类型
    private Integer userType;
    private String userName;
    private String userPw;
}
