/*
 * Xugu 11 factory bound to the XUGUDB11 product type through its annotation; it keeps the data
 * source and optional field rules in the base class and hands out one provider per concern. Each
 * create method builds a new Xugu11 provider and passes this factory in, so providers reach the
 * shared data source and settings through it. Record transformation stays with the base class,
 * while features, writing, table management, metadata and migration checks come from Xugu11
 * classes.
 */
package com.pelvovex.service.watchDogs.product.xugu;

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
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

/**
 * Xugu实现类
 *
 */
@Product(ProductTypeEnum.XUGUDB11)
public class Xugu11FactoryProvider extends AbstractFactoryProvider {
    public Xugu11FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Also hands the field rules to the base class, which the single-argument constructor does not
     * supply.
     */
    public Xugu11FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.XUGUDB11;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Xugu11MetadataQueryProvider(this);
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Xugu11TableDataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Explicitly defers to the inherited implementation, so Xugu 11 uses the generic record
        // transformation.
        return super.createRecordTransformProvider();
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // A new features object is built on every call; it has no fields, so nothing is shared
        // between callers.
        return new Xugu11Features();
    }

    @Override
    public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        // The useInsert flag is not consulted: the same write provider type is returned whichever
        // value the caller passes.
        return new Xugu11TableDataWriteProvider(this);
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return new Xugu11TableManageProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Xugu11MigrationAssessmentMetaDataProvider(this);
    }

    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Xugu11MigrationCompatibleProvider(this);
    }
}
