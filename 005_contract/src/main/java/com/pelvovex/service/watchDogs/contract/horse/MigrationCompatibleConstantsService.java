/*
 * Declares the generic Long-keyed service for MigrationCompatibleConstants records and adds no
 * methods of its own.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;

import org.mybatis.extend.generic.service.GenericService;

public interface MigrationCompatibleConstantsService extends GenericService<MigrationCompatibleConstants, Long> {
}
