/*
 * Declares one compatibility check that takes the migration rows and the constant list together
 * and returns a list of MigrationCompatibleTemp results.
 */
package com.pelvovex.service.watchDogs.data.common.provider.migration;

import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.util.List;

public interface MigrationCompatibleProvider {
    List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList,List<MigrationCompatibleConstants> mccList);
}
