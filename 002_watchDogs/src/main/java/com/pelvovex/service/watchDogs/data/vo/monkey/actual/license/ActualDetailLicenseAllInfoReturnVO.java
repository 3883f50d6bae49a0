/*
 * Builder-built result pairing an expiry count and edition name with a list of license info
 * records.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.license;

import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoLicenseInfoDO;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@Builder
public class ActualDetailLicenseAllInfoReturnVO {
    private Integer expireNumber;

    private String editionName;

    private List<MoLicenseInfoDO> infoList;
}
