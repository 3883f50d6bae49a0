/*
 * Declares license operations, each addressed by a Long id and returning a ResultResponse; unlike
 * its siblings it does not extend GenericService, and the file arrives as a plain Object.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;

public interface MoDLicenseService  {
    ResultResponse<?> getLicenseInfo(Long actualId);

    ResultResponse<?> getLicenseAllInfo(Long actualId);

    ResultResponse<?> getLicenseType(Long actualId);

    ResultResponse<?> getLicenseExpireNumber(Long actualId);

    ResultResponse<?> updateLicenseFile(Long actualDetailId, Object file);

    ResultResponse<?> reloadCFG(Long actualId);
}
