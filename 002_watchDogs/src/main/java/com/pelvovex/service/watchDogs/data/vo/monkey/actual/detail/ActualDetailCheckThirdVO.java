/*
 * Holds a list of client port and connection name entries, despite the field's name; Lombok
 * generates accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import java.util.List;

import lombok.Data;

@Data
public class ActualDetailCheckThirdVO {
    private List<ActualDetailClientPortAndConnNameVO> configResourceVOList;
}
