/*
 * Converts each value of a batch to the JDBC type recorded for its target column, then hands the
 * same batch to the parent writer, which does the actual write.
 */
package com.pelvovex.service.watchDogs.data.common.provider.write;

import com.pelvovex.service.watchDogs.common.util.ObjectCastUtils;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;

import java.sql.SQLException;
import java.util.List;

/**
 * @description: 自动类型转换数据写入提供者
 */
public class AutoCastTableDataWriteProvider extends DefaultTableDataWriteProvider {

    public AutoCastTableDataWriteProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public long write(WriterBatchDbData writerBatchDbData) throws SQLException, InterruptedException {
        List<Object[]> dataList = writerBatchDbData.getDataList();
        List<String> fieldNames = writerBatchDbData.getTargetFields();
        // argTypes[i] is the type for targetFields[i], and values are matched by position, so a
        // row longer than the field list fails with an index error.
        int[] argTypes = new int[fieldNames.size()];
        for (int i = 0; i < fieldNames.size(); i++) {
            String col = fieldNames.get(i);
            argTypes[i] = columnTypeMap.get(col).getType();
        }
        // 并发转换所有字段
        dataList.parallelStream().forEach(row -> {
            // Rows are converted in place in parallel; each task writes only its own row and only
            // reads argTypes, and forEach returns after all rows are done.
            for (int j = 0; j < row.length; j++) {
                // 自动转换类型
                row[j] = ObjectCastUtils.castByJdbcType(argTypes[j], row[j]);
            }
        });
        // The parent receives the same batch object whose row values were just replaced, so it
        // writes the converted values.
        return super.write(writerBatchDbData);
    }
}
