/*
 * Converts values between JDBC-friendly Java types: castByJdbcType turns a value into the Java
 * type that matches a java.sql.Types code before it is bound to a target column, and the LOB
 * helpers read a Blob into bytes and a Clob into a string.
 */
package com.pelvovex.service.watchDogs.common.util;

import cn.hutool.core.convert.Convert;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class ObjectCastUtils {

    /**
     * 按目标列的JDBC类型转换值：字符类转String，整数类转Integer/Long，DECIMAL/NUMERIC转BigDecimal，
     * REAL转Float，FLOAT/DOUBLE转Double，BIT/BOOLEAN转Boolean，DATE/TIME/TIMESTAMP转对应java.sql类型，
     * 二进制类转byte[]（字符串按UTF-8取字节）。null、其它类型以及无法转换的值原样返回，由驱动处理
     */
    public static Object castByJdbcType(int jdbcType, Object value) {
        // A null value is returned at once, so no hutool Convert call below ever receives null.
        if (value == null) {
            return null;
        }
        try {
            Object converted;
            switch (jdbcType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    // A byte[] is decoded as UTF-8 text instead of going through Convert.toStr.
                    // For example, the bytes of "abc" give "abc".
                    converted = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : Convert.toStr(value);
                    break;
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    // TINYINT and SMALLINT become Integer too, not Byte or Short.
                    converted = Convert.toInt(value);
                    break;
                case Types.BIGINT:
                    converted = Convert.toLong(value);
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // DECIMAL and NUMERIC go through Convert.convert to a BigDecimal. A numeric
                    // string such as "12.50" keeps its scale in the result.
                    converted = Convert.convert(BigDecimal.class, value);
                    break;
                case Types.REAL:
                    converted = Convert.toFloat(value);
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    converted = Convert.toDouble(value);
                    break;
                case Types.BIT:
                case Types.BOOLEAN:
                    converted = Convert.toBool(value);
                    break;
                case Types.DATE:
                    converted = Convert.convert(java.sql.Date.class, value);
                    break;
                case Types.TIME:
                    converted = Convert.convert(Time.class, value);
                    break;
                case Types.TIMESTAMP:
                    converted = Convert.convert(Timestamp.class, value);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    // Only a String is turned into its UTF-8 bytes. A byte[] or any other value is
                    // passed on as it is, for the driver to bind.
                    converted = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : value;
                    break;
                default:
                    converted = value;
            }
            // A conversion that gives null falls back to the original value. Since null input
            // already returned, the result here is never null.
            return converted == null ? value : converted;
        } catch (RuntimeException e) {
            // Any runtime failure inside a conversion also hands back the original value, so no
            // conversion exception leaves this method.
            return value;
        }
    }

    /**
     * Blob读取为字节数组；null返回null
     */
    public static byte[] blob2Bytes(Blob blob) throws SQLException {
        if (blob == null) {
            return null;
        }
        // Blob offsets start at 1, so the read below starts at position 1. The whole content is
        // copied into one array.
        long length = blob.length();
        // An empty Blob gives an empty array without calling getBytes.
        return length == 0 ? new byte[0] : blob.getBytes(1, (int) length);
    }

    /**
     * Clob读取为字符串；null返回null
     */
    public static String clob2Str(Clob clob) throws SQLException {
        if (clob == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Characters are read 8192 at a time and appended until the reader reports -1.
        char[] buffer = new char[8192];
        // The try-with-resources closes the character stream whether the read ends normally or
        // fails.
        try (Reader reader = clob.getCharacterStream()) {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            // Read failures are wrapped in SQLException, so callers deal with the one checked
            // exception type the method declares.
            throw new SQLException("读取CLOB失败", e);
        }
        return sb.toString();
    }
}
