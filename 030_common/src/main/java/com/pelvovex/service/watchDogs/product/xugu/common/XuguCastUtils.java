/*
 * Binds one source row to the parameters of a prepared statement. For each column it picks a
 * conversion from the source product type and the column's type code. Geometry values become text:
 * MySQL values are decoded from WKB to WKT with JTS, and PostgreSQL PGobject values are bound by
 * their value string. Oracle type 3714 values are read through a reflective getStringVal call, and
 * MySQL -7 values are written as zero-padded binary strings. Any value no branch matches goes to
 * setObject with its type code. Every failure is rethrown as a RuntimeException whose message
 * names the row, column, type name and value.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.postgresql.util.PGobject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xugu 类型转换
 *
 **/
public final class XuguCastUtils {
    private static final Logger log = LoggerFactory.getLogger(XuguCastUtils.class);

    /**
     * Type codes treated as geometry columns by the branches below; the list is filled only in the
     * static block and read by every call.
     */
    private static ArrayList<Integer> GEO_LIST;
    /**
     * A single reader shared by all calls of castByType.
     */
    private static WKBReader wkbReader;

    static {
        GEO_LIST = new ArrayList<>();
        GEO_LIST.add(3701);
        GEO_LIST.add(3702);
        GEO_LIST.add(3703);
        GEO_LIST.add(3704);
        GEO_LIST.add(3705);
        GEO_LIST.add(3706);
        GEO_LIST.add(3707);
        GEO_LIST.add(3708);
        GEO_LIST.add(3709);
        wkbReader = new WKBReader();
    }

