/*
 * A department, the level above projects.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 部门
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoDepartment extends BaseModel<Long> {

    private String departmentName;
}
