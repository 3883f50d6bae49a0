/*
 * Reads MySQL table data either through the default provider or, when getMigrateTableStream() is
 * true, as a row-by-row stream. In streaming mode selectTableData opens its own connection and
 * statement and switches the driver to streaming results. readLine then encodes the current
 * result-set row into one compact byte record of null and length flags followed by length-prefixed
 * values. The returned wrapper carries the connection, statement and result set, so they stay open
 * until the caller releases them. setQueryFetchSize checks a requested fetch size against a
 * minimum before storing it.
 */
package com.pelvovex.service.watchDogs.product.mysql.common;

import com.pelvovex.service.watchDogs.common.constant.Constants;
import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.util.ByteUtils;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.DefaultTableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ReadLineParam;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义mysql数据源流式查询基础方法
 *
 */
public abstract class MysqlCommonTableDataQueryProvider extends DefaultTableDataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(MysqlCommonTableDataQueryProvider.class);

    protected MysqlCommonTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * 目前MySQL此处使用的是默认的fetchSize
     */
    private int fetchSize = Constants.DEFAULT_FETCH_SIZE;

    public boolean getStreamAvailable() {
        return true;
    }

    @Override
    protected ResultSetWrapper selectTableData(String sql, int fetchSize) {
        // 判断是否为流式迁移
        if (!getMigrateTableStream()) {
            // 走原默认逻辑
            return super.selectTableData(sql, fetchSize);
        }
        if (log.isDebugEnabled()) {
            log.debug("Mysql query table data sql :{}", sql);
        }
        Connection connection = null;
        Statement statement = null;
        try {
            // 从数据源获取连接
            connection = getDataSource().getConnection();
            statement = connection.createStatement();
            // A fetch size of 1 together with enableStreamingResults makes the MySQL driver hand
            // rows over one at a time instead of loading the whole result set into memory.
            statement.setFetchSize(1);
            // 通过反射调用Statement的enableStreamingResults()方法开启流式结果集
            Class<?> clazz = statement.getClass();
            // getDeclaredMethod looks only at methods declared on the statement's runtime class.
            // If that class does not declare the method, NoSuchMethodException goes to the catch
            // below.
            Method enableStreamingResults = clazz.getDeclaredMethod("enableStreamingResults");
            enableStreamingResults.setAccessible(true);
            enableStreamingResults.invoke(statement);
            // Connection and statement are returned open, because a streamed result set needs both
            // for as long as rows are being read.
            return ResultSetWrapper.builder().connection(connection).statement(statement).resultSet(statement.executeQuery(sql)).build();
        } catch (Throwable throwable) {
            try {
                if (Objects.nonNull(connection)) {
                    connection.close();
                }
                if (Objects.nonNull(statement)) {
                    statement.close();
                }
            } catch (Exception e) {
                log.error("关闭数据库连接异常", e);
            }
            throw new RuntimeException(throwable);
        }
    }

    @Override
    public void readLine(ReadLineParam readLineParam) throws SQLException, IOException, ClassNotFoundException {
        if (!getMigrateTableStream()) {
            // 原默认逻辑
            super.readLine(readLineParam);
            return;
        }
        ResultSetMetaData metaData = readLineParam.getMetaData();
        ResultSet rs = readLineParam.getRs();
        int columnCount = readLineParam.getColumnCount();
        List<byte[]> oneData = new ArrayList<>();
        // Four columns share one flag byte, so 10 columns need (10+3)/4 = 3 bytes, and column 6
        // uses byte 1 at offset 1.
        byte[] signbytes = ByteUtils.getEmptyBytes((columnCount + 3) / 4);
        byte[] columnData = null;
        int idx = 0;
        int off = 0;
        for (int i = 1; i <= columnCount; i++) {
            idx = (i - 1) / 4;
            off = (i - 1) % 4;
            // Large-object and binary columns, matched by JDBC type code or by type name, are read
            // as raw bytes. Every other column is read as a string and encoded in UTF-8.
            if (metaData.getColumnType(i) == Types.CLOB || metaData.getColumnType(i) == Types.NCLOB || metaData.getColumnType(i) == Types.BLOB || metaData.getColumnType(i) == java.sql.Types.BINARY
               || metaData.getColumnType(i) == Types.VARBINARY || metaData.getColumnType(i) == Types.LONGVARBINARY
               || metaData.getColumnTypeName(i).equals("LONGBLOB") || metaData.getColumnTypeName(i).equalsIgnoreCase("MediumBlob")
                || metaData.getColumnTypeName(i).equalsIgnoreCase("MediumText") || metaData.getColumnTypeName(i).equalsIgnoreCase("LongText"))  {
                columnData = rs.getBytes(i);
            } else {
               // A conversion error whose message contains the text checked below is recorded as
               // null. Other exceptions are rethrown.
               try {
                   columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(StandardCharsets.UTF_8);
               }catch (Exception e){
                   // TIMESTAMP(6)字段转换报错时记录为null
                   if (e.getMessage().contains("column 47 to TIMESTAMP"))  {
                       columnData = null;
                   } else {
                       throw e;
                   }

               }
            }
            // 字节数组长度为0，则默认为空字符串""
            // 如果值为null，则只设置空标志位
            if (columnData == null) {
                // A null value sets only its null flag and adds no length or data, which keeps it
                // distinct from an empty value.
                signbytes[idx] |= ByteUtils.SignByte.getNul(off);
            // 否则大于32767这么大的定义到long字段
            } else if (columnData.length > Short.MAX_VALUE) {
                // Values longer than 32767 bytes set the length flag and get a 4-byte length, so
                // 40000 bytes is written as an int prefix followed by the data.
                signbytes[idx] |= ByteUtils.SignByte.getLen(off);
                oneData.add(ByteUtils.int2Bytes(columnData.length));
                oneData.add(columnData);
            } else {
                // Shorter values get a 2-byte length. An empty array is written as length 0 with
                // no data, meaning an empty string.
                oneData.add(ByteUtils.short2Bytes(columnData.length));
                oneData.add(columnData);
            }
        }
        // The record holds every flag byte first, then the length and data pairs in column order.
        byte[] result = ByteUtils.mergeByteArrays(signbytes, ByteUtils.convertListToByteArray(oneData));
        readLineParam.setBytes(result.length);
        readLineParam.setOneStreamData(result);
    }

    @Override
    public void setQueryFetchSize(int fetchSize) {
        // A size below the minimum is rejected and the stored value stays unchanged.
        if (fetchSize < Constants.MINIMUM_FETCH_SIZE) {
            throw new IllegalArgumentException("设置的批量处理行数的大小fetchSize=" + fetchSize + "不得小于" + Constants.MINIMUM_FETCH_SIZE);
        }
        this.fetchSize = fetchSize;
    }

}
