/*
 * One user holding the auditor role: name, valid period and whether it is locked or expired.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.Data;

import java.util.Date;

@Data
public class MoAuditorListVO {

    private String username;

    private Date startTime;

    private Date untilTime;

    private Boolean locked;

    private Boolean expired;
}
