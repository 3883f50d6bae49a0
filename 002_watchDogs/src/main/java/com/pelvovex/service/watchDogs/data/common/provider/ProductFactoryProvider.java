/*
 * Factory contract of one database product: it reports its product type, data source and field
 * rules, and builds the providers for that product (metadata, table-data query and write, table
 * management, record transformation, migration assessment and compatibility). Products tag their
 * implementation with @Product and extend AbstractFactoryProvider; the create methods with a
 * default body hand out the generic Default* providers, which a product overrides where it needs
 * its own behaviour.
 */
package com.pelvovex.service.watchDogs.data.common.provider;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.provider.manage.DefaultTableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.manage.TableManageProvider;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.DefaultMigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.DefaultMigrationCompatibleProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationCompatibleProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.DefaultTableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ProductFeatures;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.transform.RecordTransformProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.DefaultTableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.TableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.util.List;

import javax.sql.DataSource;

/**
 * 数据库产品工厂提供者
 */
public interface ProductFactoryProvider {

    /**
     * 获取产品类型
     */
    ProductTypeEnum getProductType();

    /**
     * 获取数据源
     */
    DataSource getDataSource();

    /**
     * 获取字段转换规则
     */
    List<FieldRule> getFieldDetailRules();

    /**
     * 获取具体的产品特定的行为提供者
     */
    ProductFeatures getProductFeatures();

    /**
     * 创建元数据模块查询提供者
     */
    MetadataProvider createMetadataQueryProvider();

    /**
     * 创建表数据查询提供者
     */
    default TableDataQueryProvider createTableDataQueryProvider() {
        return new DefaultTableDataQueryProvider(this);
    }

    /**
     * 创建记录转换提供者：默认不做转换，原样返回读取到的记录
     */
    default RecordTransformProvider createRecordTransformProvider() {
        return new RecordTransformProvider() {
            @Override
            public String getTransformerName() {
                return "默认记录转换(不转换)";
            }

            @Override
            public Object[] doTransform(String catalog, String tableName, List<String> targetFields, Object[] record) {
                return record;
            }
        };
    }

    /**
     * 创建表数据写入提供者
     *
     * @param useInsert 是否使用INSERT语句写入
     */
    default TableDataWriteProvider createTableDataWriteProvider(boolean useInsert) {
        return new DefaultTableDataWriteProvider(this);
    }

    /**
     * 创建表管理提供者
     */
    default TableManageProvider createTableManageProvider() {
        return new DefaultTableManageProvider(this);
    }

    /**
     * 创建迁移评估元数据提供者
     */
    default MigrationAssessmentMetaDataProvider createMigrationAssessmentMetaDataProvider() {
        return new DefaultMigrationAssessmentMetaDataProvider(this);
    }

    /**
     * 创建迁移兼容性检查提供者
     */
    default MigrationCompatibleProvider createMigrationCompatibleProvider() {
        return new DefaultMigrationCompatibleProvider(this);
    }
}
