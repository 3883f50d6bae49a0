/*
 * One user's security settings as read from the instance: account state and validity, and the
 * policy, level and categories of the user's label. pId and xls_cids are the policy id and the
 * category bit set read from the user row.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class CreateUserStrategyBO {

    // 用户名
    private String userName;

    private Date startTime;

    private Date untilTime;

    private Boolean locked;

    private Boolean expired;

    // 策略id
    private Integer pId;

    // 策略名
    private String strategyName;

    // 等级名
    private String levelName;

    // 范畴位图
    private Integer xls_cids;

    // 范畴名
    private List<String> categoryNameList;
}
