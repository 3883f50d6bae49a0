/*
 * Input for a first-stage check. Bean validation rejects a request whose dbHubId or actualName is
 * null.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ActualDetailCheckFirstVO {
    private List<ActualDetailCheckFirstResourceVO> resourceVOList;

    @NotNull(message = "dbHubId不能为空")
    private Long dbHubId;

    @NotNull(message = "actualName不能为空")
    private String actualName;

    private Boolean isBoot;
}
