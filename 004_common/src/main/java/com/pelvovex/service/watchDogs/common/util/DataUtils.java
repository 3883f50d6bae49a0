/*
 * Converts one column of the current JDBC ResultSet row into a Java value for a given source
 * database dialect. The conversion is chosen from the column's JDBC type code and, for some codes,
 * from its type name or class name. Each processColumnFor… method takes the result set, a 1-based
 * column index, the value the caller already holds and an Integer type flag, and returns the
 * replacement value; a branch that assigns nothing hands back the caller's value unchanged.
 * PostgreSQL-family interval columns are parsed into PGInterval and flattened by subInterval,
 * using an interval kind that a caller-supplied map gives for each column index. The remaining
 * helpers drain byte streams, pack bytes into a long, and read a BFILE name through a per-class
 * reflective method cache.
 */
package com.pelvovex.service.watchDogs.common.util;

import cn.hutool.core.util.ObjectUtil;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.postgresql.util.PGInterval;

/**
 * Has only static members; the one mutable shared state is the ConcurrentHashMap cache used by
 * getBFileName.
 */
public class DataUtils {

    // 时间戳格式化器
    private static final DateTimeFormatter TS_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    // 类型-方法映射缓存
    private static final ConcurrentHashMap<Class<?>, Method> BFILE_GET_NAME_CACHE = new ConcurrentHashMap<>();


