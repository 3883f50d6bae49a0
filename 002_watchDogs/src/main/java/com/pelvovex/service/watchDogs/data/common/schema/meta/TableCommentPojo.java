/*
 * Holds metadata for one table (schema, name, id, type, comment, row count and capacity) as a
 * Lombok-generated bean, and turns JDBC query results into lists of it. Each static reader
 * advances the given ResultSet with next() until it is exhausted and builds one object per row.
 * The readers expect different column sets, so the caller must pick the one that matches its
 * query. Fields a reader does not read stay null. Closing the ResultSet is left to the caller.
 */
package com.pelvovex.service.watchDogs.data.common.schema.meta;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 表注释表
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TableCommentPojo extends BaseModel<Long> implements Serializable {

    private String tableSchema;
    private String tableName;
    /**
     * Set only by the readers that read TABLE_ID or are given it; the other readers leave it null.
     */
    private Integer tableId;
    private String tableType;

    private String  tableComment;
    // 表的行数
    private Long  tableRows;

    // 表的容量
    private Long  tableCapacity;

    /**
     * Schema, comment, name and type are required, so a missing column throws out of the method.
     * TABLE_ROWS and TABLE_CAPACITY are optional: findColumn throws SQLException when a column is
     * absent, and the catch then stores null, so one reader serves queries with or without those
     * columns.
     */
    public static List<TableCommentPojo> getTableCommentPojo(ResultSet resultSet) throws SQLException {
        List<TableCommentPojo>  tableCommentPojos =  new ArrayList<>();
        while (resultSet.next()){
            TableCommentPojo  tableCommentPojo = new TableCommentPojo();
            tableCommentPojo.setTableSchema(resultSet.getString("TABLE_SCHEMA"));
            tableCommentPojo.setTableComment(resultSet.getString("TABLE_COMMENT"));
            tableCommentPojo.setTableName(resultSet.getString("TABLE_NAME"));
            tableCommentPojo.setTableType(resultSet.getString("TABLE_TYPE"));
            try {
                resultSet.findColumn("TABLE_ROWS");
                Object tableRowsObj =  resultSet.getObject("TABLE_ROWS");
                // getObject keeps SQL NULL as null, where getLong would give 0. Any Number type is
                // narrowed, e.g. a BigDecimal 1200 becomes 1200L.
                Long tableRows = tableRowsObj != null?((Number) tableRowsObj).longValue():null;
                tableCommentPojo.setTableRows(tableRows);
            }catch (SQLException e){
                tableCommentPojo.setTableRows(null);
            }

            try {
                resultSet.findColumn("TABLE_CAPACITY");
                Object tableCapacityObj =  resultSet.getObject("TABLE_CAPACITY");
                Long tableCapacity = tableCapacityObj != null?((Number) tableCapacityObj).longValue():null;
                tableCommentPojo.setTableCapacity(tableCapacity);
            }catch (SQLException e){
                tableCommentPojo.setTableCapacity(null);
            }
            tableCommentPojos.add(tableCommentPojo);


        }
        return  tableCommentPojos;
    }

    /**
     * Reads the same columns as getTableCommentPojo plus a required TABLE_ID. getInt turns SQL
     * NULL into 0, not null.
     */
    public static List<TableCommentPojo> getTableXGCommentPojo(ResultSet resultSet) throws SQLException {
        List<TableCommentPojo>  tableCommentPojos =  new ArrayList<>();
        while (resultSet.next()){
            TableCommentPojo  tableCommentPojo = new TableCommentPojo();
            tableCommentPojo.setTableSchema(resultSet.getString("TABLE_SCHEMA"));
            tableCommentPojo.setTableComment(resultSet.getString("TABLE_COMMENT"));
            tableCommentPojo.setTableName(resultSet.getString("TABLE_NAME"));
            tableCommentPojo.setTableType(resultSet.getString("TABLE_TYPE"));
            tableCommentPojo.setTableId(resultSet.getInt("TABLE_ID"));
            try {
                resultSet.findColumn("TABLE_ROWS");
                Object tableRowsObj =  resultSet.getObject("TABLE_ROWS");
                Long tableRows = tableRowsObj != null?((Number) tableRowsObj).longValue():null;
                tableCommentPojo.setTableRows(tableRows);
            }catch (SQLException e){
                tableCommentPojo.setTableRows(null);
            }

            try {
                resultSet.findColumn("TABLE_CAPACITY");
                Object tableCapacityObj =  resultSet.getObject("TABLE_CAPACITY");
                Long tableCapacity = tableCapacityObj != null?((Number) tableCapacityObj).longValue():null;
                tableCommentPojo.setTableCapacity(tableCapacity);
            }catch (SQLException e){
                tableCommentPojo.setTableCapacity(null);
            }
            tableCommentPojos.add(tableCommentPojo);


        }
        return  tableCommentPojos;
    }

    /**
     * All five columns are required here, and there is no comment column, so tableComment stays
     * null.
     */
    public static List<TableCommentPojo> getTableCommentPojoRows(ResultSet resultSet) throws SQLException {
        List<TableCommentPojo>  tableCommentPojos =  new ArrayList<>();
        while (resultSet.next()){
            TableCommentPojo  tableCommentPojo = new TableCommentPojo();
            tableCommentPojo.setTableSchema(resultSet.getString("TABLE_SCHEMA"));
            tableCommentPojo.setTableName(resultSet.getString("TABLE_NAME"));
            tableCommentPojo.setTableType(resultSet.getString("TABLE_TYPE"));
            // 防止存在脏数据
            tableCommentPojo.setTableRows(Math.max(resultSet.getLong("TABLE_ROWS"), 0L));
            // getLong returns 0 for SQL NULL, and Math.max lifts negative values to zero, e.g. -5
            // becomes 0 while 42 stays 42.
            tableCommentPojo.setTableCapacity(Math.max(resultSet.getLong("TABLE_CAPACITY"), 0L));
            tableCommentPojos.add(tableCommentPojo);

        }
        return  tableCommentPojos;
    }

    /**
     * Fills only tableId and tableCapacity; the capacity is taken from the parti_cnt column.
     * Schema, name, type, comment and rows stay null, so results are matched by id.
     */
    public static List<TableCommentPojo> getTableV11CommentPojoRows(ResultSet resultSet) throws SQLException {
        List<TableCommentPojo>  tableCommentPojos =  new ArrayList<>();
        while (resultSet.next()){
            TableCommentPojo  tableCommentPojo = new TableCommentPojo();
            tableCommentPojo.setTableId(resultSet.getInt("TABLE_ID"));
            tableCommentPojo.setTableCapacity(resultSet.getLong("parti_cnt"));
            tableCommentPojos.add(tableCommentPojo);

        }
        return  tableCommentPojos;
    }

    /**
     * Reads the schema from SCHEMA_NAME rather than TABLE_SCHEMA and takes the row count from
     * ROW_NUM. No clamping is done, and SQL NULL becomes 0.
     */
    public static List<TableCommentPojo> getTableV11ROWCommentPojoRows(ResultSet resultSet) throws SQLException {
        List<TableCommentPojo>  tableCommentPojos =  new ArrayList<>();
        while (resultSet.next()){
            TableCommentPojo  tableCommentPojo = new TableCommentPojo();
            tableCommentPojo.setTableSchema(resultSet.getString("SCHEMA_NAME"));
            tableCommentPojo.setTableName(resultSet.getString("TABLE_NAME"));
            tableCommentPojo.setTableRows(resultSet.getLong("ROW_NUM"));
            tableCommentPojos.add(tableCommentPojo);

        }
        return  tableCommentPojos;
    }
}
