/*
 * A database version record kept by id; callers read and write it only through the generic
 * mapper.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 数据库版本
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoDBVersion extends BaseModel<Long> {
}
