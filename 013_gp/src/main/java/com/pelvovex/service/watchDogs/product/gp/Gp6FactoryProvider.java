/*
 * Builds the GP6-specific providers around a data source. Metadata queries go to a
 * Gp6MetadataQueryProvider that holds a reference to this factory. Record transformation and table
 * management return the inherited implementations unchanged. Product features come from a new
 * Gp6Features instance on each call.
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

@Product(ProductTypeEnum.GP6)
public class Gp6FactoryProvider extends AbstractFactoryProvider {


    public Gp6FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Passes the field rules to the base class as well, while the one-argument form passes only
     * the data source.
     */
    public Gp6FactoryProvider(DataSource dataSource, List<FieldRule> fieldRules) {
        super(dataSource, fieldRules);
    }

    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.GP6;
    }

    /**
     * Each call creates a new provider bound to this factory instance.
     */
    public MetadataProvider createMetadataQueryProvider() {
        return new Gp6MetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        return super.createRecordTransformProvider();
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return super.createTableManageProvider();
    }

    public ProductFeatures getProductFeatures() {
        return new Gp6Features();
    }

}
