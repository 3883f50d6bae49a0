/*
 * Request body for checking a first resource, with three required fields enforced by bean
 * validation.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ActualDetailCheckFirstResourceVO {
    @NotNull(message = "resourceId不能为空")
    private Long resourceId;

    @NotNull(message = "nodeNum不能为空")
    private Integer nodeNum;

    @NotNull(message = "dbPath不能为空")
    private String dbPath;
}
