/*
 * Outcome of deploying one node of a batch: the response code and message, and the ids it gave
 * back.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActualDetailBootAllReturnVO {

    private Integer code;

    private String message;

    private ActualDetailBootReturnVO data;
}
