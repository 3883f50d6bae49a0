/*
 * Builds and runs a paged SELECT that applies LIMIT and OFFSET to a subquery over the primary-key
 * columns rather than to the full rows. The key columns arrive as JSON strings, are parsed and
 * flattened, and then serve to order the subquery and to join it back to the table. The assembled
 * SQL is logged at debug level and passed to selectTableData with the stored fetch size.
 * setQueryFetchSize changes that size for every later page query on the same instance.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PostgresqlCommonTableDataQueryProvider extends DefaultTableDataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonTableDataQueryProvider.class);

    public PostgresqlCommonTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    // 分页查询的每次批量处理行数
    private int fetchSize = Constants.DEFAULT_FETCH_SIZE;

    /**
     * 设置分页查询的每次批量处理行数
     */
    @Override
    public void setQueryFetchSize(int size) {
        // A value below MINIMUM_FETCH_SIZE throws and leaves the previous fetch size in place; the
        // minimum itself is accepted.
        if (size < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + size + "不得小于" + Constants.MINIMUM_FETCH_SIZE);
        }
        this.fetchSize = size;
    }

    /**
     * postgresql表分页查询--通过主键子查询关联分页
     *
     * @param schemaName schema名称
     * @param tableName  表名称
     * @param fields     字段列表
     * @param pkFields   主键约束的JSON列表
     * @param offset     偏移量索引
     * @param limit      每页大小
     * @return 表数据
     */
    @Override
    public ResultSetWrapper queryTableDataPKPage(String schemaName, String tableName, List<String> fields,
                                                 List<String> pkFields, long offset, long limit) {

        // Each pkFields entry is a JSON array of ConstraintPojo. The arrays are flattened in
        // order, and the page is ordered by all key columns in that order.
        List<ConstraintPojo> constraintPojoList = pkFields.stream()
                .map(v -> JSON.parseArray(v, ConstraintPojo.class))
                .flatMap(Collection::stream).collect(Collectors.toList());

        ProductTypeEnum productType = this.getProductType();
        StringBuilder sb = new StringBuilder("SELECT ");

        boolean isFieldsEmpty = CollectionUtils.isEmpty(fields);
        // A null or empty field list selects * instead of named columns.
        if (isFieldsEmpty) {
            sb.append("*");
        } else {
            // The names are joined with a quoted comma and the whole string is quoted once, so
            // each name comes out quoted. The string is then split on commas and each piece gets
            // the a alias.
            String quoteName = productType.quoteName(StringUtils.join(fields, productType.quoteName(",")));
            String fieldStr = Arrays.stream(quoteName.split(",")).map(v -> "a." + v).collect(Collectors.joining(","));
            sb.append(fieldStr);
        }

        sb.append(" FROM ");
        sb.append(productType.quoteSchemaTableName(schemaName, tableName));
        // 排序用的全部主键字段
        String pkColumnNames = constraintPojoList.stream()
                .map(v -> productType.quoteName(v.getColumnName()))
                .collect(Collectors.joining(","));

        sb.append(" a JOIN (SELECT ");

        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append(columnName);
            if (i < constraintPojoList.size() - 1) {
                sb.append(",");
            }
        }
        // Trace with a single key column id, limit 500 and offset 1000: the subquery reads the
        // quoted id FROM the table ORDER BY id LIMIT 500 OFFSET 1000. The offset therefore skips
        // key values only, and the join then fetches full rows for those 500 keys.
        sb.append(" FROM ").append(productType.quoteSchemaTableName(schemaName, tableName))
                .append(" ORDER BY ")
                .append(pkColumnNames).append(" LIMIT ").append(limit).append(" OFFSET ").append(offset).append(") b ON ");

        // Every key column is matched and the conditions are joined with AND, so a composite key
        // matches each subquery row to the table rows that share all of its key values.
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append("b.").append(columnName).append("=a.").append(columnName);
            if (i < constraintPojoList.size() - 1) {
                sb.append(" AND ");
            }
        }
        LogHoUtil.migrateDebug("查询sql=" + sb, 0L);

        return this.selectTableData(sb.toString(), fetchSize);
    }

}
