/*
 * Reads one page of table rows for Oracle 11g by primary key, paging with nested ROWNUM filters.
 * The page method builds a key-only subquery that numbers rows, joins it back to the table on
 * every key column, logs the SQL and runs it through the inherited selectTableData with this
 * instance's fetch size.
 */
package com.pelvovex.service.watchDogs.product.oracle;

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.common.constant.Constants;
import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.oracle.common.OracleCommonTableDataQueryProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oracle 11版本的提供实现细节
 *
 */
public class Oracle11TableDataQueryProvider extends OracleCommonTableDataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Oracle11TableDataQueryProvider.class);

    /**
     * Starts at the shared default; only setQueryFetchSize changes it, and never to a value below
     * the minimum.
     */
    private int fetchSize = Constants.DEFAULT_FETCH_SIZE;

    public Oracle11TableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public void setQueryFetchSize(int fetchSize) {
        // A value under the minimum throws and leaves the current fetch size as it was.
        if (fetchSize < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + fetchSize
                    + "不得小于" + Constants.MINIMUM_FETCH_SIZE);
        }
        this.fetchSize = fetchSize;
    }

    @Override
    public ResultSetWrapper queryTableDataPKPage(String schemaName, String tableName,
                                                 List<String> fields, List<String> pks,
                                                 long offset, long pageSize) {

        // Each pks entry is a JSON array of constraint columns, flattened in order. At least one
        // column is needed, since get(0) below throws on an empty list.
        List<ConstraintPojo> constraintPojoList = pks.stream().map(v -> JSON.parseArray(v, ConstraintPojo.class)).flatMap(Collection::stream).collect(Collectors.toList());
        ProductTypeEnum productType = getProductType();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        if (CollectionUtils.isNotEmpty(fields)) {
            // Joining with a quoted comma and then quoting the whole string gives quoted pieces
            // once split on commas, each then prefixed with the alias a. A field name containing a
            // comma would be split apart.
            String quoteName = productType.quoteName(StringUtils.join(fields, productType.quoteName(",")));
            String fieldStr = Arrays.stream(quoteName.split(",")).map(v -> "a." + v).collect(Collectors.joining(","));
            sb.append(fieldStr);
        } else {
            sb.append("*");
        }

        sb.append(" FROM ").append(productType.quoteSchemaTableName(schemaName, tableName));

        String sqlColumn = "";
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sqlColumn += columnName;
            if (i < constraintPojoList.size() - 1) {
                sqlColumn += ",";
            }
        }

        // Rows are numbered after sorting by every key column in order. For offset 20 and pageSize
        // 10, ROWNUM <= 30 keeps rows 1 to 30, then rn > 20 keeps rows 21 to 30. The outer filter
        // uses the alias rn because a ROWNUM > 20 test would match no row.
        String columnName = productType.quoteName(constraintPojoList.get(0).getColumnName());
        sb.append(" a JOIN (SELECT ").append(sqlColumn)
                .append(" FROM (SELECT ").append(sqlColumn)
                .append(", ROWNUM rn FROM (SELECT ").append(sqlColumn).append(" FROM ")
                .append(productType.quoteSchemaTableName(schemaName, tableName))
                .append(" ORDER BY ").append(sqlColumn).append(")")
                .append(" WHERE ROWNUM <= ").append(offset + pageSize)
                .append(") WHERE rn > ").append(offset)
                .append(") b ON ");
        // Matching on every key column lets a composite key pick out exactly the keyed rows.
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName1 = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append("b.").append(columnName1).append("=a.").append(columnName1);
            if (i < constraintPojoList.size() - 1) {
                sb.append(" AND ");
            }
        }

        LogHoUtil.migrateDebug("查询sql=" + sb, 0L);
        return selectTableData(sb.toString(), fetchSize);
    }
}
