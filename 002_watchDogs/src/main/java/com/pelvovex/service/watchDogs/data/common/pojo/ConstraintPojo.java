/*
 * Holds one constraint entry: its schema, table, constraint name and type, its own and referenced
 * columns, check expression, update and delete rules, and either an auto-increment flag or a
 * value. The static getConstraintPojo reads a JDBC ResultSet into a list of these. An integer type
 * code picks which column labels are read and how. Each base* field is loaded with the same value
 * as its plain twin, so the two differ only if a caller later changes one of them. Type 9 differs
 * from the others: it splits one DEFINE text per row into several entries, one per column.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.Constant;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.extend.generic.model.BaseModel;

@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConstraintPojo extends BaseModel<Long> {
    private String schemaName;      //schema源名称

    private String tableName;       //表名

    /**
     * Every branch that sets columnName sets this from the same result column in the same row, so
     * right after loading the two are equal.
     */
    private String baseColumnName;     //字段名

    private String columnName;     //字段名

    /**
     * Filled only by types 7 and 8, from an SQL array of Short converted to Integer; stays null
     * for other types or when the column is SQL NULL.
     */
    private List<Integer> columnKey;

    private String dataType;        //字段类型

    private String constraintName;      //约束名称

    /**
     * Check expression text; types 3, 7 and 8 reshape it before storing and type 9 collapses
     * doubled parentheses, while type 11 sets only this field and leaves baseCheckWhere null.
     */
    private String checkWhere;

    private String baseCheckWhere;

    private String constraintType;      //约束类型

    private String referencedTableSchema;      //参考schema

    private String referencedTableName;     //参考表

    private String baseReferencedColumnName;

    private String referencedColumnName;        //参考字段

    /**
     * Same source and rules as columnKey, read from the referencedColumnKey column, and only for
     * types 7 and 8.
     */
    private List<Integer> referencedColumnKey;

    /**
     * Starts false through the no-arg constructor and stays false unless the branch for the type
     * code overwrites it. JDBC getBoolean returns false for SQL NULL, so a missing value also ends
     * up false.
     */
    private Boolean extra = false;

    /**
     * Set only by type 10, through getLong, which yields 0 rather than null when the column is SQL
     * NULL.
     */
    private Long autoIncrement;

    private Long stepValue;

    private String updateRule;

    private String deleteRule;





    /**
     * Reads rows until next() returns false and maps each row by the branch matching type; the
     * result set is neither closed nor rewound. A type code with no branch, including null,
     * returns an empty list without reading any row. A column label missing from the result set
     * makes the getter throw SQLException.
     */
    public static List<ConstraintPojo> getConstraintPojo(ResultSet resultSet, Integer type) throws SQLException {
        List<ConstraintPojo> pojoList = new ArrayList<>();
        // Type 1 reads a full row: extra from "extra" and dataType from "dataType", but no check
        // expression.
        if (Constant.Number.INT_1.equals(type)) {
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setExtra(resultSet.getBoolean("extra"));
                pojo.setDataType(resultSet.getString("dataType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojoList.add(pojo);
            }
        } else if (Constant.Number.INT_2.equals(type)) {
            // Type 2 reads the same columns as type 1 plus checkWhere, with two different mappings
            // noted below.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                // getObject accepts whatever Java type the driver returns for the expression; it
                // is turned into text with toString only when non-empty.
                Object where = resultSet.getObject("checkWhere");
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                // Here extra comes from the "autoIncrement" column, and dataType on the next line
                // copies the "constraintType" column instead of a data type column.
                pojo.setExtra(resultSet.getBoolean("autoIncrement"));
                pojo.setDataType(resultSet.getString("constraintType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                // ObjectUtil.isEmpty treats both null and an empty string as empty, so an empty
                // expression is stored as null, never as "".
                pojo.setBaseCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojo.setCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojoList.add(pojo);
            }
        } else if (Constant.Number.INT_3.equals(type)) {
            // Type 3 sets neither extra nor dataType; extra therefore stays false.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                Object where = resultSet.getObject("checkWhere");
                if (ObjectUtil.isNotEmpty(where)) {
                    // Removes every parenthesis, nested ones too, splits once at the first space,
                    // then wraps the remainder: "CHECK ((age > 0))" becomes "CHECK age > 0", then
                    // ["CHECK", "age > 0"], then "CHECK (age > 0)". The text must contain a space,
                    // or s has only one element and reading s[1] throws
                    // ArrayIndexOutOfBoundsException.
                    String[] s = where.toString().replaceAll("\\(", "").replaceAll("\\)", "").split(" ", 2);
                    where = s[0] + " (" + s[1] + ")";
                }
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setBaseCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojo.setCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojoList.add(pojo);
            }
        } else if (Constant.Number.INT_4.equals(type)) {
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                // Type 4 fills only name, column and type; schema, table and all referenced fields
                // stay null.
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojoList.add(pojo);
            }
        } else if (Constant.Number.INT_5.equals(type)) {
            // Type 5 matches type 2 except that dataType comes from "dataType" and checkWhere is
            // read with getString, so an empty string is kept as it is instead of becoming null.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setExtra(resultSet.getBoolean("autoIncrement"));
                pojo.setDataType(resultSet.getString("dataType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setBaseCheckWhere(resultSet.getString("checkWhere"));
                pojo.setCheckWhere(resultSet.getString("checkWhere"));
                pojoList.add(pojo);
            }
        } else if (Constant.Number.INT_6.equals(type)) {
            // Type 6 matches type 5 but never sets extra, so every entry keeps false.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setDataType(resultSet.getString("dataType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setBaseCheckWhere(resultSet.getString("checkWhere"));
                pojo.setCheckWhere(resultSet.getString("checkWhere"));
                pojoList.add(pojo);
            }
        }

        // 约束字段以数组形式返回
        else if (Constant.Number.INT_7.equals(type)) {
            // Columns arrive as arrays of key positions rather than names, so columnName and
            // baseColumnName stay null for this type.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                Object where = resultSet.getObject("checkWhere");
                if (ObjectUtil.isNotEmpty(where)) {
                    String[] s = where.toString().replaceAll("\\(", "").replaceAll("\\)", "").split(" ", 2);
                    where = s[0] + " (" + s[1] + ")";
                }
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                // The null guard covers a SQL NULL array; a non-null array is unpacked on the next
                // line.
                Array key = resultSet.getArray("columnKey");
                if (ObjectUtil.isNotEmpty(key)) {
                    // The cast requires the driver to return the array elements as Short objects;
                    // any other element type throws ClassCastException.
                    Short[] array = (Short[]) key.getArray();
                    // Widens each Short to an Integer in order, so an array {1, 3} becomes the
                    // list [1, 3].
                    pojo.setColumnKey(Arrays.stream(array).mapToInt(Short::intValue).boxed().collect(Collectors.toList()));
                }
                Array rekey = resultSet.getArray("referencedColumnKey");
                if (ObjectUtil.isNotEmpty(rekey)) {
                    Short[] array = (Short[]) rekey.getArray();
                    pojo.setReferencedColumnKey(Arrays.stream(array).mapToInt(Short::intValue).boxed().collect(Collectors.toList()));
                }
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setBaseCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojo.setCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojoList.add(pojo);
            }
        }
        else if (Constant.Number.INT_8.equals(type)) {
            // Type 8 reads the same columns in the same way as type 7, including the check
            // expression reshaping and both key arrays.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                Object where = resultSet.getObject("checkWhere");
                if (ObjectUtil.isNotEmpty(where)) {
                    String[] s = where.toString().replaceAll("\\(", "").replaceAll("\\)", "").split(" ", 2);
                    where = s[0] + " (" + s[1] + ")";
                }
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                Array key = resultSet.getArray("columnKey");
                if (ObjectUtil.isNotEmpty(key)) {
                    Short[] array = (Short[]) key.getArray();
                    pojo.setColumnKey(Arrays.stream(array).mapToInt(Short::intValue).boxed().collect(Collectors.toList()));
                }
                Array rekey = resultSet.getArray("referencedColumnKey");
                if (ObjectUtil.isNotEmpty(rekey)) {
                    Short[] array = (Short[]) rekey.getArray();
                    pojo.setReferencedColumnKey(Arrays.stream(array).mapToInt(Short::intValue).boxed().collect(Collectors.toList()));
                }
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setBaseCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojo.setCheckWhere(ObjectUtil.isEmpty(where) ? null : where.toString());
                pojoList.add(pojo);
            }
        }
        // 约束定义在 DEFINE 列中，按约束类型拆分
        else if (Constant.Number.INT_9.equals(type)) {
            // Type 9 yields zero or more entries per row; a row whose constraint type matches none
            // of the four kinds adds nothing.
            while (resultSet.next()) {
                // constraintType is the receiver of every equals call below, so a SQL NULL type
                // throws NullPointerException.
                String constraintType = resultSet.getString("constraintType");
                String define = resultSet.getString("DEFINE");
                String schema = resultSet.getString("schemaName");
                String table = resultSet.getString("tableName");
                // 主键/唯一约束
                if (constraintType.equals(BaseEnum.JobTmpType.PRIMARY.getNickName()) ||
                        constraintType.equals(BaseEnum.JobTmpType.UNIQUE.getNickName())) {
                    // Each comma-separated piece becomes its own entry with all double quotes
                    // removed: "\"ID\",\"NAME\"" gives two entries, ID and NAME. Spaces next to
                    // the commas are kept, and define must not be null for these two types.
                    String[] split = define.split(",");
                    for (String s : split) {
                        ConstraintPojo newConstraintPojo = new ConstraintPojo();
                        newConstraintPojo.setSchemaName(schema);
                        newConstraintPojo.setTableName(table);
                        newConstraintPojo.setColumnName(s.replaceAll("\"",""));
                        newConstraintPojo.setBaseColumnName(s.replaceAll("\"",""));
                        newConstraintPojo.setConstraintName(resultSet.getString("constraintName"));
                        newConstraintPojo.setConstraintType(constraintType);
                        // A null or empty value is mapped straight to false, so getBoolean is
                        // called only when there is something to convert.
                        if(ObjectUtil.isEmpty(resultSet.getObject("extra"))){
                            newConstraintPojo.setExtra(false);
                        } else {
                            newConstraintPojo.setExtra(resultSet.getBoolean("extra"));
                        }
                        pojoList.add(newConstraintPojo);
                    }
                    // 外键约束
                } else if (constraintType.equals(BaseEnum.JobTmpType.FOREIGN_KEY.getNickName())) {
                    if(StringUtils.isNotBlank(define)) {
                        // 按 ")(" 拆分
                        String[] parts = define.split("\\)\\(");
                        if (parts.length > 1) {
                            // 分别找到2组 当前表字段，和引用表字段
                            String[] currentColumns = parts[0].replace("(", "").replace("\"", "").split(",");
                            List<String> foreignKeysColumns = new ArrayList<>(Arrays.asList(currentColumns));
                            String[] referencedColumns = parts[1].replace(")", "").replace("\"", "").split(",");
                            List<String> referencedColumnNames = new ArrayList<>(Arrays.asList(referencedColumns));

                            // 分开写 应为外键也是联合（即多个约束字段对应多个引用字段）
                            if (CollectionUtil.isNotEmpty(foreignKeysColumns) && CollectionUtil.isNotEmpty(referencedColumnNames)
                                    && foreignKeysColumns.size() == referencedColumnNames.size()) {
                                // Runs only when both lists are non-empty and of equal length; it
                                // pairs them by index, A with X and B with Y, one entry per pair.
                                // A length mismatch drops the whole constraint.
                                for (int i = 0; i < foreignKeysColumns.size(); i++) {
                                    ConstraintPojo newConstraintPojo = new ConstraintPojo();
                                    newConstraintPojo.setSchemaName(schema);
                                    newConstraintPojo.setTableName(table);
                                    newConstraintPojo.setColumnName(foreignKeysColumns.get(i));
                                    newConstraintPojo.setBaseColumnName(foreignKeysColumns.get(i));
                                    newConstraintPojo.setConstraintName(resultSet.getString("constraintName"));
                                    newConstraintPojo.setConstraintType(constraintType);
                                    newConstraintPojo.setReferencedColumnName(referencedColumnNames.get(i));
                                    newConstraintPojo.setBaseReferencedColumnName(referencedColumnNames.get(i));
                                    newConstraintPojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                                    newConstraintPojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                                    newConstraintPojo.setUpdateRule(resultSet.getString("updateRule"));
                                    newConstraintPojo.setDeleteRule(resultSet.getString("deleteRule"));
                                    pojoList.add(newConstraintPojo);
                                }
                            }
                        }
                    }
                    // check 约束
                } else if (constraintType.equals(BaseEnum.JobTmpType.CHECK.getNickName())) {
                    if(StringUtils.isNotBlank(define)) {
                        // Each "((" becomes "(" and each "))" becomes ")", scanned left to right
                        // without overlap: "((a > 0))" becomes "(a > 0)", while "(((a)))" only
                        // shrinks to "((a))".
                        String checkWhere = define.replaceAll("\\)\\)", ")").replaceAll("\\(\\(", "(");
                        ConstraintPojo newConstraintPojo = new ConstraintPojo();
                        newConstraintPojo.setSchemaName(schema);
                        newConstraintPojo.setTableName(table);
                        newConstraintPojo.setConstraintName(resultSet.getString("constraintName"));
                        newConstraintPojo.setConstraintType(constraintType);
                        newConstraintPojo.setBaseCheckWhere(checkWhere);
                        newConstraintPojo.setCheckWhere(checkWhere);
                        pojoList.add(newConstraintPojo);
                    }
                }
            }
        }
        else if (Constant.Number.INT_10.equals(type)) {
            // Type 10 stores the auto-increment value in autoIncrement through getLong and never
            // sets extra, which stays false.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setDataType(resultSet.getString("dataType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setBaseCheckWhere(resultSet.getString("checkWhere"));
                pojo.setCheckWhere(resultSet.getString("checkWhere"));
                pojo.setAutoIncrement(resultSet.getLong("autoIncrement"));
                pojoList.add(pojo);
            }
        }
        else if (Constant.Number.INT_11.equals(type)) {
            // Type 11 reads extra from "extra" and sets checkWhere only, so baseCheckWhere stays
            // null for these entries.
            while (resultSet.next()) {
                ConstraintPojo pojo = new ConstraintPojo();
                pojo.setSchemaName(resultSet.getString("schemaName"));
                pojo.setTableName(resultSet.getString("tableName"));
                pojo.setConstraintName(resultSet.getString("constraintName"));
                pojo.setBaseColumnName(resultSet.getString("columnName"));
                pojo.setColumnName(resultSet.getString("columnName"));
                pojo.setConstraintType(resultSet.getString("constraintType"));
                pojo.setBaseReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedColumnName(resultSet.getString("referencedColumnName"));
                pojo.setReferencedTableName(resultSet.getString("referencedTableName"));
                pojo.setReferencedTableSchema(resultSet.getString("referencedTableSchema"));
                pojo.setExtra(resultSet.getBoolean("extra"));
                pojo.setDataType(resultSet.getString("dataType"));
                pojo.setUpdateRule(resultSet.getString("updateRule"));
                pojo.setDeleteRule(resultSet.getString("deleteRule"));
                pojo.setCheckWhere(resultSet.getString("checkWhere"));
                pojoList.add(pojo);
            }
        }
        // The list is never null; it is empty when no row matched or the type code had no branch,
        // and the result set is left positioned after its last row.
        return pojoList;

    }

}
