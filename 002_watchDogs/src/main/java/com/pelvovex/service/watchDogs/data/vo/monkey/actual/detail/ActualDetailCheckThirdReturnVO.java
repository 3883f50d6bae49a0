/*
 * Wraps a list of per-node result rows and one overall port repeat flag; Lombok supplies accessors
 * and a builder.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActualDetailCheckThirdReturnVO {
    private List<ActualDetailCheckThirdReturnItemVO> checkThirdReturnItemVOList;

    private Boolean portRepeatCheckResult;
}
