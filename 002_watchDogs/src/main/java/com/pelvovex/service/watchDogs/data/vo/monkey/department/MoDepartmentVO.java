/*
 * Extends MoDepartment with a list of ProjectVO projects and a uniSign value; Lombok generates
 * accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.department;

import com.pelvovex.service.watchDogs.data.model.MoDepartment;
import lombok.Data;

import java.util.List;

/**
 *
 * @Description 部门信息
 *
 */
@Data
public class MoDepartmentVO extends MoDepartment {
    private List<ProjectVO> projectList;
    private String uniSign;
}
