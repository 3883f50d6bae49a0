/*
 * Generic JDBC reader of table data that the products' table-data query providers extend. It
 * builds a SELECT over the quoted schema and table (or runs the job's custom query), executes it
 * on a connection taken from the factory's data source with the product's fetch size, and hands
 * back the connection, statement and result set in a ResultSetWrapper that the caller closes.
 * readLine turns the current row into an Object[] with the product's column conversions from
 * DataUtils and the record transformer. queryPrimaryKeyInfo reads the primary-key rows that the
 * migration job stored for a table.
 */
package com.pelvovex.service.watchDogs.data.common.provider.query;

import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.common.constant.Constants;
import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.DataUtils;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认表数据查询提供者
 */
public class DefaultTableDataQueryProvider extends AbstractCommonProvider implements TableDataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(DefaultTableDataQueryProvider.class);

    /**
     * 迁移读取时传给DataUtils的类型标志
     */
    private static final int MIGRATION_READ_TYPE = 2;

    /**
     * 批量读取行数
     */
    private int queryFetchSize = Constants.DEFAULT_FETCH_SIZE;

    /**
     * 是否为流式迁移
     */
    private boolean migrateTableStream = false;

    public DefaultTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    @Override
    public void setQueryFetchSize(int queryFetchSize) {
        // A value below MINIMUM_FETCH_SIZE is rejected and the old value is kept. The stored value
        // is passed through the product's convertFetchSize before it reaches a statement.
        if (queryFetchSize < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + queryFetchSize + "不得小于" + Constants.MINIMUM_FETCH_SIZE);
        }
        this.queryFetchSize = queryFetchSize;
    }

    @Override
    public boolean getMigrateTableStream() {
        return migrateTableStream;
    }

    @Override
    public void setMigrateTableStream(boolean isMigrateTableStream) {
        this.migrateTableStream = isMigrateTableStream;
    }

    /**
     * 默认不支持流式迁移
     */
    @Override
    public boolean getStreamAvailable() {
        // This returns false whatever setMigrateTableStream was given.
        return false;
    }

    /**
     * 按主键排序分页查询：跳过offset行后读取limit行
     */
    @Override
    public ResultSetWrapper queryTableDataPKPage(String dbName, String tableName, List<String> columns,
                                                 List<String> primaryKeys, long offset, long limit) {
        // Each primary-key entry is a JSON array of constraint objects. All their column names are
        // flattened, in order, into one ORDER BY list. For example, entries [{A}] and [{B},{C}]
        // give ORDER BY A,B,C. A null list gives no ORDER BY.
        List<String> pkColumns = primaryKeys == null ? Collections.emptyList() : primaryKeys.stream()
                .map(v -> JSON.parseArray(v, ConstraintPojo.class))
                .flatMap(List::stream)
                .map(ConstraintPojo::getColumnName)
                .collect(Collectors.toList());
        String sql = buildSelectSql(dbName, tableName, columns, pkColumns);
        LogHoUtil.migrateDebug("查询sql=" + sql, 0L);
        // Paging is done on the client. The rows before offset are read and discarded rather than
        // skipped in SQL, so a page deep in the table costs reading every row up to it.
        return selectTableData(sql, queryFetchSize, offset, limit);
    }

    @Override
    public ResultSetWrapper queryTableData(String dbName, String tableName, List<String> columns,
                                           List<String> primaryKeys, String migrateTableWhere) {
        // 自定义查询sql时直接执行该查询
        String sql = StringUtils.isNotBlank(migrateTableWhere)
                ? migrateTableWhere.trim().replaceAll(";+$", "")
                : buildSelectSql(dbName, tableName, columns, primaryKeys);
        // When a custom query is given, it replaces the column list and ordering entirely.
        // Trailing semicolons are stripped before execution.
        if (log.isDebugEnabled()) {
            log.debug("query table data sql :{}", sql);
        }
        // With no skip and no limit, every row of the query is returned.
        return selectTableData(sql, queryFetchSize);
    }

    /**
     * 随机抽样：按主键排序后读取第rowNum行(从1开始)
     */
    @Override
    public ResultSetWrapper queryRandTableData(String dbName, String tableName, List<String> columns,
                                               List<String> primaryKeys, String migrateTableWhere, Integer rowNum) {
        String sql = StringUtils.isNotBlank(migrateTableWhere)
                ? migrateTableWhere.trim().replaceAll(";+$", "")
                : buildSelectSql(dbName, tableName, columns, primaryKeys);
        // For example, rowNum 5 gives skip 4 and limit 1, so max rows is 5 and the fifth row is
        // returned. A null, zero or negative rowNum reads the first row.
        long row = rowNum == null || rowNum < 1 ? 1 : rowNum;
        return selectTableData(sql, queryFetchSize, row - 1, 1);
    }

    /**
     * 查询迁移任务中该表的主键信息，每个元素为一个主键约束的字段列表JSON
     *
     * @param jobId    作业id
     * @param jobTmpId 表对象id
     */
    @Override
    public List<String> queryPrimaryKeyInfo(Long jobId, Long jobTmpId) {
        // If either id is missing, an empty list is returned without touching the mapper.
        if (Objects.isNull(jobId) || Objects.isNull(jobTmpId)) {
            return Collections.emptyList();
        }
        // The mapper is fetched from the Spring context at call time, so this needs a running
        // application context.
        HoJobTmpMapper hoJobTmpMapper = SpringUtil.getBean(HoJobTmpMapper.class);
        List<HoJobTmp> primaryKeys = hoJobTmpMapper.findByPidAndType(jobId, Collections.singletonList(jobTmpId),
                Collections.singletonList(BaseEnum.JobTmpType.PRIMARY.getCode()));
        if (CollectionUtils.isEmpty(primaryKeys)) {
            return Collections.emptyList();
        }
        // Blank srcField values are dropped. Each remaining entry is the JSON form that
        // queryTableDataPKPage parses.
        return primaryKeys.stream()
                .map(HoJobTmp::getSrcField)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    /**
     * 读取结果集当前行，转换后写入readLineParam的oneData及bytes
     */
    @Override
    public void readLine(ReadLineParam readLineParam) throws SQLException, IOException, ClassNotFoundException {
        ResultSet rs = readLineParam.getRs();
        int columnCount = readLineParam.getColumnCount();
        Integer longIndex = readLineParam.getLongIndex();
        ProductTypeEnum productType = getProductType();
        Object[] record = new Object[columnCount];
        long bytes = 0L;
        for (int i = 1; i <= columnCount; i++) {
            Object value;
            // longIndex is a 1-based column position. Null or zero means the row has no such
            // column.
            if (longIndex != null && longIndex > 0 && i == longIndex) {
                // Oracle LONG 列只能按流读取一次
                value = rs.getString(i);
            } else {
                value = readColumn(rs, i, productType, readLineParam.getMap());
            }
            record[i - 1] = value;
            // The byte count is the sum of sizeOf estimates over the converted values, before any
            // transformation.
            bytes += sizeOf(value);
        }
        // The transformer receives the converted values and may return a different array. The byte
        // count set below still reflects the values before transformation.
        if (Objects.nonNull(readLineParam.getTransformer())) {
            record = readLineParam.getTransformer().doTransform(readLineParam.getSourceSchemaName(),
                    readLineParam.getSourceTableName(), readLineParam.getSourceFields(), record);
        }
        readLineParam.setOneData(record);
        // The stream data is cleared so a value left from an earlier row in a reused parameter
        // object does not remain.
        readLineParam.setOneStreamData(null);
        readLineParam.setBytes(bytes);
    }

    /**
     * 按产品读取一列的值
     */
    protected Object readColumn(ResultSet rs, int i, ProductTypeEnum productType, Map<Integer, String> map) throws SQLException {
        Object value = rs.getObject(i);
        // With no product type, the raw getObject value is returned unconverted.
        if (productType == null) {
            return value;
        }
        // The products handled in this first switch get their whole conversion from DataUtils and
        // return before the interval check.
        switch (productType) {
            case GAUSS:
                return DataUtils.processColumnForGauss(rs, i, value, MIGRATION_READ_TYPE);
            case MYSQL:
            case MYSQL8:
                return DataUtils.processColumnForMysql(rs, i, value, MIGRATION_READ_TYPE);
            case XUGUDB:
            case XUGUDB11:
                return DataUtils.processColumnForXUGUDB(rs, i, value, MIGRATION_READ_TYPE);
            case DB2:
                return DataUtils.processColumnForDB2(rs, i, value, MIGRATION_READ_TYPE);
            case DM:
            case ORACLE:
            case ORACLE11:
                return DataUtils.processColumnForDmOrOracle(rs, i, value, MIGRATION_READ_TYPE);
            default:
                break;
        }
        // 区间类型只在目标字段为INTERVAL类型时按目标区间换算，否则按文本迁移
        String columnClassName = rs.getMetaData().getColumnClassName(i);
        if (columnClassName != null && columnClassName.endsWith("Interval")
                && (map == null || map.get(i) == null || !map.get(i).toUpperCase().startsWith("INTERVAL"))) {
            return rs.getString(i);
        }
        switch (productType) {
            case OPENGAUSS:
            case KINGBASE:
            case KINGBASE_MYSQL:
                return DataUtils.processColumnForOpenGaussKingbaseOrPostgresql(rs, i, value, MIGRATION_READ_TYPE, map);
            case POSTGRESQL:
            case POSTGRESQL15:
            case GP5:
            case GP6:
                return DataUtils.jobOpenGaussKingbaseOrPostgresql(rs, i, value, MIGRATION_READ_TYPE, map);
            case SQLSERVER:
            case SQLSERVER12:
                return DataUtils.processColumnForSqlServer(rs, i, value, MIGRATION_READ_TYPE);
            default:
                // Products not listed in either switch get the getObject value unchanged.
                return value;
        }
    }

    /**
     * 组装查询语句：SELECT 字段 FROM 模式.表 [ORDER BY 排序字段]
     */
    protected String buildSelectSql(String schemaName, String tableName, List<String> columns, List<String> orderColumns) {
        ProductTypeEnum productType = getProductType();
        StringBuilder sb = new StringBuilder("SELECT ");
        // A null or empty column list selects all columns with *.
        if (CollectionUtils.isEmpty(columns)) {
            sb.append("*");
        } else {
            sb.append(columns.stream().map(productType::quoteName).collect(Collectors.joining(",")));
        }
        sb.append(" FROM ").append(productType.quoteSchemaTableName(schemaName, tableName));
        if (CollectionUtils.isNotEmpty(orderColumns)) {
            sb.append(" ORDER BY ").append(orderColumns.stream().map(productType::quoteName).collect(Collectors.joining(",")));
        }
        return sb.toString();
    }

    /**
     * 执行查询，返回的连接、语句及结果集由调用方关闭
     */
    protected ResultSetWrapper selectTableData(String sql, int fetchSize) {
        // A skip of 0 and a limit of 0 mean no row cap and no rows skipped.
        return selectTableData(sql, fetchSize, 0, 0);
    }

    /**
     * 执行查询，先跳过skip行；limit大于0时最多返回limit行
     */
    private ResultSetWrapper selectTableData(String sql, int fetchSize, long skip, long limit) {
        if (log.isDebugEnabled()) {
            log.debug("query table data sql :{}", sql);
        }
        Connection connection = null;
        Statement statement = null;
        try {
            connection = getDataSource().getConnection();
            // The cursor is forward-only, so the offset is reached only by calling next().
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(getFactoryProvider().getProductFeatures().convertFetchSize(fetchSize));
            // The max-rows cap covers both the skipped rows and the page. For example, offset 100
            // and limit 50 give max rows 150, then 100 next() calls, leaving up to 50 rows. If the
            // sum exceeds the int range, no cap is set.
            if (limit > 0 && skip + limit <= Integer.MAX_VALUE) {
                statement.setMaxRows((int) (skip + limit));
            }
            ResultSet resultSet = statement.executeQuery(sql);
            // The loop stops early when the result runs out, so the caller's first next() then
            // returns false.
            for (long i = 0; i < skip && resultSet.next(); i++) {
                // 跳过分页偏移之前的行
            }
            // On success nothing is closed here. The wrapper carries the connection, statement and
            // result set, and the caller must close them.
            return ResultSetWrapper.builder()
                    .connection(connection)
                    .statement(statement)
                    .resultSet(resultSet)
                    .build();
        } catch (Throwable t) {
            // On any failure the statement and connection opened so far are closed, since the
            // caller never receives them. Close errors are only logged, and the original throwable
            // is rethrown wrapped.
            try {
                if (Objects.nonNull(statement)) {
                    statement.close();
                }
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
            } catch (Exception e) {
                log.error("关闭数据库连接异常", e);
            }
            throw new RuntimeException(t);
        }
    }

    /**
     * 估算一个值占用的字节数
     */
    private static long sizeOf(Object value) {
        // This is a rough estimate. Byte arrays count by length and strings by UTF-8 byte count,
        // so "é" counts 2. Numbers, dates and booleans count a flat 8, and other types count the
        // character length of their text.
        if (value == null) {
            return 0L;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8).length;
        }
        if (value instanceof Number || value instanceof Date || value instanceof Boolean) {
            return 8L;
        }
        return String.valueOf(value).length();
    }
}
