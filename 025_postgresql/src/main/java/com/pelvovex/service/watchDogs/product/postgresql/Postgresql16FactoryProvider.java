/*
 * Builds the PostgreSQL 16 set of providers over one DataSource. Each create method hands this
 * factory to a new provider, so every provider reaches the same DataSource and field rules through
 * it. Record-transform and table-manage providers come from the base class unchanged. The
 * metadata, table-data, migration and feature objects are the PostgreSQL 16 variants in this
 * package.
 */
package com.pelvovex.service.watchDogs.product.postgresql;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.TableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationCompatibleProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

/**
 * The annotation names POSTGRESQL, the same value getProductType returns, so both report one
 * product.
 */
@Product(ProductTypeEnum.POSTGRESQL)
public class Postgresql16FactoryProvider extends AbstractFactoryProvider {

    public Postgresql16FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Field rules go to the base class together with the DataSource; the one-argument constructor
     * passes no rules at all.
     */
    public Postgresql16FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource,fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.POSTGRESQL;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Postgresql16MetadataQueryProvider(this);
    }

    /**
     * Delegates straight to the base class, so overriding it here changes nothing in behavior.
     */
    public RecordTransformProvider createRecordTransformProvider() {
        return super.createRecordTransformProvider();
    }

    public TableManageProvider createTableManageProvider() {
        return super.createTableManageProvider();
    }

    /**
     * Creates a new Postgres16Features on every call instead of holding one; it has no fields, so
     * every instance behaves the same.
     */
    public ProductFeatures getProductFeatures() {
        return new Postgres16Features();
    }

    /**
     * Each call builds a new provider bound to this factory, so callers that want one shared
     * instance must keep it themselves.
     */
    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Postgresql16TableDataQueryProvider(this);
    }

    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Postgresql16MigrationCompatibleProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Postgresql16MigrationAssessmentMetaDataProvider(this);
    }

}
