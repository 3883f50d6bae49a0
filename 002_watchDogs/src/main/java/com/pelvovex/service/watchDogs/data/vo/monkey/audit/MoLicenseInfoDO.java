/*
 * One line of an instance's licence information: name, value and description.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.audit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoLicenseInfoDO {

    private String name;

    private String value;

    private String descri;
}
