/*
 * Builds the SQL Server 12 provider set and is registered under the SQLSERVER12 product
 * annotation. The data source, and optionally field rules, go to the base class. The metadata,
 * table-management and table-data-query providers are version-specific classes, and each receives
 * this factory. Record transformation falls back to the inherited implementation. Every create or
 * get call builds a new instance, so callers that want to share one must keep it themselves.
 */
package com.pelvovex.service.watchDogs.product.SqlServer;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.TableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

@Product(ProductTypeEnum.SQLSERVER12)
public class SqlServer12FactoryProvider extends AbstractFactoryProvider {
    public SqlServer12FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Variant that also hands the field rules to the base class; the single-argument form passes
     * only the data source.
     */
    public SqlServer12FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.SQLSERVER12;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        // Passing this ties the provider to this factory; the metadata provider's constructor
        // accepts only this factory type.
        return new SqlServer12MetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Only delegates, so record transformation is the same as the base class default.
        return super.createRecordTransformProvider();
    }

    @Override
    public TableManageProvider createTableManageProvider() {
        return new SqlServer12TableManageProvider(this);
    }

    @Override
    public ProductFeatures getProductFeatures() {
        // The features object holds no state, so a fresh one per call costs little.
        return new SqlServer12Features();
    }

    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new SqlServer12TableDataQueryProvider(this);
    }
}
