/*
 * Binds the XUGUDB product to a set of data-access providers that share one DataSource. Callers
 * build this factory, then call its create methods to get metadata, query, write and
 * table-management providers. Each provider gets this factory in its constructor, which gives it
 * the state handed to the superclass constructor. Record transformation uses the inherited
 * default.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.TableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

/**
 * The annotation and getProductType name the same enum constant, so a change to one should be
 * matched in the other.
 */
@Product(ProductTypeEnum.XUGUDB)
public class XuguFactoryProvider extends AbstractFactoryProvider {

    public XuguFactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Also passes the field rules to the superclass, so the providers built later can reach them
     * through this factory.
     */
    public XuguFactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.XUGUDB;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        // Every create call builds a new provider; the factory caches nothing, so two calls give
        // two separate instances.
        return new XuguMetadataQueryProvider(this);
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new XuguTableDataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Overridden only to hand back the superclass default.
        return super.createRecordTransformProvider();
    }

    @Override
    public ProductFeatures getProductFeatures() {
        return new XuguFeatures();
    }

    @Override
    public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        return new XuguTableDataWriteProvider(this);
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return new XuguTableManageProvider(this);
    }
}
