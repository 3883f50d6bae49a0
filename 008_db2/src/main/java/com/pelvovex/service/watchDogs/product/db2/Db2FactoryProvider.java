/*
 * Supplies the DB2 providers built around a DataSource. Metadata queries go to a DB2 metadata
 * provider that is handed this factory, table writes always use the auto-cast writer, and record
 * transformation keeps the inherited default.
 */
package com.pelvovex.service.watchDogs.product.db2;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.AutoCastTableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

@Product(ProductTypeEnum.DB2)
public class Db2FactoryProvider extends AbstractFactoryProvider {

    public Db2FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * The field rules are passed straight to the superclass; the one-argument constructor omits
     * them.
     */
    public Db2FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.DB2;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Db2MetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        return super.createRecordTransformProvider();
    }

    @Override
    public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        // The useInsert flag is ignored: every call returns an AutoCastTableDataWriteProvider
        // bound to this factory, whether or not inserts were requested.
        return new AutoCastTableDataWriteProvider(this);
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // Returns a new Db2Features on each call rather than a shared instance.
        return new Db2Features();
    }

}
