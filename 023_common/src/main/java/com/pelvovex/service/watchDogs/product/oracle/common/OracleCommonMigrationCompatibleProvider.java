/*
 * Checks every column of each table migration entry against a list of column-type constants and
 * returns one MigrationCompatibleTemp for each column whose type is not plainly compatible. Column
 * metadata is parsed from the entry's srcField JSON. The constants are filtered once and then
 * scanned for each column. The first constant whose value matches the column type decides the
 * outcome: compatible, needs a conversion, or unsupported.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;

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
 * oracle迁移公共检测相关逻辑实现类
 */
public class OracleCommonMigrationCompatibleProvider extends AbstractCommonProvider implements MigrationCompatibleProvider {

    private static final Logger log = LoggerFactory.getLogger(OracleCommonMigrationCompatibleProvider.class);

    public OracleCommonMigrationCompatibleProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<MigrationCompatibleTemp> checkColumnTypeCompatibility(List<MigrationTmp> migrationTmpList
            , List<MigrationCompatibleConstants> mccList) {
        // A null list yields an empty result rather than an error, and an empty list reaches the
        // same empty result through the loops.
        if (migrationTmpList == null || mccList == null) {
            return new ArrayList<>();
        }

        // Only entries whose type string equals the TABLE enum name are checked, so other
        // migration objects never produce results.
        List<MigrationTmp> tables = migrationTmpList.stream().filter(obj -> obj.getType().equals(MigrationEnum.TABLE.name())).collect(Collectors.toList());
        // The constants are filtered once here, outside the loops. A column whose type matches
        // none of them is later reported as incompatible, without a conversion.
        List<MigrationCompatibleConstants> compatibleConstants = mccList.stream()
                .filter(mcc -> mcc.getType() == 1 && mcc.getDbType() == 2 && mcc.getCompatible() == 1)
                .collect(Collectors.toList());

        List<MigrationCompatibleTemp> results = new ArrayList<>();

        for (MigrationTmp migrationTmp : tables) {
            String srcField = migrationTmp.getSrcField();
            // Entries without column metadata are skipped rather than reported.
            if (srcField == null || srcField.isEmpty()) {
                continue;
            }

            List<ColumnMetaDataPojo> dataPojoList;
            try {
                dataPojoList = JSONObject.parseArray(srcField, ColumnMetaDataPojo.class);
            } catch (Exception e) {
                // Column JSON that cannot be parsed is logged and skipped, so that table adds no
                // results.
                log.warn("column metadata could not be parsed, tempId:{} schema:{} table:{}"
                        , migrationTmp.getId(), migrationTmp.getSrcSchemaName(), migrationTmp.getSrcObjectName(), e);
                continue;
            }

            for (ColumnMetaDataPojo dataPojo : dataPojoList) {
                String columnName = dataPojo.getColumnName();
                // Both sides are upper-cased, so the match ignores case: a source type varchar2
                // matches a constant value VARCHAR2.
                String sourceDataType = dataPojo.getDataType().toUpperCase();
                boolean isCompatible = false;
                boolean isConversion = false;
                String conversionValue = null;

                for (MigrationCompatibleConstants mcc : compatibleConstants) {
                    String compatibleDataType = mcc.getValue().toUpperCase();
                    if (sourceDataType.equals(compatibleDataType)) {
                        if (mcc.getCompatible()== 1) {
                            if (mcc.getConversion() == 1) {
                                isConversion = true;
                                conversionValue = mcc.getConversionValue();
                            } else {
                                isCompatible = true;
                            }
                            // Stopping at the first match means the order of mccList decides the
                            // outcome when several constants share a value.
                            break;
                        }
                    }
                }

                // Reached both when a matching constant asks for conversion and when nothing
                // matched. Only a match whose conversion is not 1 suppresses the result.
                if (!isCompatible) {
                    MigrationCompatibleTemp result = new MigrationCompatibleTemp();
                    result.setTempId(migrationTmp.getId());
                    result.setCompatibleType(CompatibleEnum.COLUMN_TYPE.getType());

                    String info;
                    if (isConversion) {
                        info = String.format("schema:%s 表:%s 字段:%s 类型:%s 在xugu数据库中不兼容,%s"
                                , migrationTmp.getSrcSchemaName()
                                , migrationTmp.getSrcObjectName()
                                , columnName
                                , sourceDataType
                                , conversionValue);
                        // The flag and the value are stored apart from the message text, which
                        // also ends with the same value after a comma.
                        result.setConversion(1);
                        result.setConversionValue(conversionValue);
                    } else {
                        info = String.format("schema:%s 表:%s 字段:%s 类型:%s 在xugu数据库中不兼容"
                                , migrationTmp.getSrcSchemaName()
                                , migrationTmp.getSrcObjectName()
                                , columnName
                                , sourceDataType);
                        // Conversion 0 marks a type with no matching constant, so no conversion
                        // value is set.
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
