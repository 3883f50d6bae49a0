/*
 * One target SQL statement of a permission entry as the user edits it; a null id marks a new
 * statement.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;

@Data
public class PermissionSqlVo {

    private Long id;

    private String sql;
}
