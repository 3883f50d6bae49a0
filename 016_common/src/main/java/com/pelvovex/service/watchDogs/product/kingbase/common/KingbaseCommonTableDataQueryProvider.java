/*
 * Reads one page of a Kingbase table's rows by primary key, using a join on a key-only subquery.
 * The inner query picks the key values of one page, ordered by all key columns, and the outer
 * query joins the table back to them to fetch the requested columns. The instance's fetch size,
 * set beforehand through setQueryFetchSize, is passed to the inherited selectTableData call that
 * runs the SQL.
 */
package com.pelvovex.service.watchDogs.product.kingbase.common;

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

/**
 * Kingbase表数据查询Provider
 *
 */
public abstract class KingbaseCommonTableDataQueryProvider extends DefaultTableDataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(KingbaseCommonTableDataQueryProvider.class);

    public KingbaseCommonTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Rows fetched per round trip for every page query on this instance; keeps the default until
     * setQueryFetchSize succeeds.
     */
    private int fetchSize = Constants.DEFAULT_FETCH_SIZE;

    /**
     * Values below the minimum throw and leave the current fetch size unchanged.
     */
    public void setQueryFetchSize(int fetchSize) {
        if (fetchSize < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize"
                    + "=" + fetchSize + "不得小于" + Constants.MINIMUM_FETCH_SIZE);
        }
        this.fetchSize = fetchSize;
    }

    public ResultSetWrapper queryTableDataPKPage(String schemaName, String tableName, List<String> fields,
                                                 List<String> pkFields, long offset, long limit) {
        // Each pkFields entry is a JSON array of ConstraintPojo, and all arrays are flattened into
        // one ordered key-column list.
        List<ConstraintPojo> constraintPojoList =
                pkFields.stream().map(v -> JSON.parseArray(v, ConstraintPojo.class)).flatMap(Collection::stream)
                        .collect(Collectors.toList());
        ProductTypeEnum productType = getProductType();
        StringBuilder sb = new StringBuilder("SELECT ");
        if (CollectionUtils.isNotEmpty(fields)) {
            // Joining with a quoted comma, then quoting the whole string, gives every field its
            // own quotes: with double quotes, [id,name] becomes "id","name", then a."id",a."name"
            // after the split.
            String quoteName = productType.quoteName(StringUtils.join(fields, productType.quoteName(",")));
            String fieldStr = Arrays.stream(quoteName.split(",")).map(v -> "a." + v).collect(Collectors.joining(","));
            sb.append(fieldStr);
        } else {
            sb.append("*");
        }
        sb.append(" FROM ");
        sb.append(productType.quoteSchemaTableName(schemaName, tableName));
        // An empty key list throws here; every key column orders the page below.
        String columnName = productType.quoteName(constraintPojoList.get(0).getColumnName());
        sb.append(" a JOIN (SELECT ");
        for (int i = 0; i < constraintPojoList.size(); i++) {
            String columnName1 = productType.quoteName(constraintPojoList.get(i).getColumnName());
            sb.append(columnName1);
            if (i < constraintPojoList.size() - 1) {
                sb.append(",");
            }
        }
        // The subquery returns just the key values of rows offset+1 through offset+limit.
        sb.append(" FROM ").append(productType.quoteSchemaTableName(schemaName, tableName)).append(" ORDER BY ")
                .append(constraintPojoList.stream().map(v -> productType.quoteName(v.getColumnName()))
                        .collect(Collectors.joining(",")))
                .append(" LIMIT ").append(limit).append(" OFFSET ").append(offset).append(") b ON ");
        // Every key column is matched, so rows with a composite key join to exactly their own key.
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
