/*
 * Finds the MySQL table columns whose data types are not plainly compatible with the xugu
 * database, using a list of compatibility constants. It keeps only table records and the constants
 * whose type, dbType and compatible flags are all 1. For each table it parses the JSON column
 * metadata held in srcField and compares each column's upper-cased data type with those constants.
 * Columns with no matching constant, or whose match calls for conversion, each become a result
 * entry linked back to the table record.
 */
package com.pelvovex.service.watchDogs.product.mysql.common;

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
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p> 基于数据迁移类型的 mysql 兼容性检测逻辑实现
 *
 */
public abstract class MysqlCommonMigrationCompatibleProvider extends AbstractCommonProvider implements MigrationCompatibleProvider {

    private static final Logger log = LoggerFactory.getLogger(MysqlCommonMigrationCompatibleProvider.class);

    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    protected MysqlCommonMigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList, List<MigrationCompatibleConstants> mccList) {
        // Null inputs give an empty list instead of an exception, and empty lists also lead to an
        // empty result.
        if (migrationTmpList == null || mccList == null) {
            return new ArrayList<>();
        }
        // Only records whose type equals the TABLE enum name are examined, so other object kinds
        // never produce results.
        List<MigrationTmp> tables = migrationTmpList
                .stream()
                .filter(obj -> obj.getType().equals(MigrationEnum.TABLE.name()))
                .collect(Collectors.toList());

        List<MigrationCompatibleConstants> compatibleConstants = mccList
                .stream()
                .filter(mcc -> (mcc.getType() == 1 && mcc.getDbType() == 1 && mcc.getCompatible() == 1))
                .collect(Collectors.toList());

        String columnName;
        String sourceDataType;
        boolean isCompatible;
        boolean isConversion;
        String conversionValue = null;
        List<MigrationCompatibleTemp> results = new ArrayList<>();
        for (MigrationTmp migrationTmp : tables) {
            String srcField = migrationTmp.getSrcField();
            // A table with no column metadata produces no entries.
            if (srcField == null || srcField.isEmpty()) {
                continue;
            }
            List<ColumnMetaDataPojo> dataPojoList;
            // If the metadata does not parse as a JSON array of column records, the whole table is
            // logged and skipped.
            try {
                // srcField 字段为结构化信息
                dataPojoList = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
            } catch(Exception e) {
                log.warn("column metadata could not be parsed, tempId:{} schema:{} table:{}"
                        , migrationTmp.getId(), migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), e);
                continue;
            }
            for (ColumnMetaDataPojo dataPojo : dataPojoList) {
                columnName = dataPojo.getColumnName();
                // Both sides are upper-cased, so matching ignores case: "varchar" matches a
                // constant value "VARCHAR".
                sourceDataType = dataPojo.getDataType().toUpperCase();
                isCompatible = false;
                isConversion = false;
                // The first constant with an equal type decides the column. A conversion flag of 1
                // marks it as needing conversion and takes that constant's conversion value. Any
                // other conversion flag marks it compatible. A type with no matching constant ends
                // as neither.
                for (MigrationCompatibleConstants mcc : compatibleConstants) {
                    String compatibleDataType = mcc.getValue().toUpperCase();
                    if (sourceDataType.equals(compatibleDataType) && mcc.getCompatible() == 1) {
                        if (mcc.getConversion() == 1) {
                            isConversion = true;
                            conversionValue = mcc.getConversionValue();
                            break;
                        } else {
                            isCompatible = true;
                            break;
                        }
                    }
                }
                // 记录不兼容的对象
                if (!isCompatible) {
                    MigrationCompatibleTemp result = new MigrationCompatibleTemp();
                    result.setTempId(migrationTmp.getId());
                    result.setCompatibleType(CompatibleEnum.COLUMN_TYPE.getType());
                    // 构造不兼容详情信息
                    String info;
                    // Example: a column of type ENUM whose matching constant has conversion 1 gets
                    // conversion 1, and its conversion value is stored and appended to the
                    // message. A type with no constant gets conversion 0 and no conversion value.
                    if (isConversion) {
                        info = String.format("schema:%s 表:%s 字段:%s 类型:%s 在xugu数据库中不兼容,%s", migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), columnName, sourceDataType, conversionValue);
                        result.setConversion(1);
                        result.setConversionValue(conversionValue);
                    } else {
                        info = String.format("schema:%s 表:%s 字段:%s 类型:%s 在xugu数据库中不兼容", migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), columnName, sourceDataType);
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
