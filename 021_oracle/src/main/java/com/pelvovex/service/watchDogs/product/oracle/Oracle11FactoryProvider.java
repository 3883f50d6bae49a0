/*
 * Builds the Oracle 11g set of providers on one data source, and is registered for ORACLE11
 * through the Product annotation. The constructors hand the data source, and optionally the field
 * detail rules, to AbstractFactoryProvider. Each create method then returns a new Oracle11
 * provider that receives this factory, so every provider reaches its connections and settings
 * through it. Record transformation keeps the inherited default.
 */
package com.pelvovex.service.watchDogs.product.oracle;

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
 * oracle11工厂提供
 *
 */
@Product(ProductTypeEnum.ORACLE11)
public class Oracle11FactoryProvider extends AbstractFactoryProvider {

    public Oracle11FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * The field detail rules are kept by the superclass, so every provider created below sees the
     * same list.
     */
    public Oracle11FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.ORACLE11;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        // Each call builds a new provider bound to this factory; no instance is cached here.
        return new Oracle11MetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Overridden only to return the inherited default transformer unchanged.
        return super.createRecordTransformProvider();
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return new Oracle11TableManageProvider(this);
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // A new instance is returned on every call; Oracle11Features holds no state.
        return new Oracle11Features();
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Oracle11TableDataQueryProvider(this);
    }

    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Oracle11MigrationCompatibleProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Oracle11MigrationAssessmentMetaDataProvider(this);
    }
}
