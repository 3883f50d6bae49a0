/*
 * A page of a job's users, roles or permissions, with the job-wide total of such rows and how many
 * of them have finished (succeeded or failed).
 */
package com.pelvovex.service.watchDogs.data.dto.horse;

import com.pelvovex.service.watchDogs.common.util.PageResult;
import lombok.Data;

@Data
public class UserRolePermissionPageDTO {

    // 总数
    private Integer total;

    // 已完成数
    private Integer finished;

    // 分页数据
    private PageResult<?> pageResult;
}
