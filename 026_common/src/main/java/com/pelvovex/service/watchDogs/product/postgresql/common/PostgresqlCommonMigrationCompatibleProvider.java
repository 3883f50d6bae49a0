/*
 * Scans the table entries of a migration list, parses each entry's source column metadata from
 * JSON, and matches every column's data type against a filtered list of compatibility constants. A
 * column whose type matches a constant with no conversion passes silently. Every other column
 * yields one MigrationCompatibleTemp of kind COLUMN_TYPE, carrying the entry id and a message,
 * plus a conversion value when the matched constant has conversion set. No state is kept between
 * calls, so the result depends only on the two arguments.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.type.CompatibleEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationCompatibleProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleConstants;
import com.pelvovex.service.watchDogs.data.model.MigrationCompatibleTemp;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 迁移的兼容性校验服务公共类
 */
public class PostgresqlCommonMigrationCompatibleProvider extends AbstractCommonProvider implements MigrationCompatibleProvider {

    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationCompatibleProvider.class);

    /**
     * Holds no state of its own; the factory provider is only handed to the base class.
     */
    public PostgresqlCommonMigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * 校验数据类型的兼容性
     *
     * @param migrationTmpList smt对象信息列表
     * @param mccList          类型兼容的集合对象
     * @return 检查每个表中字段类型的兼容性
     */
    @Override
    public List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList,
                                                                      List<MigrationCompatibleConstants> mccList) {
        // A null list on either side gives an empty result instead of an exception, and empty
        // lists also give an empty result because no loop body runs.
        if (migrationTmpList == null || mccList == null) {
            return new ArrayList<>();
        }

        // 过滤非table对象
        List<MigrationTmp> tables = migrationTmpList.stream()
                .filter(obj -> obj.getType().equals(MigrationEnum.TABLE.name()))
                .collect(Collectors.toList());

        // 过滤表字段类型的兼容性对象列表
        List<MigrationCompatibleConstants> compatibleConstants = mccList.stream()
                .filter(mcc -> mcc.getType() == 1 && mcc.getDbType() == 3 && mcc.getCompatible() == 1)
                .collect(Collectors.toList());

        // 保存兼容性校验后的结果集
        List<MigrationCompatibleTemp> results = new ArrayList<>();

        // Only entries whose type equals the name of MigrationEnum.TABLE reach this loop. They are
        // checked against the constants kept by the filter above, which are those with type 1,
        // dbType 3 and compatible 1.
        for (MigrationTmp migrationTmp : tables) {
            // 获取字段的元数据，转换成对象
            String srcField = migrationTmp.getSrcField();
            // An entry with no column metadata adds no result at all, so none of its columns is
            // reported.
            if (srcField == null || srcField.isEmpty()) {
                continue;
            }
            List<ColumnMetaDataPojo> dataPojoList;
            try {
                // Metadata that fastjson cannot parse as a list of ColumnMetaDataPojo is logged and
                // skipped, so one broken entry never stops the check of the remaining tables.
                dataPojoList = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
            } catch (Exception e) {
                log.warn("column metadata could not be parsed, tempId:{} schema:{} table:{}"
                        , migrationTmp.getId(), migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), e);
                continue;
            }

            // 遍历每个字段
            for (ColumnMetaDataPojo dataPojo : dataPojoList) {
                String columnName = dataPojo.getColumnName();
                // Both the source type and each constant's value are upper-cased before equals, so
                // the match ignores case: a column typed int4 matches a constant valued INT4.
                String sourceDataType = dataPojo.getDataType().toUpperCase();
                boolean isCompatible = false;
                boolean isConversion = false;
                String conversionValue = null;

                // 查找是否兼容
                for (MigrationCompatibleConstants mcc : compatibleConstants) {
                    String compatibleDataType = mcc.getValue().toUpperCase();
                    if (sourceDataType.equals(compatibleDataType)) {
                        if (mcc.getCompatible() == 1) {
                            if (mcc.getConversion() == 1) {
                                isConversion = true;
                                conversionValue = mcc.getConversionValue();
                            } else {
                                isCompatible = true;
                            }
                        }
                        // The first constant whose value matches decides the outcome; later
                        // constants with the same value are never consulted.
                        break;
                    }
                }
                // 如果不兼容，则保存结果
                if (!isCompatible) {
                    MigrationCompatibleTemp result = new MigrationCompatibleTemp();
                    result.setTempId(migrationTmp.getId());
                    result.setCompatibleType(CompatibleEnum.COLUMN_TYPE.getType());
                    String info;
                    if (isConversion) {
                        info = String.format("schema:%s 表:%s 字段:%s 类型:%s 在xugu数据库中不兼容,%s", migrationTmp.getSrcSchemaName(),
                                migrationTmp.getSrcObjectName(), columnName, sourceDataType, conversionValue);
                        result.setConversion(1);
                        result.setConversionValue(conversionValue);
                    } else {
                        info = String.format("schema:%s 表:%s 字段:%s 类型:%s 在xugu数据库中不兼容", migrationTmp.getSrcSchemaName(),
                                migrationTmp.getSrcObjectName(), columnName, sourceDataType);
                        result.setConversion(0);
                    }
                    result.setCompatibleInfo(info);
                    results.add(result);
                }
            }
        }
        return results;
    }

}
