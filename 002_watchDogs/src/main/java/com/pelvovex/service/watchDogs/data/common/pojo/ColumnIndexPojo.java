/*
 * Maps JDBC result sets describing index metadata into ColumnIndexPojo objects for four query
 * shapes, chosen by the type argument. The static getCulumnIndexPojo walks the cursor to its end
 * and reads columns by label. It fills only the fields that shape supplies and leaves the rest
 * null. Shape 2 packs all column names of an index into one comma-joined value, which is expanded
 * here into one object per column, each carrying the index and partition details. The result set
 * is read but not closed, so its owner must close it.
 */
package com.pelvovex.service.watchDogs.data.common.pojo;

import com.pelvovex.service.watchDogs.common.type.Constant;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * Lombok supplies accessors, equals/hashCode, both constructors and a builder; the mapping method
 * uses the no-argument constructor and then calls setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ColumnIndexPojo extends BaseModel<Long> {

    private String tableSchema; //表模式名

    private String tableName;//表名

    private String indexName;//索引名

    /**
     * Only shape 2 strips quotes here; the other shapes copy columnName unchanged, so the two
     * fields are equal for them.
     */
    private String baseColumnName;//基础列名(不含引号)

    private String columnName;//列名

    private Boolean isUnique;//是否唯一

    private String indexType;//索引类别

    private Integer columnPosition; //列位置

    private Boolean isPrimary;//是否是主键

    private String expression;//表达式

    private String columnExpression;//元数据columnExpression

    private Boolean isLocal;//是否为局部分区索引

    private Integer partiType;//局部分区索引分区类型

    private Integer partiNum; //局部分区索引分区数量

    private String partiKey; //局部分区索引分区键

    private Integer subPartiType; //局部分区索引子分区类型

    private Integer subPartiNum; //局部分区索引子分区数量

    private String subPartiKey; //局部分区索引子分区键

    /**
     * None of the branches of getCulumnIndexPojo set this field.
     */
    private String sql;


    /**
     * Returns an empty list without advancing the cursor when type is null or matches none of the
     * four constants, because equals on each constant is false in those cases.
     */
    public static List<ColumnIndexPojo> getCulumnIndexPojo(ResultSet resultSet, Integer type) throws SQLException {
        List<ColumnIndexPojo> columnIndexPojos = new ArrayList<>();
        if (Constant.Number.INT_1.equals(type)) {
            while (resultSet.next()) {
                ColumnIndexPojo columnIndexPojo = new ColumnIndexPojo();
                columnIndexPojo.setTableSchema(resultSet.getString("tableSchema"));
                columnIndexPojo.setTableName(resultSet.getString("tableName"));
                columnIndexPojo.setIndexName(resultSet.getString("indexName"));
                columnIndexPojo.setColumnName(resultSet.getString("columnName"));
                columnIndexPojo.setBaseColumnName(resultSet.getString("columnName"));
                // JDBC getBoolean yields false for SQL NULL, so a missing flag reads as false
                // rather than null.
                columnIndexPojo.setIsUnique(resultSet.getBoolean("isUnique"));
                columnIndexPojo.setIndexType(resultSet.getString("indexType"));
                columnIndexPojo.setIsPrimary(resultSet.getBoolean("isPrimary"));
                columnIndexPojos.add(columnIndexPojo);
            }
        } else if (Constant.Number.INT_2.equals(type)) {
            while (resultSet.next()) {
                String tableSchema = resultSet.getString("tableSchema");
                String tableName = resultSet.getString("tableName");
                String indexName = resultSet.getString("indexName");
                String columnNames = resultSet.getString("columnName");
                String indexType = resultSet.getString("indexType");
                Boolean isUnique = resultSet.getBoolean("isUnique");
                Boolean isPrimary = resultSet.getBoolean("isPrimary");
                Boolean isLocal = resultSet.getBoolean("isLocal");//分区索引相关
                // getInt returns 0 when the partition value is SQL NULL, so unpartitioned indexes
                // carry zeros instead of nulls.
                Integer parti_type = resultSet.getInt("PARTI_TYPE");
                Integer parti_num = resultSet.getInt("PARTI_NUM");
                String parti_key = resultSet.getString("PARTI_KEY");
                Integer subparti_type = resultSet.getInt("SUBPARTI_TYPE");
                Integer subparti_num = resultSet.getInt("SUBPARTI_NUM");
                String subparti_key = resultSet.getString("SUBPARTI_KEY");
                // A blank column list produces no objects for that row, so that index is absent
                // from the result.
                if (StringUtils.isNotBlank(columnNames)) {
                    // Splitting keeps any spaces around names; for example "\"A\",\"B\"" becomes
                    // two objects with columnName "\"A\"" and "\"B\"" and baseColumnName A and B.
                    String[] columns = columnNames.split(",");
                    for (String column : columns) {
                        ColumnIndexPojo columnIndexPojo = new ColumnIndexPojo();
                        columnIndexPojo.setTableSchema(tableSchema);
                        columnIndexPojo.setTableName(tableName);
                        columnIndexPojo.setIndexName(indexName);
                        // replaceAll treats its pattern as a regex, but a double quote has no
                        // special meaning there, so every quote character is removed, including
                        // inner ones.
                        columnIndexPojo.setBaseColumnName(column.replaceAll("\"", ""));
                        columnIndexPojo.setColumnName(column);
                        columnIndexPojo.setIndexType(indexType);
                        columnIndexPojo.setIsPrimary(isPrimary);
                        columnIndexPojo.setIsUnique(isUnique);
                        columnIndexPojo.setIsLocal(isLocal);
                        columnIndexPojo.setPartiType(parti_type);
                        columnIndexPojo.setPartiNum(parti_num);
                        columnIndexPojo.setPartiKey(parti_key);
                        columnIndexPojo.setSubPartiType(subparti_type);
                        columnIndexPojo.setSubPartiNum(subparti_num);
                        columnIndexPojo.setSubPartiKey(subparti_key);
                        columnIndexPojos.add(columnIndexPojo);
                    }
                }
            }
        } else if (Constant.Number.INT_3.equals(type)) {
            while (resultSet.next()) {
                ColumnIndexPojo columnIndexPojo = new ColumnIndexPojo();
                columnIndexPojo.setTableSchema(resultSet.getString("tableSchema"));
                columnIndexPojo.setTableName(resultSet.getString("tableName"));
                columnIndexPojo.setIndexName(resultSet.getString("indexName"));
                columnIndexPojo.setColumnName(resultSet.getString("columnName"));
                columnIndexPojo.setBaseColumnName(resultSet.getString("columnName"));
                columnIndexPojo.setIsUnique(resultSet.getBoolean("isUnique"));
                columnIndexPojo.setIndexType(resultSet.getString("indexType"));
                columnIndexPojo.setIsPrimary(resultSet.getBoolean("isPrimary"));
                // Shape 3 reads the same fields as shape 1 and adds the index expression.
                columnIndexPojo.setExpression(resultSet.getString("expression"));
                columnIndexPojos.add(columnIndexPojo);
            }
        } else if (Constant.Number.INT_4.equals(type)) {
            while (resultSet.next()) {
                ColumnIndexPojo columnIndexPojo = new ColumnIndexPojo();
                columnIndexPojo.setTableSchema(resultSet.getString("tableSchema"));
                columnIndexPojo.setTableName(resultSet.getString("tableName"));
                columnIndexPojo.setIndexName(resultSet.getString("indexName"));
                columnIndexPojo.setColumnName(resultSet.getString("columnName"));
                columnIndexPojo.setBaseColumnName(resultSet.getString("columnName"));
                columnIndexPojo.setIsUnique(resultSet.getBoolean("isUnique"));
                columnIndexPojo.setIndexType(resultSet.getString("indexType"));
                // Here isPrimary arrives as text; Boolean.valueOf gives true only for "true" in
                // any letter case, and false for null or any other text such as "1" or "T".
                String isPrimary = resultSet.getString("isPrimary");
                columnIndexPojo.setIsPrimary(Boolean.valueOf(isPrimary));
                columnIndexPojo.setColumnExpression(resultSet.getString("columnExpression"));
                columnIndexPojos.add(columnIndexPojo);
            }
        }
        // Order follows the cursor, and within a shape 2 row it follows the column order of the
        // joined string.
        return columnIndexPojos;
    }


}
