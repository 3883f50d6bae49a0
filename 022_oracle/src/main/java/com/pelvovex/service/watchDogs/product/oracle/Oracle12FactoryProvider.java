/*
 * Supplies the Oracle 12 set of data-access providers, chosen through the ORACLE product
 * annotation and type. Each create method builds a new provider object and hands it this factory,
 * which holds the DataSource and optional field rules passed to the superclass constructor. Record
 * transformation keeps the superclass default. Product features come from Oracle12Features.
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
 * Oracle 12的产品工厂提供者
 */
@Product(ProductTypeEnum.ORACLE)
public class Oracle12FactoryProvider extends AbstractFactoryProvider {

    /**
     * Uses the superclass constructor that takes no field rules.
     */
    public Oracle12FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Passes the field rules to the superclass together with the DataSource.
     */
    public Oracle12FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.ORACLE;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Oracle12MetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Oracle 12 has no transform of its own here, so the call goes straight to the superclass
        // default.
        return super.createRecordTransformProvider();
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return new Oracle12TableManageProvider(this);
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // Returns a new Oracle12Features on each call rather than a shared instance.
        return new Oracle12Features();
    }

    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Oracle12MigrationCompatibleProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Oracle12MigrationAssessmentMetaDataProvider(this);
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Oracle12TableDataQueryProvider(this);
    }
}
