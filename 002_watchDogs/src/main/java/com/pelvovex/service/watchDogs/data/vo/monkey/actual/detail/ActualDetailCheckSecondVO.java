/*
 * Carries a list of resource configuration entries as input; Lombok generates getters and setters.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;

import lombok.Data;

@Data
public class ActualDetailCheckSecondVO {
    private List<ActualDetailConfigResourceVO> configResourceVOList;
}
