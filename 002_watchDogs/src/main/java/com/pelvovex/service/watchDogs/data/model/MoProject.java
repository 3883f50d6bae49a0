/*
 * A project of a department; instances belong to projects.
 */
package com.pelvovex.service.watchDogs.data.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 项目
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoProject extends BaseModel<Long> {

    private Long departmentId;
    private String projectName;
}
