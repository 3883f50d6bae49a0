/*
 * Describes one column's security setting, giving its policy name and whether it is hidden.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TableSecurityInfo {
    private String columnName;
    private String policyName;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean isHide;
}
