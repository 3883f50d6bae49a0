/*
 * Builds every PostgreSQL 15 provider over one DataSource and registers itself for that product
 * through the Product annotation. Each create method passes this factory to the new provider, so
 * the providers reach the data source and any field rules through it. The metadata, table data
 * query, migration compatibility and migration assessment providers are version 15 subclasses.
 * Record transformation and table management use the base class implementations unchanged.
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
 * The annotation value and getProductType both name POSTGRESQL15, so a change to one needs the
 * same change to the other.
 */
@Product(ProductTypeEnum.POSTGRESQL15)
public class Postgresql15FactoryProvider extends AbstractFactoryProvider {

    public Postgresql15FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Passes the field rules to the base class along with the data source. The one-argument
     * constructor passes only the data source.
     */
    public Postgresql15FactoryProvider(DataSource dataSource, List<FieldRule> fieldRules){
        super(dataSource, fieldRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.POSTGRESQL15;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Postgresql15MetadataQueryProvider(this);
    }

    /**
     * Overrides only to delegate, so the result is whatever AbstractFactoryProvider builds.
     */
    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        return super.createRecordTransformProvider();
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return super.createTableManageProvider();
    }

    /**
     * Creates a new Postgres15Features on each call. It holds no fields, so separate instances
     * behave the same.
     */
    @Override
    public ProductFeatures getProductFeatures() {
        return new Postgres15Features();
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Postgresql15TableDataQueryProvider(this);
    }

    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Postgresql15MigrationCompatibleProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Postgresql15MigrationAssessmentMetaDataProvider(this);
    }


}
