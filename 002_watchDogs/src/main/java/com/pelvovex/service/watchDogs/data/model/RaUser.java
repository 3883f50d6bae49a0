/*
 * A platform user: login name, password (stored encrypted), creator and creation time.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 平台用户
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RaUser extends BaseModel<Long> {

    // 用户名
    private String raUserName;
    // 密码
    private String raPassword;
    private Long createId;
    private Date createTime;
}
