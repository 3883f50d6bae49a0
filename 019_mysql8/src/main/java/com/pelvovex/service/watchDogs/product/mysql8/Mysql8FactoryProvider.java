/*
 * Ties the MYSQL8 product type to its provider implementations. The @Product annotation and
 * getProductType both name MYSQL8. Each create method builds a new MySQL 8 provider and passes
 * this factory to it, so the provider can reach the DataSource and field rules that the
 * constructors hand to the base class.
 */
package com.pelvovex.service.watchDogs.product.mysql8;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationCompatibleProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.AutoCastTableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

/**
 * mysql 数据库工厂提供者
 */

@Product(ProductTypeEnum.MYSQL8)
public class Mysql8FactoryProvider extends AbstractFactoryProvider {

    public Mysql8FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Same as the single-argument form, but also passes the field rules to the base class.
     */
    public Mysql8FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.MYSQL8;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Mysql8MetadataQueryProvider(this);
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Mysql8TableDataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Adds nothing to the inherited record transform provider and goes straight to the base
        // class.
        return super.createRecordTransformProvider();
    }

    @Override
    public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        // The useInsert flag is ignored, so every call gets an AutoCastTableDataWriteProvider
        // bound to this factory.
        return new AutoCastTableDataWriteProvider(this);
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // A new features object is built on each call, but it has no fields, so any instance
        // behaves the same.
        return new Mysql8Features();
    }

    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Mysql8MigrationCompatibleProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Mysql8MigrationAssessmentMetaDataProvider(this);
    }
}