    /**
     * Neither value nor type is read here, because every branch replaces value from the result
     * set.
     */
    public static Object processColumnForGauss(ResultSet resultSet, int i, Object value, Integer type) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            // -101: 厂商扩展的带时区时间戳类型
            case -101:
                // Every dialect except Oracle/DM reads the -101 code as text and passes it to
                // JdbcTypesUtils.zonedDateTime2Xugu.
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                // Binary bytes become their Arrays.toString text, so {1, -2} comes back as the
                // String "[1, -2]". A SQL NULL gives the string "null", since Arrays.toString
                // accepts a null array.
                value = Arrays.toString((byte[]) resultSet.getObject(i));
                break;
            case Types.CLOB:
                // CLOB reads the same way as the default branch.
                value = resultSet.getObject(i);
                break;
           default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    /**
     * type is dereferenced only in the LONGVARBINARY and TIMESTAMP branches, where a null type
     * throws NullPointerException. The cases are ordered so that an empty BIT value falls through
     * into default.
     */
    public static Object processColumnForMysql(ResultSet resultSet, int i, Object value, Integer type) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            case -101:
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.BIT:
                byte[] bytes = resultSet.getBytes(i);
                if (ObjectUtil.isNotEmpty(bytes)) {
                    // Packs the bytes big-endian into a long, so {0x01, 0x02} gives 256 + 2 = 258,
                    // returned as the String "258". With more than eight bytes the leading ones
                    // are shifted out.
                    long val = 0;
                    for (byte b : bytes) {
                        val = (val << 8) | (b & 0xFF);
                    }
                    value = Long.toString(val);
                    return value;
                }
            // Also reached by fall-through when the BIT bytes are null or empty, so such a value
            // is read with getObject.
            default:
                value = resultSet.getObject(i);
                break;
            case Types.LONGVARBINARY:
                // With type 1 the whole byte array is reduced to its CRC32C checksum and returned
                // as an Integer instead of the bytes; any other type returns the raw object.
                if (type.equals(1)) {
                    byte[] lvb = (byte[]) resultSet.getObject(i);
                    value = lvb == null ? null : Hashing.crc32c().hashBytes(lvb).asInt();
                } else {
                    value = resultSet.getObject(i);
                }
                break;
            case Types.DECIMAL:
            case Types.REAL:
            case Types.DOUBLE:
                // Reading as BigDecimal returns REAL and DOUBLE in the same numeric type as
                // DECIMAL.
                value = resultSet.getObject(i, BigDecimal.class);
                break;
            case Types.DATE:
                // Here YEAR columns report Types.DATE, so the type name is checked and the year is
                // returned as an int, or null for SQL NULL.
                if (resultSet.getMetaData().getColumnTypeName(i).equals("YEAR")) {
                    //处理YEAR类型的数据
                    value = resultSet.getInt(i);
                    if (resultSet.wasNull()) {
                        value = null;
                    }
                } else {
                    value = resultSet.getObject(i);
                }
                break;
            case Types.TIMESTAMP:
                // The driver's string text is the default result; only type 1 with a column class
                // other than java.sql.Timestamp replaces it.
                String data = resultSet.getString(i);
                if (type.equals(1)){
                    if (!resultSet.getMetaData().getColumnClassName(i).equals("java.sql.Timestamp")) {
                        // 获取 Timestamp 对象
                        Timestamp timestamp = resultSet.getTimestamp(i);
                        if (ObjectUtil.isNotEmpty(timestamp)) {
                            // 将 Timestamp 对象转换为 ZonedDateTime 对象
                            Instant instant = timestamp.toInstant();
                            ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());

                            // 减去12小时
                            ZonedDateTime adjustedZonedDateTime = zonedDateTime.minusHours(12);

                            // 将调整后的 ZonedDateTime 转换为 Timestamp
                            Timestamp adjustedTimestamp = Timestamp.from(adjustedZonedDateTime.toInstant());

                            // Timestamp.toString gives date, time and a fraction, and 19
                            // characters keep whole seconds. A stored time of 13:45:10.25 is
                            // shifted to 01:45:10.25 and returned as 01:45:10 after its date.
                            data = adjustedTimestamp.toString();
                            data = data.substring(0, 19);
                        }
                    }
                }
                value = data;
                break;
        }
        return value;
    }


    /**
     * For BINARY this method converts the value the caller passed in instead of re-reading the
     * column, and it leaves any value that is not a ByteArrayInputStream untouched.
     */
    public static Object processColumnForXUGUDB(ResultSet resultSet, int i, Object value, Integer type) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            case -101:
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.BINARY:
                if (value instanceof ByteArrayInputStream) {
                    value = Arrays.toString(convert((ByteArrayInputStream) value));
                }
                break;
            case Types.TIMESTAMP:
                String text = resultSet.getString(i);
                // With type 1 and a non-null timestamp, the text is rebuilt from
                // Timestamp.toString. Otherwise the driver's getString text is kept, and that text
                // is null for SQL NULL.
                if (type.equals(1)) {
                    // 获取 Timestamp 对象
                    Timestamp timestamp = resultSet.getTimestamp(i);
                    if (ObjectUtil.isNotEmpty(timestamp)) {
                        // 将 Timestamp 对象转换为 ZonedDateTime 对象
                        Instant instant = timestamp.toInstant();
                        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());

                        // 减去12小时
                        ZonedDateTime adjustedZonedDateTime = zonedDateTime.minusHours(12);

                        // 将调整后的 ZonedDateTime 转换为 Timestamp
                        Timestamp adjustedTimestamp = Timestamp.from(adjustedZonedDateTime.toInstant());

                        // The first 19 characters drop the fractional seconds, so 10:20:30.123
                        // comes back as 10:20:30 after its date.
                        text = timestamp.toString().substring(0, 19);
                    }
                }
                value = text;
                break;
            case Types.BLOB:
                byte[] blobBytes = ObjectCastUtils.blob2Bytes((Blob) resultSet.getObject(i));
                // A null byte result maps to null whatever the type flag is. Type 1 turns the
                // bytes into a CRC32C int, and any other type returns the byte array itself.
                if (blobBytes == null) {
                    value = null;
                } else {
                    if (type.equals(1)) {
                        value = Hashing.crc32c().hashBytes(ObjectCastUtils.blob2Bytes((Blob) resultSet.getObject(i))).asInt();
                    } else {
                        value = blobBytes;
                    }
                }
                break;
            case Types.CLOB:
                value = ObjectCastUtils.clob2Str((Clob) resultSet.getObject(i));
                break;
            default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    /**
     * ByteArrayInputStream转byte[]
     */
    public static byte[] convert(ByteArrayInputStream inputStream) {
        // Copies the stream in 1 KB chunks until read returns -1. On IOException the trace is
        // printed and null is returned, and the input stream is closed in either case.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Large objects are read fully: BLOB becomes byte[], CLOB and NCLOB become String, and SQLXML
     * is read as its text. value and type are ignored.
     */
    public static Object processColumnForDB2(ResultSet resultSet, int i, Object value, Integer type) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            case -101:
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.BLOB:
                value = ObjectCastUtils.blob2Bytes((Blob) resultSet.getObject(i));
                break;
            case Types.CLOB:
            case Types.NCLOB:
                value = ObjectCastUtils.clob2Str((Clob) resultSet.getObject(i));
                break;
            case Types.SQLXML:
                value = resultSet.getString(i);
                break;
            default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    /**
     * For the -13 code the column is never read, and the caller's value is returned as passed.
     */
    public static Object processColumnForDmOrOracle(ResultSet resultSet, int i, Object value, Integer type) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            // -104、-103: Oracle 扩展的时间间隔类型
            case -104:
            case -103:
            case Types.LONGVARCHAR:
                value = resultSet.getString(i);
                break;
            // -102: Oracle 扩展的本地时区时间戳类型
            case -102:
                // The -102 code comes back as java.sql.Timestamp rather than the driver's own
                // object.
                value = resultSet.getTimestamp(i);
                break;
            case -101:
                //查看字段类型的名字
                String typeName = resultSet.getMetaData().getColumnTypeName(i);
                // Only the exact type name TIMESTAMP WITH TIME ZONE is read as OffsetDateTime;
                // other -101 columns fall back to the driver text. A SQL NULL leaves value as the
                // caller passed it.
                if (typeName.equals("TIMESTAMP WITH TIME ZONE")) {
                    OffsetDateTime odt = resultSet.getObject(i, OffsetDateTime.class);
                    if (odt != null) {
                        // 获取时区信息
                        ZoneOffset offset = odt.getOffset();

                        String offStr = offset.getId() == "Z" ? "+0000" : offset.getId();
                        // The local time is formatted to milliseconds, followed by a space and the
                        // offset text, so an offset of +05:30 gives a value ending in " +05:30".
                        value = odt.format(TS_FORMATTER) + " " + offStr;
                    }
                } else {
                    value = resultSet.getString(i);
                }
                break;
            // -13: Oracle 扩展的 BFILE 类型，保持原值
            case -13:
                break;
            case Types.BLOB:
                value = ObjectCastUtils.blob2Bytes((Blob) resultSet.getObject(i));
                break;
            case Types.CLOB:
                value = ObjectCastUtils.clob2Str((Clob) resultSet.getObject(i));
                break;
            default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    /**
     * map is read only for Kingbase interval columns, and it must hold an entry for that column
     * index. A missing entry makes subInterval throw NullPointerException when it switches on the
     * kind.
     */
    public static Object processColumnForOpenGaussKingbaseOrPostgresql(ResultSet resultSet, int i, Object value, Integer type, Map<Integer, String> map) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            case -101:
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.DOUBLE:
                // DOUBLE is returned as the driver's text rather than as a Double.
                value = resultSet.getString(i);
                break;
            case Types.OTHER:
                if (resultSet.getMetaData().getColumnTypeName(i).equals("uuid")) {
                    value = resultSet.getString(i);
                } else if (resultSet.getMetaData().getColumnClassName(i).equals("com.kingbase8.util.KBInterval")) {
                    PGInterval pgInterval = new PGInterval();
                    // Empty interval text leaves value as the caller passed it. Otherwise the text
                    // is parsed into a PGInterval and flattened by the column's kind, so the kind
                    // INTERVAL HOUR turns 1 day 2 hours into 26.
                    if (ObjectUtil.isNotEmpty(resultSet.getString(i))) {
                        pgInterval.setValue(resultSet.getString(i));
                        value = subInterval(map.get(i), pgInterval);
                    }
                } else if (resultSet.getMetaData().getColumnTypeName(i).equals("binary")) {
                    // When the text starts with 0x the prefix is removed, so 0x1F becomes 1F. Text
                    // with 0x elsewhere is returned whole, and text without 0x, or empty text,
                    // leaves value as passed in.
                    if (ObjectUtil.isNotEmpty(resultSet.getString(i)) && resultSet.getString(i).contains("0x")) {
                        value = resultSet.getString(i).startsWith("0x") ? resultSet.getString(i).substring(2) : resultSet.getString(i);
                    }
                } else {
                    value = resultSet.getObject(i);
                }
                break;
            case Types.SQLXML:
                // SQLXML columns other than varbit and xml keep the caller's value.
                if (resultSet.getMetaData().getColumnTypeName(i).equals("varbit") || resultSet.getMetaData().getColumnTypeName(i).equals("xml")) {
                    value = resultSet.getString(i);
                }
                break;

          default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    /**
     * BIT and PGmoney DOUBLE columns are returned as text, and ARRAY as a java.sql.Array. Only
     * type 2 flattens PGInterval columns; every other OTHER column, and every interval under
     * another type, is returned as the driver text.
     */
    public static Object jobOpenGaussKingbaseOrPostgresql(ResultSet resultSet, int i, Object value, Integer type, Map<Integer, String> map) throws SQLException {
        switch (resultSet.getMetaData().getColumnType(i)) {
            case -101:
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.BIT:
                value = resultSet.getString(i);
                break;
            case Types.DOUBLE:
                if (resultSet.getMetaData().getColumnClassName(i).equals("org.postgresql.util.PGmoney")) {
                    value = resultSet.getString(i);
                } else {
                    value = resultSet.getObject(i);
                }
                break;

            case Types.OTHER:
                // type is dereferenced here, so a null type throws NullPointerException for OTHER
                // columns.
                if (type.equals(2)) {
                    if (resultSet.getMetaData().getColumnClassName(i).equals("org.postgresql.util.PGInterval")) {
                        PGInterval pgInterval = new PGInterval();
                        if (ObjectUtil.isNotEmpty(resultSet.getString(i))) {
                            pgInterval.setValue(resultSet.getString(i));
                            value = subInterval(map.get(i), pgInterval);
                        }
                    } else {
                        value = resultSet.getString(i);
                    }
                } else {
                    value = resultSet.getString(i);
                }
                break;
            case Types.ARRAY:
                value = resultSet.getArray(i);
                break;
            default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    public static Object processColumnForSqlServer(ResultSet resultSet, int i, Object value, Integer type) throws SQLException {
        // The type name is read once, before the switch, and it is used only to pick out xml among
        // LONGNVARCHAR columns.
        String typeName = resultSet.getMetaData().getColumnTypeName(i);
        switch (resultSet.getMetaData().getColumnType(i)) {
            case -101:
                value = resultSet.getString(i);
                value = JdbcTypesUtils.zonedDateTime2Xugu(value);
                break;
            case Types.LONGNVARCHAR:
                if ("xml".equals(typeName)) {
                    // 使用 SQLXML 接口读取 XML 数据
                    value = resultSet.getSQLXML(i);
                    try {
                        //使用反射获取xml中的字符串
                        Class<?> clazz = value.getClass();
                        // getString is looked up on the runtime class of the SQLXML object. If
                        // lookup or invocation fails, the trace is printed and value stays the
                        // SQLXML object. A SQL NULL makes value null, so getClass throws and is
                        // caught the same way.
                        Method method = clazz.getMethod("getString");
                        method.setAccessible(true);  // 设置可访问性，忽略访问权限检查
                        value = method.invoke(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    value = resultSet.getObject(i);
                }
                break;
            default:
                value = resultSet.getObject(i);
        }
        return value;
    }

    /**
     * Performs the same chunked copy as convert, but failures are rethrown as RuntimeException
     * instead of yielding null. toByteArray runs after close, which works because closing a
     * ByteArrayOutputStream has no effect.
     */
    public static byte[] convertToByteArray(ByteArrayInputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * Returns a Long, or null for a null or empty array. Each byte is masked to 0–255 and read
     * big-endian, so {0x00, 0xFF} gives 255 and {0x01, 0x00} gives 256. Beyond eight bytes the
     * earliest ones are shifted out.
     */
    public static Object bytesToLong(byte[] bytes) {
        if (!ArrayUtils.isEmpty(bytes)) {
            long value = 0;
            for (int i = 0; i < bytes.length; i++) {
                value = (value << 8) + (bytes[i] & 0xff);
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * 按区间类型将 PGInterval 换算为对应的数值或字符串
     */
    public static Object subInterval(String type, PGInterval pgInterval) {
        // result stays null for an unrecognised kind, and a null kind throws NullPointerException
        // at the switch. Months count as 30 days and years as 365 throughout. Some kinds return an
        // Integer until the cap is hit and a String after it.
        Object result = null;
        switch (type) {
            case "INTERVAL DAY":
                //java端简单运算INTERVAL DAY
                int years = pgInterval.getYears();
                int months = pgInterval.getMonths();
                int days = pgInterval.getDays();
                // For example, 1 year 2 months 3 days gives 365 + 60 + 3 = 428, returned as an
                // Integer; hours and smaller fields are ignored.
                int totalDays = years * 365 + months * 30 + days;
                if (totalDays > 999999999) {
                    totalDays = 999999999;
                    result = totalDays + "";
                } else {
                    result = totalDays;
                }
                break;

            case "INTERVAL DAY TO HOUR":
                int dhhours = pgInterval.getHours();
                int dhdays = pgInterval.getDays();
                int dhmonths = pgInterval.getMonths();
                int dhyears = pgInterval.getYears();
                // Builds days:hours text, so 1 month 4 days 5 hours gives "34:5". Hours above 23
                // are clamped to 23 and are never carried into days.
                int totaldh = dhdays + dhmonths * 30 + dhyears * 365;
                int totaldhhour = dhhours;
                if (totaldhhour > 23) {
                    totaldhhour = 23;
                }
                // A day total above 9999999 is capped at 9999999 before formatting.
                if (totaldh > 9999999) {
                    totaldh = 9999999;
                    result = totaldh + ":" + totaldhhour;
                } else {
                    result = totaldh + ":" + totaldhhour;
                }
                break;

            case "INTERVAL DAY TO MINUTE":
                int dmminutes = pgInterval.getMinutes();
                int dmhours = pgInterval.getHours();
                int dmdays = pgInterval.getDays();
                int dmmonths = pgInterval.getMonths();
                int dmyears = pgInterval.getYears();
                // Builds days, a space, then hours:minutes, unpadded, so 2 days 3 hours 7 minutes
                // gives "2 3:7".
                int totaldm = dmdays + dmmonths * 30 + dmyears * 365;
                int totaldmhour = dmhours;
                if (totaldmhour > 23) {
                    totaldmhour = 23;
                }
                if (totaldm > 999999) {
                    totaldm = 999999;
                    result = totaldm + " " + totaldmhour + ":" + dmminutes;
                } else {
                    result = totaldm + " " + totaldmhour + ":" + dmminutes;
                }
                break;

            case "INTERVAL DAY TO SECOND":
                double dsseconds = pgInterval.getSeconds();
                int dsminutes = pgInterval.getMinutes();
                int dshours = pgInterval.getHours();
                int dsdays = pgInterval.getDays();
                int dsmonths = pgInterval.getMonths();
                int dsyears = pgInterval.getYears();
                // Works like DAY TO MINUTE with seconds appended as a double, so 1 day 2 hours 3
                // minutes 4.5 seconds gives "1 2:3:4.5", and whole seconds print with .0.
                int totaldsDay = dsdays + dsmonths * 30 + dsyears * 365;
                int totaldshour = dshours;
                if (totaldshour > 23) {
                    totaldshour = 23;
                }
                if (totaldsDay > 999999) {
                    totaldsDay = 999999;
                    result = totaldsDay + " " + totaldshour + ":" + dsminutes + ":" + dsseconds;
                } else {
                    result = totaldsDay + " " + totaldshour + ":" + dsminutes + ":" + dsseconds;
                }
                break;

            case "INTERVAL HOUR":
                int hours = pgInterval.getHours();
                int hourdays = pgInterval.getDays();
                int hourmonths = pgInterval.getMonths();
                int houryears = pgInterval.getYears();
                // Every field above hours is folded into hours, so 1 day 2 hours gives 24 + 2 =
                // 26; minutes and seconds are ignored.
                int totalhour = hours + hourdays * 24 + hourmonths * 30 * 24 + houryears * 365 * 24;
                if (totalhour > 999999999) {
                    totalhour = 999999999;
                    result = totalhour + "";
                } else {
                    result = totalhour;
                }
                break;

            case "INTERVAL HOUR TO MINUTE":
                int hmminutes = pgInterval.getMinutes();
                int hmhours = pgInterval.getHours();
                int hmdays = pgInterval.getDays();
                int hmmonths = pgInterval.getMonths();
                int hmyears = pgInterval.getYears();
                // Builds the hour total, a colon, then the minutes, so 1 day 30 minutes gives
                // "24:30".
                int totalhm = hmhours + hmdays * 24 + hmmonths * 30 * 24 + hmyears * 365 * 24;
                if (totalhm > 9999999) {
                    totalhm = 9999999;
                    result = totalhm + ":" + hmminutes;
                } else {
                    result = totalhm + ":" + hmminutes;
                }
                break;

            case "INTERVAL HOUR TO SECOND":
                double hsseconds = pgInterval.getSeconds();
                int hsminutes = pgInterval.getMinutes();
                int hshours = pgInterval.getHours();
                int hsdays = pgInterval.getDays();
                int hsmonths = pgInterval.getMonths();
                int hsyears = pgInterval.getYears();
                // Builds total hours, minutes and double seconds, so 2 hours 5 minutes 6 seconds
                // gives "2:5:6.0".
                int totalhs = hshours + hsdays * 24 + hsmonths * 30 * 24 + hsyears * 365 * 24;
                if (totalhs > 9999999) {
                    totalhs = 9999999;
                    result = totalhs + ":" + hsminutes + ":" + hsseconds;
                } else {
                    result = totalhs + ":" + hsminutes + ":" + hsseconds;
                }
                break;

            case "INTERVAL MINUTE":
                int minutes = pgInterval.getMinutes();
                int minhours = pgInterval.getHours();
                int mindays = pgInterval.getDays();
                int minmonths = pgInterval.getMonths();
                int minyears = pgInterval.getYears();
                // Folds every field into minutes, so 1 hour 15 minutes gives 75; seconds are
                // ignored.
                int totalmin = minutes + minhours * 60 + mindays * 24 * 60 + minmonths * 30 * 24 * 60 + minyears * 365 * 24 * 60;
                if (totalmin > 999999999) {
                    totalmin = 999999999;
                    result = totalmin + "";
                } else {
                    result = totalmin;
                }
                break;

            case "INTERVAL MINUTE TO SECOND":
                double msseconds = pgInterval.getSeconds();
                int msminutes = pgInterval.getMinutes();
                int mshours = pgInterval.getHours();
                int msdays = pgInterval.getDays();
                int msmonths = pgInterval.getMonths();
                int msyears = pgInterval.getYears();
                // Builds total minutes, a colon, then seconds, so 1 hour 2 minutes 3.5 seconds
                // gives "62:3.5".
                int totalms = msminutes + mshours * 60 + msdays * 24 * 60 + msmonths * 30 * 24 * 60 + msyears * 365 * 24 * 60;
                if (totalms > 9999999) {
                    totalms = 9999999;
                    result = totalms + ":" + msseconds;
                } else {
                    result = totalms + ":" + msseconds;
                }
                break;

            case "INTERVAL MONTH":
                int monyears = pgInterval.getYears();
                int monsdate = pgInterval.getMonths();
                // Counts years as 12 months, so 1 year 5 months gives 17; days and smaller fields
                // are ignored.
                int mon = monyears * 12 + monsdate;
                if (mon > 999999999) {
                    result = "999999999";
                } else {
                    result = mon;
                }
                break;

            case "INTERVAL SECOND":
                double seconds = pgInterval.getSeconds();
                int secminutes = pgInterval.getMinutes();
                int secminhours = pgInterval.getHours();
                int secmindays = pgInterval.getDays();
                int secminmonths = pgInterval.getMonths();
                int secminyears = pgInterval.getYears();
                // The sum is a double and is always returned as a String, so 1 minute 2.5 seconds
                // gives "62.5".
                double totalsec = seconds + secminutes * 60L + secminhours * 60L * 60 + secmindays * 24L * 60 * 60 + secminmonths * 30L * 24 * 60 * 60 + secminyears * 365L * 24 * 60 * 60;
                if (totalsec > 999999999) {
                    result = "999999999";
                } else {
                    result = String.valueOf(totalsec);
                }
                break;

            case "INTERVAL YEAR":
                int yearsdate = pgInterval.getYears();
                // Only the year field is used, and months are dropped.
                if (yearsdate > 999999999) {
                    result = "999999999";
                } else {
                    result = yearsdate;
                }
                break;

            case "INTERVAL YEAR TO MONTH":
                int ymmonths = pgInterval.getMonths();
                int ymyears = pgInterval.getYears();
                // Years become months and the months field follows a hyphen, so 2 years 3 months
                // gives "24-3".
                int ymmon = ymyears * 12;
                if (ymmon > 99999999) {
                    result = "99999999-" + ymmonths;
                } else {
                    result = ymmon + "-" + ymmonths;
                }
                break;

            default:
                break;
        }
        return result;
    }

    // 通过反射获取 BFILE 的文件名
    private static String getBFileName(Object bfileObj) {
        // The getName Method is resolved once per class and cached. A class without getName, or a
        // failed invoke, surfaces as RuntimeException, while a null argument returns null.
        if (bfileObj == null) return null;

        Class<?> cls = bfileObj.getClass();
        try {
            // 获取或创建方法缓存
            Method m = BFILE_GET_NAME_CACHE.computeIfAbsent(cls, k -> {
                try {
                    return k.getMethod("getName");
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("BFILE 类型不存在 getName 方法", e);
                }
            });
            return (String) m.invoke(bfileObj);
        } catch (Exception e) {
            throw new RuntimeException("解析BFILE失败", e);
        }
    }

}
