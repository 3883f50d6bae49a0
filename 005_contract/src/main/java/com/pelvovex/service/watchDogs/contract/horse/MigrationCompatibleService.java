/*
 * Declares one check that compares source table entries against target data type constants and
 * returns the compatibility results as MigrationCompatibleTemp entries.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.util.List;

public interface MigrationCompatibleService {
    List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList, List<MigrationCompatibleConstants> mccList);
}
