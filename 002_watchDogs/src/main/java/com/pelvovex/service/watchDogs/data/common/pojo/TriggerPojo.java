/*
 * Holds one database trigger's metadata and source text, and builds it from a JDBC ResultSet whose
 * column layout is chosen by an integer type code. getTriggerPojo always creates one new instance,
 * walks every row of the given result set and writes each row into that same instance, so later
 * rows overwrite earlier ones. Codes 1 and 8 copy catalogue columns straight into the fields. Code
 * 2 stitches the trigger source together from one row per text line. Codes 3 to 7 and 9 cut the
 * source text down to what follows the trigger name. The result set is read to its end but not
 * closed here.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import com.pelvovex.service.watchDogs.common.util.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lombok generates the accessors, equals, hashCode, toString, a builder and both constructors; the
 * all-args constructor takes the fields in declaration order, so reordering fields changes its
 * parameter order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TriggerPojo {
    private String triggerSchema;
    private String triggerName;
    private String actionTiming;
    private String eventType;
    private String tableSchema;
    private String tableName;
    private String triggerType;
    /**
     * whenAction, comment, referencingNames and variableDeclarations are never filled by
     * getTriggerPojo; they get values only through setters, the builder or the constructor.
     */
    private String whenAction;
    private String comment;
    private String referencingNames;
    private String variableDeclarations;
    /**
     * triggerBody is filled only by codes 1 and 8, triggerSql only by code 2 and the
     * name-stripping codes.
     */
    private String triggerBody;
    private String triggerSql;

    /**
     * The type code picks both the column labels and the parsing. Any code outside 1 to 9 returns
     * an empty instance without moving the cursor, and an empty result set gives an instance whose
     * fields are all null. A SQLException from the driver, including one for a missing column
     * label, propagates to the caller.
     */
    public static TriggerPojo getTriggerPojo(ResultSet resultSet , int type) throws SQLException {
        TriggerPojo triggerPojo = new TriggerPojo();
        if (type == 1) {
            // Each row overwrites every field, so with several rows only the last row's values
            // survive.
            while (resultSet.next()) {
                triggerPojo.setTriggerName(resultSet.getString("triggerName"));
                triggerPojo.setTriggerSchema(resultSet.getString("triggerSchema"));
                triggerPojo.setActionTiming(resultSet.getString("actionTiming"));
                triggerPojo.setEventType(resultSet.getString("eventType"));
                triggerPojo.setTableSchema(resultSet.getString("tableSchema"));
                triggerPojo.setTableName(resultSet.getString("tableName"));
                triggerPojo.setTriggerType(resultSet.getString("triggerType"));
                triggerPojo.setTriggerBody(resultSet.getString("triggerBody"));
            }
        } else if (type == 2){
            // source text comes line by line; a line containing the trigger name restarts the text after the name
            String triggerSql = null ;
            while (resultSet.next()){
                String textContent = resultSet.getString("TEXT");
                String name = resultSet.getString("NAME");
                // Case-insensitive test: a row whose text does not contain the trigger name is
                // appended, after a space, to the text gathered so far, or starts the text when
                // nothing has been gathered yet.
                if (!resultSet.getString("TEXT").toLowerCase().contains(resultSet.getString("NAME").toLowerCase())){
                    triggerSql = triggerSql == null ? resultSet.getString("TEXT") : triggerSql + " " + resultSet.getString("TEXT");
                }else {
                    if (StringUtils.isNotEmpty(textContent) && StringUtils.isNotEmpty(name)) {
                        // A row that holds the name discards everything gathered before and
                        // restarts from the text after the name; with NAME "trg1" and TEXT "CREATE
                        // TRIGGER TRG1 BEFORE INSERT" the name is found at index 15, the cut
                        // starts at 19, and trimming leaves "BEFORE INSERT".
                        int namePosition = textContent.toLowerCase().indexOf(name.toLowerCase());
                        if (namePosition != -1){
                            String result = textContent.substring(namePosition + name.length()).trim();
                            textContent = result;
                            triggerSql = result;
                        }else {
                            triggerSql = textContent.trim();
                        }
                    }
                    // This trailing space plus the leading space the next appended row adds leaves
                    // two spaces between pieces, e.g. "BEFORE INSERT  ON t FOR EACH ROW".
                    triggerSql = triggerSql + " " ;
                }
                // Name and owner are rewritten from every row, so they reflect the last row read.
                triggerPojo.setTriggerName(resultSet.getString("NAME"));
                triggerPojo.setTriggerSchema(resultSet.getString("OWNER"));
            }
            // Stored once after the loop, so only the fully assembled text reaches the field.
            triggerPojo.setTriggerSql(triggerSql);
        }else if (type == 3){
            while (resultSet.next()){
                // The name is stored before the null and match checks, so a skipped row still
                // changes triggerName while triggerSql keeps the value from the last accepted row.
                String triggerName = resultSet.getString("triggerName");
                triggerPojo.setTriggerName(triggerName);
                String triggerSql = resultSet.getString("triggerSql");
                if (triggerSql == null){
                    continue;
                }
                if (triggerName == null){
                    continue;
                }
                // Only the first case-insensitive occurrence of the name counts; rows where it
                // does not occur leave triggerSql untouched.
                int triggerNamePos = triggerSql.toLowerCase().indexOf(triggerName.toLowerCase());
                if (triggerNamePos == -1){
                    continue;
                }
                // With name "trg1" and SQL `CREATE TRIGGER "trg1" AFTER UPDATE`, the name sits at
                // 16, the cut from 20 gives `" AFTER UPDATE`, and dropping the closing quote
                // leaves " AFTER UPDATE" with its leading space, since no second trim follows.
                String triggerSqlContent = triggerSql.substring(triggerNamePos + triggerName.length()).trim();
                // The length check keeps a lone quote as the whole result rather than turning it
                // into an empty string.
                if (triggerSqlContent.startsWith("\"") && triggerSqlContent.length() > 1){
                    triggerSqlContent = triggerSqlContent.substring(1);
                }
                triggerPojo.setTriggerSql(triggerSqlContent);
            }
        }else if (type == 4){
            // Same column labels and name-stripping as code 3.
            while (resultSet.next()){
                String triggerName = resultSet.getString("triggerName");
                triggerPojo.setTriggerName(triggerName);
                String triggerSql = resultSet.getString("triggerSql");
                if (triggerSql == null){
                    continue;
                }
                if (triggerName == null){
                    continue;
                }
                int triggerNamePos = triggerSql.toLowerCase().indexOf(triggerName.toLowerCase());
                if (triggerNamePos == -1){
                    continue;
                }
                String triggerSqlContent = triggerSql.substring(triggerNamePos + triggerName.length()).trim();
                if (triggerSqlContent.startsWith("\"") && triggerSqlContent.length() > 1){
                    triggerSqlContent = triggerSqlContent.substring(1);
                }
                triggerPojo.setTriggerSql(triggerSqlContent);
            }
        }else if (type == 5){
            // Same column labels and name-stripping as code 3.
            while (resultSet.next()){
                String triggerName = resultSet.getString("triggerName");
                triggerPojo.setTriggerName(triggerName);
                String triggerSql = resultSet.getString("triggerSql");
                if (triggerSql == null){
                    continue;
                }
                if (triggerName == null){
                    continue;
                }
                int triggerNamePos = triggerSql.toLowerCase().indexOf(triggerName.toLowerCase());
                if (triggerNamePos == -1){
                    continue;
                }
                String triggerSqlContent = triggerSql.substring(triggerNamePos + triggerName.length()).trim();
                if (triggerSqlContent.startsWith("\"") && triggerSqlContent.length() > 1){
                    triggerSqlContent = triggerSqlContent.substring(1);
                }
                triggerPojo.setTriggerSql(triggerSqlContent);
            }
        }else if (type == 6){
            // Same column labels and name-stripping as code 3.
            while (resultSet.next()){
                String triggerName = resultSet.getString("triggerName");
                triggerPojo.setTriggerName(triggerName);
                String triggerSql = resultSet.getString("triggerSql");
                if (triggerSql == null){
                    continue;
                }
                if (triggerName == null){
                    continue;
                }
                int triggerNamePos = triggerSql.toLowerCase().indexOf(triggerName.toLowerCase());
                if (triggerNamePos == -1){
                    continue;
                }
                String triggerSqlContent = triggerSql.substring(triggerNamePos + triggerName.length()).trim();
                if (triggerSqlContent.startsWith("\"") && triggerSqlContent.length() > 1){
                    triggerSqlContent = triggerSqlContent.substring(1);
                }
                triggerPojo.setTriggerSql(triggerSqlContent);
            }
        }else if (type == 7){
            // Same column labels and name-stripping as code 3.
            while (resultSet.next()){
                String triggerName = resultSet.getString("triggerName");
                triggerPojo.setTriggerName(triggerName);
                String triggerSql = resultSet.getString("triggerSql");
                if (triggerSql == null){
                    continue;
                }
                if (triggerName == null){
                    continue;
                }
                int triggerNamePos = triggerSql.toLowerCase().indexOf(triggerName.toLowerCase());
                if (triggerNamePos == -1){
                    continue;
                }
                String triggerSqlContent = triggerSql.substring(triggerNamePos + triggerName.length()).trim();
                if (triggerSqlContent.startsWith("\"") && triggerSqlContent.length() > 1){
                    triggerSqlContent = triggerSqlContent.substring(1);
                }
                triggerPojo.setTriggerSql(triggerSqlContent);
            }
        }else if (type == 8){
            while (resultSet.next()){
                // Snake_case labels here; schema_name fills both triggerSchema and tableSchema, so
                // the two always match for this code.
                triggerPojo.setTriggerName(resultSet.getString("trigger_name"));
                triggerPojo.setTriggerSchema(resultSet.getString("schema_name"));
                triggerPojo.setActionTiming(resultSet.getString("trigger_timing"));
                triggerPojo.setEventType(resultSet.getString("trigger_operation"));
                triggerPojo.setTableSchema(resultSet.getString("schema_name"));
                triggerPojo.setTableName(resultSet.getString("table_name"));
                triggerPojo.setTriggerType(resultSet.getString("trigger_type"));
                triggerPojo.setTriggerBody(resultSet.getString("trigger_body"));
            }
        }else if (type == 9){
            // Same column labels and name-stripping as code 3.
            while (resultSet.next()){
                String triggerName = resultSet.getString("triggerName");
                triggerPojo.setTriggerName(triggerName);
                String triggerSql = resultSet.getString("triggerSql");
                if (triggerSql == null){
                    continue;
                }
                if (triggerName == null){
                    continue;
                }
                int triggerNamePos = triggerSql.toLowerCase().indexOf(triggerName.toLowerCase());
                if (triggerNamePos == -1){
                    continue;
                }
                String triggerSqlContent = triggerSql.substring(triggerNamePos + triggerName.length()).trim();
                if (triggerSqlContent.startsWith("\"") && triggerSqlContent.length() > 1){
                    triggerSqlContent = triggerSqlContent.substring(1);
                }
                triggerPojo.setTriggerSql(triggerSqlContent);
            }
        }
        // Never null: the instance created at the start is returned for every code.
        return triggerPojo;
    }

}
