/*
 * A named field-type mapping set for one database type, switched on or off, with its creator and
 * creation and update times. Its rows of type conversions are RaFieldDetail records.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 字段类型映射
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RaField extends BaseModel<Long> {

    // 映射名称
    private String fieldName;
    // 数据库类型
    private String databaseType;
    // 是否启用
    private Boolean enabled;
    private Long createId;
    private Date createTime;
    private Date updateTime;
}