    /**
     * The arrays are indexed in parallel by column, and recordValue's length drives the loop, so
     * argTypes, argTypeNames and argPrecisions must be at least that long; line is used only in
     * the error message.
     */
    public static void castByType(PreparedStatement statement, int[] argTypes, int[] argPrecisions, String[] argTypeNames, Object[] recordValue, String type, int line) throws SQLException, ParseException {
        // num, field and argType track the column being bound so the catch block can report it;
        // num is 1-based like JDBC parameter indexes.
        int num = 0;
        Object field = null;
        String argType = null;
        try {
            // An empty argTypes ends the call without binding anything, even when recordValue has
            // entries.
            if (0 == argTypes.length) return;
            for (int i = 0; i < recordValue.length; i++) {
                num = i + 1;
                argType = argTypeNames[i];
                // The first matching branch wins, so a PostgreSQL geometry column never reaches
                // the later PostgreSQL checks.
                if (ProductTypeEnum.POSTGRESQL.getType().equalsIgnoreCase(type)
                        && GEO_LIST.contains(argTypes[i])) {
                    // Values whose type name is POINT are bound as objects with their type code;
                    // other geometry values are cast to PGobject and bound as their value string.
                    if (argTypeNames[i].equals("POINT")) {
                        field = recordValue[i];
                        statement.setObject(i + 1, recordValue[i], argTypes[i]);
                    } else {
                        PGobject p = (PGobject) recordValue[i];
                        field = p == null ? null : p.getValue();
                        statement.setString(i + 1, p == null ? null : p.getValue());
                    }
                } else if (ProductTypeEnum.MYSQL.getType().equalsIgnoreCase(type) && GEO_LIST.contains(argTypes[i]) && recordValue[i] != null) { // mysql 的 geometry 值需去掉前 4 个字节，后面是 WKB 字节流
                    // A 25-byte MySQL value yields a 21-byte WKB slice here; a null value skips
                    // this branch and falls through to the later checks.
                    Geometry geo = wkbReader.read(Arrays.copyOfRange((byte[]) recordValue[i], 4, ((byte[]) recordValue[i]).length));
                    field = geo.toText();
                    statement.setString(i + 1, geo.toText());
                } else if (ProductTypeEnum.ORACLE.getType().equalsIgnoreCase(type) && 3714 == argTypes[i] && recordValue[i] != null) {
                    // getStringVal is looked up on the value's runtime class; a value lacking it
                    // raises an exception that the catch block wraps.
                    Class<?> clazz = recordValue[i].getClass();
                    Method method = clazz.getMethod("getStringVal");
                    Object result = method.invoke(recordValue[i]);
                    statement.setString(i + 1, result.toString());
                } else if ((ProductTypeEnum.POSTGRESQL.getType().equalsIgnoreCase(type) || ProductTypeEnum.KINGBASE.getType().equalsIgnoreCase(type)) && 2003 == argTypes[i]) {
                    if (recordValue[i] != null) {
                        field = recordValue[i];
                        statement.setString(i + 1, recordValue[i].toString());
                    } else {
                        statement.setString(i + 1, null);
                    }
                } else if (ProductTypeEnum.KINGBASE.getType().equalsIgnoreCase(type) && (3800 == argTypes[i] || -2 == argTypes[i])) {
                    if (recordValue[i] != null) {
                        field = recordValue[i];
                        statement.setString(i + 1, recordValue[i].toString());
                    } else {
                        statement.setString(i + 1, null);
                    }
                } else if (ProductTypeEnum.KINGBASE.getType().equalsIgnoreCase(type) && (GEO_LIST.contains(argTypes[i])) && recordValue[i] != null) {
                    statement.setString(i + 1, recordValue[i].toString());
                } else if (ProductTypeEnum.POSTGRESQL.getType().equalsIgnoreCase(type) && -7 == argTypes[i] && recordValue[i] != null) {
                    statement.setString(i + 1, recordValue[i].toString());
                } else if (ProductTypeEnum.MYSQL.getType().equalsIgnoreCase(type) && -7 == argTypes[i] && recordValue[i] != null) {
                    field = recordValue[i];
                    int precisions = argPrecisions[i];
                    // Long.parseLong fails on a non-integer text, which the catch block reports
                    // with this column.
                    long val = Long.parseLong(field.toString());
                    String bin;
                    int padLen;
                    if (val < 0) {
                        throw new java.lang.IllegalArgumentException("negative value");
                    }
                    if (precisions <= 0 || precisions > 64) {
                        throw new java.lang.IllegalArgumentException("precision must be 1~64");
                    }
                    // The value must fit in the given number of bits; precision 3 allows up to 7,
                    // so 8 is rejected.
                    if (precisions < 64 && val >= (1L << precisions)) {
                        throw new java.lang.IllegalArgumentException("value overflow for precision " + precisions);
                    }
                    bin = Long.toBinaryString(val);
                    // The checks above keep padLen non-negative; value 5 at precision 8 gives
                    // "101" plus five leading zeros, "00000101".
                    padLen = precisions - bin.length();
                    StringBuilder sb = new StringBuilder(i + 3);
                    for (int k = 0; k < padLen; k++) sb.append('0');
                    sb.append(bin);
                    statement.setString(i + 1, String.valueOf(sb));
                } else if (ProductTypeEnum.MYSQL.getType().equalsIgnoreCase(type) && 3001 == argTypes[i]) {
                    if (recordValue[i] != null) {
                        statement.setString(i + 1, recordValue[i].toString());
                    } else {
                        statement.setString(i + 1, null);
                    }
                } else {
                    field = recordValue[i];
                    // Default path: the type code goes to the driver along with the value, null
                    // included.
                    statement.setObject(i + 1, recordValue[i], argTypes[i]);
                }
            }
        } catch (Exception e) {
            // Values longer than 100 characters are replaced by a placeholder so the message stays
            // short.
            if (null != field && field.toString().length() > 100) {
                field = "太长无法展示";
            }
            String msg =
                    String.format(
                            "第[%s]行第[%s]列，字段类型: [%s], 字段值: [%s], statement添加参数报错: %s",
                            line,
                            num,
                            argType,
                            field,
                            e.getMessage());
            throw new RuntimeException(msg);
        }
    }

    private XuguCastUtils() {
        // Throwing here blocks creation even through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
