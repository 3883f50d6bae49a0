/*
 * One category of a security policy: its cid and name.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoSecurityVO {

    private Integer cid;

    private String name;
}
