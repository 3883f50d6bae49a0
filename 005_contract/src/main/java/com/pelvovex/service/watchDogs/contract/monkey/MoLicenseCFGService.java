/*
 * Declares add, update, delete and list operations for MoLicenseCFG records keyed by Long. The
 * list is selected by a licenseVersionId, and every result comes back wrapped in a ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoLicenseCFG;

import org.mybatis.extend.generic.service.GenericService;

public interface MoLicenseCFGService extends GenericService<MoLicenseCFG, Long> {

    ResultResponse<?> addLicenseCFG(MoLicenseCFG moLicenseCFG);

    ResultResponse<?> getLicenseCFGList(Long actualId);

    ResultResponse<?> updateLicenseCFG(MoLicenseCFG moLicenseCFG);

    ResultResponse<?> deleteLicenseCFG(Long id);
}
