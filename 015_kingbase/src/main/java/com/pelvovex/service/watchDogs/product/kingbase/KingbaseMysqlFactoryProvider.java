/*
 * Supplies the per-call providers for the KINGBASE_MYSQL product: metadata lookup, table reads,
 * writes, record transforms and fetch-size features. The metadata, query and write providers are
 * built with this factory, so they get the data source and field rules through it. The
 * constructors pass both of these to the base class. The Product annotation and getProductType
 * name the same enum constant.
 */
package com.pelvovex.service.watchDogs.product.kingbase;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.AutoCastTableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

@Product(ProductTypeEnum.KINGBASE_MYSQL)
public class KingbaseMysqlFactoryProvider extends AbstractFactoryProvider {

    public KingbaseMysqlFactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Like the one-argument form, but also passes the field rules to the base class.
     */
    public KingbaseMysqlFactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.KINGBASE_MYSQL;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new KingbaseMysqlMetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Keeps the base-class transform provider unchanged.
        return super.createRecordTransformProvider();
    }

    @Override
    public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        // Each call returns a new auto-casting write provider bound to this factory.
        return new AutoCastTableDataWriteProvider(this);
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // Returns a new, stateless features object on every call.
        return new KingbaseMysqlFeatures();
    }


    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new KingbaseMysqlTableDataQueryProvider(this);
    }

}
