/*
 * Holds one database sequence's definition as text fields and rebuilds a CREATE SEQUENCE statement
 * from it. getSequencePojo reads a JDBC result set and picks a column layout by a numeric type
 * code; getDDl then renders the collected fields. Boolean cycle columns from some layouts are
 * normalised to "Y" or "N" so that getDDl can use a single check. Call getSequencePojo first and
 * getDDl on its non-null result, because getDDl reads the fields as they stand.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.StringUtils;

/**
 * Lombok generates the getters, setters and both constructors; getSequencePojo builds instances
 * through the generated builder and then fills or overwrites some fields with setters.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SequencePojo implements Serializable {
    /**
     * Every field is a String, so numeric limits keep the exact text the driver returned, and
     * getDDl appends that text verbatim.
     */
    private String tableSchema;
    private String sequenceName;
    /**
     * Only types 8 and 10 fill startValue; getDDl does not read it and takes START WITH from
     * lastNumber instead.
     */
    private String startValue;
    private String sequenceMinValue;
    private String sequenceMaxValue;
    private String incrementBy;
    /**
     * getDDl emits CYCLE only when this is exactly "Y"; the boolean-based layouts store "Y" or
     * "N".
     */
    private String cycleFlag;
    private String orderFlag;
    private String cacheSize;
    /**
     * Used as the START WITH value, so a recreated sequence continues from this number rather than
     * from the original start.
     */
    private String lastNumber;
    private String scaleFlag;
    private String extendFlag;
    private String sessionFlag;
    private String keepValue;
    /**
     * Concatenates the fields into a statement ending in ";". For example, schema S, name Q,
     * lastNumber 5, increment 1, min 1, max 100, cache 0 and cycle "N" give START WITH 5 through
     * MAXVALUE 100, with no CACHE or CYCLE clause.
     */
    public String getDDl() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE SEQUENCE IF NOT EXISTS ").append("\"").append(tableSchema).append("\"").append(".").append("\"").append(sequenceName).append("\" \n")
                .append("START WITH ").append(lastNumber).append(" \n")
                .append("INCREMENT BY ").append(incrementBy).append(" \n")
                .append("MINVALUE ").append(sequenceMinValue).append(" \n")
                .append("MAXVALUE ").append(sequenceMaxValue).append(" \n");
        // A null or "0" cache size leaves out the CACHE clause; "20" adds "CACHE 20".
        if (cacheSize != null && !"0".equals(cacheSize)) {
             sb.append("CACHE ").append(cacheSize).append(" \n");
        }
        // Any other value, including "N", null or a lower-case "y", leaves out CYCLE.
        if ("Y".equals(cycleFlag)) {
            sb.append("CYCLE ").append(" \n");
        }
        sb.append(";");
        return sb.toString();
    }

    // Column names depend on the source database type; the last row of the result set wins.
    public static SequencePojo getSequencePojo(ResultSet resultSet, Integer type) throws SQLException {
        // Stays null when the result set has no rows or the type matches no branch, so callers get
        // null.
        SequencePojo build = null;
        // type is unboxed for each comparison, so a null type throws NullPointerException before
        // any row is read.
        if (type == 2) {
            // Reads the camelCase column aliases; the cycle flag is copied as text.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("tableSchema"))
                        .sequenceName(resultSet.getString("sequenceName"))
                        .sequenceMinValue(resultSet.getString("sequenceMinValue"))
                        .sequenceMaxValue(resultSet.getString("sequenceMaxValue"))
                        .incrementBy(resultSet.getString("incrementBy"))
                        .cycleFlag(resultSet.getString("cycleFlag"))
                        .orderFlag(resultSet.getString("orderFlag"))
                        .cacheSize(resultSet.getString("cacheSize"))
                        .lastNumber(resultSet.getString("lastNumber"))
                        .build();
            }
        }
        else if (type == 3) {
            // This layout uses snake_case column names and a boolean cycle column, so the flags
            // are set after build().
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("schemaname"))
                        .sequenceName(resultSet.getString("sequencename"))
                        .sequenceMinValue(resultSet.getString("min_value"))
                        .sequenceMaxValue(resultSet.getString("max_value"))
                        .incrementBy(resultSet.getString("increment_by"))
                        .build();
                // getBoolean returns false for SQL NULL, so a missing cycle value becomes "N".
                boolean cycle = resultSet.getBoolean("cycle");
                if (cycle) {
                    build.setCycleFlag("Y");
                } else {
                    build.setCycleFlag("N");
                }
                build.setCacheSize(resultSet.getString("cache_size"));
                String last_value = resultSet.getString("last_value");
                // A null or empty last value falls back to the minimum; for example min_value "1"
                // with last_value null gives lastNumber "1".
                if (StringUtils.isEmpty(last_value)) {
                    last_value = build.getSequenceMinValue();
                }
                build.setLastNumber(last_value);
            }
        }
        else if (type == 4) {
            // Same column aliases and mapping as type 2.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("tableSchema"))
                        .sequenceName(resultSet.getString("sequenceName"))
                        .sequenceMinValue(resultSet.getString("sequenceMinValue"))
                        .sequenceMaxValue(resultSet.getString("sequenceMaxValue"))
                        .incrementBy(resultSet.getString("incrementBy"))
                        .cycleFlag(resultSet.getString("cycleFlag"))
                        .orderFlag(resultSet.getString("orderFlag"))
                        .cacheSize(resultSet.getString("cacheSize"))
                        .lastNumber(resultSet.getString("lastNumber"))
                        .build();
            }
        }
        else if (type == 5) {
            // Reads the type 2 aliases except lastNumber, which this branch leaves unset.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("tableSchema"))
                        .sequenceName(resultSet.getString("sequenceName"))
                        .sequenceMinValue(resultSet.getString("sequenceMinValue"))
                        .sequenceMaxValue(resultSet.getString("sequenceMaxValue"))
                        .incrementBy(resultSet.getString("incrementBy"))
                        .cycleFlag(resultSet.getString("cycleFlag"))
                        .orderFlag(resultSet.getString("orderFlag"))
                        .cacheSize(resultSet.getString("cacheSize"))
                        .build();
            }
        }
        else if (type == 6) {
            // Upper-case column names; the cycle flag is copied as text, so getDDl sees CYCLE only
            // when the column holds "Y".
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("SEQUENCE_OWNER"))
                        .sequenceName(resultSet.getString("SEQUENCE_NAME"))
                        .sequenceMinValue(resultSet.getString("MIN_VALUE"))
                        .sequenceMaxValue(resultSet.getString("MAX_VALUE"))
                        .incrementBy(resultSet.getString("INCREMENT_BY"))
                        .cycleFlag(resultSet.getString("CYCLE_FLAG"))
                        .orderFlag(resultSet.getString("ORDER_FLAG"))
                        .cacheSize(resultSet.getString("CACHE_SIZE"))
                        .lastNumber(resultSet.getString("LAST_NUMBER"))
                        .build();
            }
        }
        else if (type == 7) {
            // Same column names, boolean conversion and last-value fallback as type 3.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("schemaname"))
                        .sequenceName(resultSet.getString("sequencename"))
                        .sequenceMinValue(resultSet.getString("min_value"))
                        .sequenceMaxValue(resultSet.getString("max_value"))
                        .incrementBy(resultSet.getString("increment_by"))
                        .build();
                boolean cycle = resultSet.getBoolean("cycle");
                if (cycle) {
                    build.setCycleFlag("Y");
                } else {
                    build.setCycleFlag("N");
                }
                build.setCacheSize(resultSet.getString("cache_size"));
                String last_value = resultSet.getString("last_value");
                if (StringUtils.isEmpty(last_value)) {
                    last_value = build.getSequenceMinValue();
                }
                build.setLastNumber(last_value);
            }
        }
        else if (type == 8) {
            // No schema column is read here, so tableSchema stays null.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .sequenceName(resultSet.getString("sequence_name"))
                        .lastNumber(resultSet.getString("last_value"))
                        .startValue(resultSet.getString("start_value"))
                        .build();
                // Raises lastNumber to the start value when it is below it; for example last_value
                // 0 and start_value 1 give lastNumber "1". Both strings must parse as long, or
                // Long.parseLong throws NumberFormatException.
                if (Long.parseLong(build.getLastNumber()) < Long.parseLong(build.getStartValue())) {
                    build.setLastNumber(build.getStartValue());
                }
                build.setIncrementBy(resultSet.getString("increment_by"));
                build.setSequenceMaxValue(resultSet.getString("max_value"));
                build.setSequenceMinValue(resultSet.getString("min_value"));
                // The cache size comes from cache_value in this layout, not cache_size.
                build.setCacheSize(resultSet.getString("cache_value"));
                // is_cycled is read as a boolean and normalised to "Y" or "N" like the other
                // boolean layouts.
                boolean cycle = resultSet.getBoolean("is_cycled");
                if (cycle) {
                    build.setCycleFlag("Y");
                } else {
                    build.setCycleFlag("N");
                }
            }
        }
        else if (type == 9) {
            // Like type 8 but with no start value and no clamp, so last_value is used as read;
            // tableSchema stays null.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .sequenceName(resultSet.getString("sequence_name"))
                        .lastNumber(resultSet.getString("last_value"))
                        .build();
                build.setIncrementBy(resultSet.getString("increment_by"));
                build.setSequenceMaxValue(resultSet.getString("max_value"));
                build.setSequenceMinValue(resultSet.getString("min_value"));
                build.setCacheSize(resultSet.getString("cache_value"));
                boolean cycle = resultSet.getBoolean("is_cycled");
                if (cycle) {
                    build.setCycleFlag("Y");
                } else {
                    build.setCycleFlag("N");
                }
            }
        } else if (type == 10) {
            // camelCase aliases, but cycleFlag is read as a boolean here rather than copied as
            // text.
            while (resultSet.next()) {
                build = SequencePojo.builder()
                        .tableSchema(resultSet.getString("schemaName"))
                        .sequenceName(resultSet.getString("sequenceName"))
                        .sequenceMinValue(resultSet.getString("sequenceMinValue"))
                        .build();
                build.setSequenceMaxValue(resultSet.getString("sequenceMaxValue"));
                build.setStartValue(resultSet.getString("startValue"));
                // lastValue becomes lastNumber, and with it the START WITH value, with no fallback
                // when it is null.
                build.setLastNumber(resultSet.getString("lastValue"));
                build.setIncrementBy(resultSet.getString("incrementBy"));
                boolean cycle = resultSet.getBoolean("cycleFlag");
                if (cycle) {
                    build.setCycleFlag("Y");
                } else {
                    build.setCycleFlag("N");
                }
                build.setCacheSize(resultSet.getString("cacheSize"));
            }
        }

        // The object holds only the last row read, or null.
        return build;
    }
}
