/*
 * Holds a check result: a list of per-port results, a cluster-level flag with its error message,
 * and a port repeat flag; Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;

import lombok.Data;

@Data
public class ActualDetailCheckSecondReturnVO {
    private List<ActualDetailCheckSecondPortReturnVO> portResultVOList;
    private String clusterErrorMsg;
    private Boolean clusterResult;
    private Boolean portRepeatCheckResult;
}
