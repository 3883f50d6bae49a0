/*
 * One user of an instance: name, valid period and whether it is locked or expired.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoUserVO {

    private String userName;

    private Date startTime;

    private Date untilTime;

    private Boolean locked;

    private Boolean expired;
}
