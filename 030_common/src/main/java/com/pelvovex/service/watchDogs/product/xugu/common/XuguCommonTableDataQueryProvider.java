/*
 * Reads Xugu table data. When migration streaming is on, it runs the query on its own connection
 * and encodes each row into one byte array; otherwise it defers both steps to
 * DefaultTableDataQueryProvider. selectTableData returns the connection, statement and result set
 * inside a ResultSetWrapper, so its caller owns closing them. readLine is then called once per row
 * with a ReadLineParam holding the result set and metadata, and it stores the encoded row and its
 * length back into that param. Both methods test getMigrateTableStream, so it must give the same
 * answer for the query and for every row read.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.util.ByteUtils;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.DefaultTableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.query.ReadLineParam;

import java.io.IOException;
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

public abstract class XuguCommonTableDataQueryProvider extends DefaultTableDataQueryProvider {
    private static final Logger log = LoggerFactory.getLogger(XuguCommonTableDataQueryProvider.class);

    protected XuguCommonTableDataQueryProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * Always reports that streaming is supported.
     */
    public boolean getStreamAvailable() {
        return true;
    }
    @Override
    protected ResultSetWrapper selectTableData(final String sql, final int fetchSize) {
        if (!getMigrateTableStream()) {
            return super.selectTableData(sql, fetchSize);
        }

        if (log.isDebugEnabled()) {
            log.debug("Xugu query table data sql :{}", sql);
        }

        Connection connection = null;
        Statement statement = null;

        try {
            connection = getDataSource().getConnection();
            statement = connection.createStatement();
            // On success nothing is closed here; the open resources travel in the wrapper.
            return ResultSetWrapper.builder()
                    .connection(connection)
                    .statement(statement)
                    .resultSet(statement.executeQuery(sql))
                    .build();
        } catch (Throwable t) {
            // On failure, whatever was opened is closed before rethrowing; a close error is only
            // logged, so the original cause still propagates, wrapped in a RuntimeException.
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
            throw new RuntimeException(t);
        }
    }

    /**
     * 封装结构转换
     *
     * @param readLineParam
     * @throws SQLException
     * @throws IOException
     */
    @Override
    public void readLine(ReadLineParam readLineParam) throws SQLException, IOException, ClassNotFoundException {
        if (!getMigrateTableStream()) {
            super.readLine(readLineParam);
            return;
        }
        // 将每列返回值转换成字节数组，并设置 bytes/oneStreamData
        ResultSetMetaData metaData = readLineParam.getMetaData();
        ResultSet rs = readLineParam.getRs();
        int columnCount = readLineParam.getColumnCount();
        List<byte[]> oneData = new ArrayList<>();
        // Header bitmap with one byte per four columns, rounded up: 9 columns give (9+3)/4 = 3
        // bytes. Each column's flags go into byte idx at slot off.
        byte[] signbytes = ByteUtils.getEmptyBytes((columnCount + 3) / 4);
        // 存放一列返回值转换成字节数组
        byte[] columnData = null;
        int idx = 0, off = 0;
        for (int i = 1; i <= columnCount; i++) {
            // Column 6 maps to idx 1, off 1.
            idx = (i - 1) / 4;
            off = (i - 1) % 4;

            // 大对象及二进制类型按字节读取
            if (metaData.getColumnType(i) == Types.CLOB
                    || metaData.getColumnType(i) == Types.NCLOB
                    || metaData.getColumnType(i) == Types.BLOB
                    || metaData.getColumnType(i) == Types.BINARY
                    || metaData.getColumnType(i) == Types.VARBINARY
                    || metaData.getColumnType(i) == Types.LONGVARBINARY) {
                // Large-object and binary columns are taken as raw bytes; all other types are read
                // as strings and encoded as UTF-8.
                columnData = rs.getBytes(i);
            } else {
                columnData = rs.getString(i) == null ? null : rs.getString(i).getBytes(StandardCharsets.UTF_8);
            }
            // 1、列为 NULL 判断
            if (columnData == null) {
                // A null column adds only its flag, with no length prefix or data.
                signbytes[idx] |= ByteUtils.SignByte.getNul(off);
            } else if (columnData.length > 32767) {
                // 2、列为长报文判断
                signbytes[idx] |= ByteUtils.SignByte.getLen(off);
                // Values over 32767 bytes get the long flag and a 4-byte length; shorter ones get
                // no flag and a 2-byte length.
                oneData.add(ByteUtils.int2Bytes(columnData.length));
                oneData.add(columnData);
            } else {
                // 3、短报文，需要插入长度
                oneData.add(ByteUtils.short2Bytes(columnData.length));
                oneData.add(columnData);
            }
        }
        // Layout: the header bitmap first, then each non-null column's length prefix and bytes, in
        // column order.
        byte[] result = ByteUtils.mergeByteArrays(signbytes, ByteUtils.convertListToByteArray(oneData));
        // The byte count stored is the total length of the encoded row.
        readLineParam.setBytes(result.length);
        readLineParam.setOneStreamData(result);
    }
}
