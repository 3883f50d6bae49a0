/*
 * Builds the MySQL 5 set of providers for the shared provider framework, and is selected through
 * the @Product(MYSQL) tag. The constructors hand the data source, and optionally the field rules,
 * to AbstractFactoryProvider, which keeps them. Each create method returns a fresh provider built
 * with this factory, so that provider can reach the same data source and rules. Nothing is cached
 * between calls.
 */
package com.pelvovex.service.watchDogs.product.mysql;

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
 * Mysql5工厂类
 *
 */
@Product(ProductTypeEnum.MYSQL)
public class Mysql5FactoryProvider extends AbstractFactoryProvider {


    /**
     * Used when no field rules apply, so the superclass receives only the data source.
     */
    public Mysql5FactoryProvider(DataSource dataSource) {
        super(dataSource);
    }
    public Mysql5FactoryProvider(DataSource dataSource, List<FieldRule> fieldDetailRules) {
        super(dataSource, fieldDetailRules);
    }



    /**
     * 获取产品类型
     *
     * @return
     */
    @Override
    public ProductTypeEnum getProductType() {
        return ProductTypeEnum.MYSQL;
    }

    /**
     * 创建元数据模块查询提供者
     *
     * @return
     */
    @Override
    public MetadataProvider createMetadataQueryProvider() {
        return new Mysql5MetadataQueryProvider(this);
    }

    /**
     * 创建表数据查询提供者
     *
     * @return
     */
    @Override
    public TableDataQueryProvider createTableDataQueryProvider() {
        return new Mysql5TableDataQueryProvider(this);
    }

    /**
     * 获取记录转换提供者
     *
     * @return
     */
    @Override
    public RecordTransformProvider createRecordTransformProvider() {
        // There is no MySQL-specific transform here: records are converted by whatever the
        // superclass provides.
        return super.createRecordTransformProvider();
    }

    /**
     * 获取表数据写入提供者
     *
     * @param useInsert
     * @return
     */
    @Override
    public TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        // The same auto-casting writer is returned whether useInsert is true or false.
        return new AutoCastTableDataWriteProvider(this);
    }

    /**
     * 获取具体的产品特定的行为提供者
     *
     * @return
     */
    @Override
    public ProductFeatures getProductFeatures() {
        // A new Mysql5Features is created on every call; it holds no state, so separate instances
        // behave the same.
        return new Mysql5Features();
    }

    /**
     * The compatibility and assessment providers below are also bound to this factory instance.
     */
    @Override
    public MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new Mysql5MigrationCompatibleProvider(this);
    }

    @Override
    public MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new Mysql5MigrationAssessmentMetaDataProvider(this);
    }
}
