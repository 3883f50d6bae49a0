/*
 * Holds an SQL run's status together with every statement, the failing statements and error
 * messages.
 */
package com.pelvovex.service.watchDogs.data.dto.horse;

import lombok.Data;

import java.util.List;

/**
 * 执行sql的返回结果
 */
@Data
public class PermissionLogDTO {
    private int status;
    private List<String> allSql;
    private List<String> errorSql;
    private List<String> errorMsg;
}
