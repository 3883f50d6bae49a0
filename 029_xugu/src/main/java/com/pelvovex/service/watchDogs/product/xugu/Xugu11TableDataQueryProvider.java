/*
 * Reads one page of a Xugu 11 table ordered by its key columns, with a configurable JDBC fetch
 * size. A derived table numbers key values with ROW_NUMBER and keeps the requested window, then
 * the full table is joined back on every key column to fetch the selected fields. The SQL is
 * logged at debug level and run through the inherited selectTableData.
 */
package com.pelvovex.service.watchDogs.product.xugu;

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.common.constant.Constants;
import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.product.xugu.common.XuguCommonTableDataQueryProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TableDataQueryProvider 表数据查询接口
 */
public class Xugu11TableDataQueryProvider extends XuguCommonTableDataQueryProvider {

	private static final Logger log = LoggerFactory.getLogger(Xugu11TableDataQueryProvider.class);
	
	public Xugu11TableDataQueryProvider(ProductFactoryProvider factoryProvider) {
		super(factoryProvider);
	}

	/**
	 * Per-instance fetch size used by every page query; starts at the default and changes only
	 * through setQueryFetchSize.
	 */
	private int fetchSize = Constants.DEFAULT_FETCH_SIZE;

	@Override
	public void setQueryFetchSize(int size) {
		// Sizes below the minimum are rejected with an exception and the previous value is kept.
		if (size < Constants.MINIMUM_FETCH_SIZE) {
			throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + size + "不得小于" + 
					Constants.MINIMUM_FETCH_SIZE);
		}
		this.fetchSize = size;
	}
	
    @Override
    public ResultSetWrapper queryTableDataPKPage(String schemaName, String tableName, List<String> fields, List<String> pkFields, long offset, long limit) {
        // Each pkFields entry is a JSON array of constraints; all are flattened into one ordered
        // key column list, which must not be empty because its first element is read below.
        List<ConstraintPojo> constraintPojoList = pkFields.stream().map(v-> JSON.parseArray(v, ConstraintPojo.class)).flatMap(Collection::stream).collect(Collectors.toList());
        ProductTypeEnum productType = this.getProductType();
        StringBuilder sb = new StringBuilder("SELECT ");
        if (CollectionUtils.isNotEmpty(fields)) {
        	// Joining with a quoted comma and then quoting the whole string quotes each name once;
        	// the split then prefixes every name with the outer alias a.
        	String quoteName = productType.quoteName(StringUtils.join(fields,productType.quoteName(",")));
        	
        	String fieldStr = Arrays.stream(quoteName.split(",")).map(v->"a."+ v).collect(Collectors.joining(","));
            sb.append(fieldStr);
        } else {
            sb.append("*");
        }
        sb.append(" FROM ");
        sb.append(productType.quoteSchemaTableName(schemaName, tableName));
        
        String columnName = productType.quoteName(constraintPojoList.get(0).getColumnName());
        String pkColumnStr = constraintPojoList.stream().map(v->productType.quoteName(v.getColumnName())).collect(Collectors.joining(","));
        
        // Turns the zero-based offset into an inclusive start and exclusive end row number: offset
        // 0, limit 100 keeps rn 1 to 100.
        long beginRow=offset+1;
        long endRow = beginRow+limit;
        sb.append(" a JOIN (SELECT ").append(pkColumnStr).append(" FROM ")
          .append(" (SELECT ").append(pkColumnStr).append(",ROW_NUMBER() OVER (ORDER BY ").append(pkColumnStr).append(") AS rn FROM ")
          .append(productType.quoteSchemaTableName(schemaName, tableName)).append(") AS c WHERE c.rn >= ").append(beginRow).append(" AND c.rn < ").append(endRow)
          .append(") b ON ");
        
        String onStr = constraintPojoList.stream().map(v->{
        	String column = productType.quoteName(v.getColumnName());
        	return "a."+column+" = b."+column;
        }).collect(Collectors.joining(" AND "));
        sb.append(onStr);
        
        LogHoUtil.migrateDebug("查询sql="+sb, 0L);

        return selectTableData(sb.toString(), this.fetchSize);
    }
    
    
    
}
