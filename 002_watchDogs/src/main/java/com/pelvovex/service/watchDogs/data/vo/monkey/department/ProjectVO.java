/*
 * Adds a uniSign value to MoProject; MoDepartmentVO holds these in its project list.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.department;

import com.pelvovex.service.watchDogs.data.model.MoProject;
import lombok.Data;

/**
 *
 * @Description 项目信息
 *
 */
@Data
public class ProjectVO extends MoProject {
    private String uniSign;
}
