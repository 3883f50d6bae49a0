/*
 * Supplies the GP5 set of data providers on top of AbstractFactoryProvider. It hands the data
 * source, and optional field rules, to the base class. It builds a Gp5MetadataQueryProvider bound
 * to itself, keeps the base record-transform and table-manage providers, and reports Gp5Features.
 */
package com.pelvovex.service.watchDogs.product.gp;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.TableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

/**
 * Both this annotation and getProductType report GP5.
 */
@Product(ProductTypeEnum.GP5)
public class Gp5FactoryProvider extends AbstractFactoryProvider {
    public Gp5FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    public Gp5FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.GP5;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        // Each call builds a new metadata provider that holds this factory as its owner.
        return new Gp5MetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // This override and the table-manage one below only delegate to the base implementation.
        return super.createRecordTransformProvider();
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return super.createTableManageProvider();
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // Returns a new Gp5Features on each call.
        return new Gp5Features();
    }
}
