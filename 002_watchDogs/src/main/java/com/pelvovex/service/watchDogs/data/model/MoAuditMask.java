/*
 * One kind of audit an object can carry, keyed by its text id: its short name, the level it
 * applies to (database, user or table) and the mask bits that mean it is on for successes, for
 * failures and for both.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 审计项掩码
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoAuditMask extends BaseModel<String> {

    // 简称
    private String abbrName;
    // 审计级别
    private Integer level;
    // 成功与失败都审计的掩码
    private Long totalValue;
    // 审计成功的掩码
    private Long successValue;
    // 审计失败的掩码
    private Long failValue;
}
