/*
 * Builds SQL Server-style paged queries that read a table's rows in primary-key order, then passes
 * the SQL to the inherited selectTableData with the batch size held in fetchSize. The primary-key
 * constraints arrive as JSON arrays and are flattened into one column list. All key columns, in order,
 * order an inner OFFSET/FETCH subquery, and all key columns join that subquery back to the outer
 * table, aliased a. setQueryFetchSize changes fetchSize for every later page query.
 */
package com.pelvovex.service.watchDogs.product.sqlServer.common;

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.common.constant.Constants;
import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.DefaultTableDataQueryProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class SqlServerCommonTableDataQueryProvider extends DefaultTableDataQueryProvider {

    public SqlServerCommonTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    private int fetchSize = Constants.DEFAULT_FETCH_SIZE;


    /**
     * 设置每批处理的行数
     *
     * @param fetchSize
     */
    @Override
    public void setQueryFetchSize(int fetchSize) {
        // Values below the minimum are rejected before assignment, so fetchSize keeps its previous
        // value.
        if (fetchSize < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + fetchSize + "不得小于" + Constants.MINIMUM_FETCH_SIZE);
        }
        this.fetchSize = fetchSize;
    }

    /**
     * @param schemaName
     * @param tableName
     * @param fields
     * @param pkFields   主键或者联合主键约束  jsonList
     * @param offset
     * @param limit
     * @return
     */
    @Override
    public ResultSetWrapper queryTableDataPKPage(String schemaName, String tableName, List<String> fields, List<String> pkFields, long offset, long limit) {
        // Each pkFields entry is itself a JSON array of constraints, so two entries of one
        // constraint each give a two-element list; an empty result makes the get(0) below throw
        // IndexOutOfBoundsException.
        List<ConstraintPojo> constraintPojoList = pkFields.stream().map(v -> JSON.parseArray(v, ConstraintPojo.class)).flatMap(Collection::stream).collect(Collectors.toList());
        final ProductTypeEnum productType = this.getProductType();
        StringBuilder sb = new StringBuilder("SELECT ");
        if (CollectionUtils.isNotEmpty(fields)) {
            // Joining with a quoted comma and then quoting the whole string leaves every name
            // quoted, so splitting on commas yields one quoted column per field.
            String quoteNames = productType.quoteName(StringUtils.join(fields, productType.quoteName(",")));
            String[] columns = quoteNames.split(",");
            // The a. prefix keeps selected columns unambiguous, because b exposes the same key
            // column names.
            String fieldStr = Arrays.stream(columns).map(v -> "a." + v).collect(Collectors.joining(","));
            sb.append(fieldStr);
        } else {
            sb.append("*");
        }
        sb.append(" FROM ");
        sb.append(productType.quoteSchemaTableName(schemaName, tableName));

        // Every key column orders the paging, so a composite key gives a unique order.
        final String pkColumnName = productType.quoteName(constraintPojoList.get(0).getColumnName())
                + constraintPojoList.stream().skip(1).map(v -> "," + productType.quoteName(v.getColumnName())).collect(Collectors.joining());

        sb.append(" a JOIN (SELECT ");
        //编辑主键信息
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append(columnName);
            if (i < constraintPojoList.size() - 1) {
                sb.append(",");
            }
        }
        // With offset 100 and limit 50, this appends ORDER BY pk OFFSET 100 ROWS FETCH NEXT 50
        // ROWS ONLY; the inner query selects only key columns, and the join returns the full rows.
        sb.append(" FROM ").append(productType.quoteSchemaTableName(schemaName, tableName))
                .append(" ORDER BY ").append(pkColumnName).append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY ").append(") b ON ");
        // All key columns are ANDed, so each row of b matches a row of a on the whole composite
        // key.
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append("b.").append(columnName).append("=a.").append(columnName);
            if (i < constraintPojoList.size() - 1) {
                sb.append(" AND ");
            }
        }
        LogHoUtil.migrateDebug("查询sql=" + sb, 0L);
        return selectTableData(sb.toString(), fetchSize);
    }
}
