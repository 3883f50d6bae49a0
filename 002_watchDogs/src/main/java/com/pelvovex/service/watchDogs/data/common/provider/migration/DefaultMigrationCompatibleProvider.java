/*
 * Supplies the fallback MigrationCompatibleProvider: construction passes the factory provider to
 * AbstractCommonProvider, and the compatibility check returns null for any input.
 */
package com.pelvovex.service.watchDogs.data.common.provider.migration;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.util.List;

public class DefaultMigrationCompatibleProvider extends AbstractCommonProvider implements MigrationCompatibleProvider {

    public DefaultMigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList, List<MigrationCompatibleConstants> mccList) {
        // Returns null, not an empty list, so a caller iterating the result must check for null
        // first.
        return null;
    }
}
