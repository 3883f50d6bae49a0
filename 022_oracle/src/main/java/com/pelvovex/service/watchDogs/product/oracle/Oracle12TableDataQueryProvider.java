/*
 * Reads one page of table rows for Oracle 12 by paging over the primary-key columns and joining
 * back to the full rows. The key columns arrive as JSON strings and are turned into ConstraintPojo
 * objects. These drive both the inner key query and the join condition. The finished SQL runs
 * through the inherited selectTableData with the fetch size held here, which setQueryFetchSize may
 * change before a query.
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

public class Oracle12TableDataQueryProvider extends OracleCommonTableDataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(Oracle12TableDataQueryProvider.class);

    /** 默认批量大小 */
    private int fetchSize = Constants.DEFAULT_FETCH_SIZE;

    public Oracle12TableDataQueryProvider(ProductFactoryProvider factory) {
        super(factory);

    }

    @Override
    public void setQueryFetchSize(int fetchSize) {
        // Sizes below Constants.MINIMUM_FETCH_SIZE throw IllegalArgumentException and leave the
        // stored size unchanged; any larger value is kept as is.
        if (fetchSize < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + fetchSize + "不得小于"
                    + Constants.MINIMUM_FETCH_SIZE);
        }
        this.fetchSize = fetchSize;
    }

    @Override
    public ResultSetWrapper queryTableDataPKPage(
            String schemaName,
            String tableName,
            List<String> tableFields,
            List<String> conditionPKList,
            long offset,
            long limit) {
        // Each string in conditionPKList is a JSON array of ConstraintPojo. The arrays are
        // flattened in order, so two strings holding one and two columns give three key columns.
        List<ConstraintPojo> constraintPojoList = conditionPKList.stream()
                .map(v -> JSON.parseArray(v, ConstraintPojo.class))
                .flatMap(Collection::stream).collect(Collectors.toList());
        ProductTypeEnum productType = this.getProductType();
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        if (CollectionUtils.isNotEmpty(tableFields)) {
            // Joining with a quoted comma and then quoting the whole string gives a
            // comma-separated list in which each field is quoted on its own; the split below
            // breaks it apart again.
            String quotedTableFields = productType.quoteName(
                    StringUtils.join(tableFields, productType.quoteName(",")));
            //以原字段构建新字段
            String fields = Arrays.stream(quotedTableFields.split(","))
                    .map(v -> "a." + v)
                    .collect(Collectors.joining(","));
            //这里需要将查询的字段用"a."作为固定前缀进行标识，避免查询的字段与query中的字段中的相同字段不匹配
            sb.append(fields);
        } else {
            sb.append("*");
        }
        sb.append(" FROM ")
                .append(productType.quoteSchemaTableName(schemaName, tableName));
        // The page is ordered by all key columns, the first key column leading. The list must hold
        // at least one column, or get(0) throws IndexOutOfBoundsException.
        String quotedColumnName = productType.quoteName(constraintPojoList.get(0).getColumnName());
        //对查询的字段进行重构
        sb.append(" a ")
                .append("JOIN (")
                .append("SELECT ");
        //联合主键
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName1 = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append(columnName1);
            if (i < constraintPojoList.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(" FROM ").append(productType.quoteSchemaTableName(schemaName, tableName));
        // Oracle 12 row limiting: with offset 1000 and limit 500, the subquery keeps the keys of
        // rows 1001 to 1500 in that order.
        sb.append(" ORDER BY ").append(quotedColumnName)
                .append(constraintPojoList.stream().skip(1)
                        .map(v -> "," + productType.quoteName(v.getColumnName()))
                        .collect(Collectors.joining()))
                .append(" OFFSET ").append(offset)
                .append(" ROWS FETCH NEXT ").append(limit)
                .append(" ROWS ONLY ")
                .append(") b ON ");
        // Every key column must match, so each paged key picks its own row of a. For keys ID and
        // SEQ this appends b.ID=a.ID AND b.SEQ=a.SEQ, with the names quoted.
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName1 = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append("b.")
                    .append(columnName1)
                    .append("=")
                    .append("a.")
                    .append(columnName1);
            if (i < constraintPojoList.size() - 1) {
                sb.append(" AND ");
            }
        }
        LogHoUtil.migrateDebug("查询sql=" + sb, 0L);
        //执行普通的查询并且返回数据
        return this.selectTableData(sb.toString(), this.fetchSize);
    }
}
