/*
 * Supplies the SQL Server implementations of the provider family, all built over one DataSource,
 * optionally with field rules that are handed to the base class. Each create method builds a new
 * provider and passes this factory into it, so those providers reach the shared DataSource and
 * settings through the factory. Record transformation and the remaining base behaviour come from
 * AbstractFactoryProvider unchanged.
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

/**
 * Both this annotation and getProductType report SQLSERVER, so the product type is stated in two
 * places.
 */
@Product(ProductTypeEnum.SQLSERVER)
public class SqlServerFactoryProvider extends AbstractFactoryProvider {
    public SqlServerFactoryProvider(DataSource dataSource) {
        super(dataSource);
    }

    public SqlServerFactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }

    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.SQLSERVER;
    }

    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new SqlServerMetadataQueryProvider(this);
    }

    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // Only delegates to the base implementation, so no SQL Server specific record transform is
        // added here.
        return super.createRecordTransformProvider();
    }

    /**
     * 创建表管理支持提供者
     */
    @Override
    public TableManageProvider createTableManageProvider() {
        return new SqlServerTableManageProvider(this);
    }

    /**
     * 获取产品特性
     */
    @Override
    public ProductFeatures getProductFeatures() {
        // A fresh features object is built on every call, and it holds no state.
        return new SqlServerFeatures();
    }

    /**
     * 创建表数据查询提供者
     */
    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new SqlServerTableDataQueryProvider(this);
    }

}
