/*
 * Declares license operations, each addressed by a Long id and returning a ResultResponse; unlike
 * its siblings it does not extend GenericService, and the file arrives as a plain Object.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;

public interface MoDLicenseService  {
    ResultResponse<?> getLicenseInfo(Long id);

    ResultResponse<?> getLicenseAllInfo(Long id);

    ResultResponse<?> getLicenseType(Long id);

    ResultResponse<?> getLicenseExpireNumber(Long id);

    ResultResponse<?> updateLicenseFile(Long id, Object file);

    ResultResponse<?> reloadCFG(Long id);
}
