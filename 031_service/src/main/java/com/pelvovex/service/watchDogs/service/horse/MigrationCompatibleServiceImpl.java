/*
 * Checks column-type compatibility for migration templates against a list of compatibility
 * constants. The work is delegated to a provider created once, in the constructor, from the
 * product-specific factory that ProductProviderFactory picks for the given data source.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.contract.horse.MigrationCompatibleService;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationCompatibleProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.util.List;

import javax.sql.DataSource;

public class MigrationCompatibleServiceImpl implements MigrationCompatibleService {

    private DataSource dataSource;

    private ProductFactoryProvider factoryProvider;

    private MigrationCompatibleProvider migrationCompatibleProvider;

    public MigrationCompatibleServiceImpl(DataSource dataSource){
        this.dataSource = dataSource;
        // The factory depends on the data source passed in, so each instance is bound to one data
        // source's provider for its lifetime.
        ProductFactoryProvider factoryProvider = ProductProviderFactory.newProvider(dataSource);
        this.migrationCompatibleProvider = factoryProvider.createMigrationCompatibleProvider();
    }

    @Override
    public List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList, List<MigrationCompatibleConstants> mccList){
        // Pure delegation: the templates and constants go to the provider unchanged, and its
        // result is returned as is.
        return migrationCompatibleProvider.checkColumnTypeCompatibility(migrationTmpList,mccList);
    }
}
