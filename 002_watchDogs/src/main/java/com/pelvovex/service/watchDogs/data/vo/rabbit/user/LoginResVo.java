/*
 * What a successful login returns: the token and the kind of user (1 admin, 2 other).
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.user;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginResVo {

    private String token;

    private Integer type;
}
