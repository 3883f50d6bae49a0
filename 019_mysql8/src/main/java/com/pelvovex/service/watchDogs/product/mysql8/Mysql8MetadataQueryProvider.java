/*
 * Reads MySQL 8 index and constraint metadata from INFORMATION_SCHEMA for many schemas and tables
 * in one query. Each method builds IN lists of placeholders sized to the name lists, binds the
 * names in placeholder order through setParameters, and maps the rows into pojos.
 * DatabaseDataUtils.processGroupedData then groups those pojos into HoJobTmp entries. Before
 * grouping, constraint rows also get their table's AUTO_INCREMENT value. The privilege and user
 * lookups run no query.
 */
package com.pelvovex.service.watchDogs.product.mysql8;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;
import com.pelvovex.service.watchDogs.data.utils.DatabaseDataUtils;
import com.pelvovex.service.watchDogs.product.mysql.common.MysqlCommonMetadataQueryProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mysql 数据库元数据查询提供者
 */
public class Mysql8MetadataQueryProvider  extends MysqlCommonMetadataQueryProvider {

    private static final Logger log = LoggerFactory.getLogger(Mysql8MetadataQueryProvider.class);


    public Mysql8MetadataQueryProvider(Mysql8FactoryProvider factoryProvider) {
        super(factoryProvider);
    }


    /**
     * 批量查询索引信息，跨schema
     *
     * @param conn           数据库连接
     * @param shemaNameList  模式名称列表
     * @param tableNameList  表名列表
     * @return 包含索引信息的HoJobTmp列表，如果未查到索引，则返回空列表
     */
    @Override
    public List<HoJobTmp> assembleIndexBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
        List<HoJobTmp> jobTmpList = new ArrayList<>();
        List<ColumnIndexPojo> columnIndexPojoList = new ArrayList<>();
        // 每个名称对应一个参数占位符
        String queryTableSchema =  shemaNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        // The schema and table filters are independent, so every listed table name is matched in
        // every listed schema: with schemas a,b and tables t1,t2, all four pairs are searched.
        String queryTableName =  tableNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        // 查询索引信息的 SQL 语句
        String SELECT_INDEX_SQL =
                "SELECT s.table_schema AS tableSchema," +
                        "s.table_name AS tableName," +
                        "s.index_name AS indexName," +
                        "IF(s.non_unique = 0, 1, 0) AS isUnique," +
                        "s.column_name AS columnName," +
                        "s.index_type AS indexType," +
                        "CASE WHEN s.index_name = 'PRIMARY' THEN 'true' ELSE 'false' END AS isPrimary," +
                        "s.expression "+
                        "FROM INFORMATION_SCHEMA.STATISTICS s " +
                        "WHERE s.table_schema IN ("+queryTableSchema+") and s.table_name in ("+queryTableName+")" +
                        "ORDER BY s.SEQ_IN_INDEX  ASC";
        // Non-unique 0 becomes isUnique 1, and the index named PRIMARY is flagged as primary. The
        // rows are sorted only by SEQ_IN_INDEX, so each index's columns come in key order, but
        // rows of different indexes interleave.
        try (PreparedStatement statement = conn.prepareStatement(SELECT_INDEX_SQL)) {
            statement.setQueryTimeout(30); // 设置超时时间为30秒
            // Binds every schema name first, then every table name, matching the order of the two
            // IN lists.
            setParameters(statement, shemaNameList, tableNameList);
            ResultSet resultSet = statement.executeQuery();
            columnIndexPojoList = ColumnIndexPojo.getCulumnIndexPojo(resultSet, 3);
        } catch (SQLException e) {
            // Any SQL failure, including the 30 second timeout, aborts the whole call, and no
            // partial list is returned.
            throw new RuntimeException(e);
        }
        if(CollectionUtil.isEmpty(columnIndexPojoList)) {
            return jobTmpList;
        }
        // Groups the rows by schema, table and index name. Each group becomes one entry with the
        // INDEXES job code, and its DDL uses the first row's schema and table, which the whole
        // group shares.
        DatabaseDataUtils.processGroupedData(
                columnIndexPojoList,
                ColumnIndexPojo::getTableSchema,
                ColumnIndexPojo::getTableName,
                ColumnIndexPojo::getIndexName,
                pojos->BaseEnum.JobTmpType.getCodeByNickName(BaseEnum.JobTmpType.INDEXES.getNickName()),
                pojos -> DatabaseDataUtils.getDDLIndexInfo(pojos,pojos.get(0).getTableSchema(),pojos.get(0).getTableName()),
                jobTmpList);
        return jobTmpList;
    }



    /**
     * 根据表和模式名称列表获取约束信息，跨schema
     *
     * @param conn            数据库连接
     * @param shemaNameList   模式名称列表
     * @param tableNameList   表名称列表，可以包含多个表名称
     * @return 包含约束信息的HoJobTmp列表，如果未查到约束，则返回空列表
     */
    @Override
    public List<HoJobTmp> getConstraintBySchemaList(Connection conn, List<String> shemaNameList, List<String> tableNameList) {
       List<HoJobTmp> pojoTmpList = new ArrayList<>();
       List<ConstraintPojo> constraintList = new ArrayList<>();
        // 将多个schema组合成一个查询条件，每个名称对应一个参数占位符
        String queryTableSchema = shemaNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        String queryTableName = tableNameList.stream().map(name -> "?").collect(Collectors.joining(","));
        // 查询约束信息的 SQL 语句
        String sql = "SELECT\n" +
                "k.table_schema AS schemaName,\n" +
                "k.table_name AS tableName,\n" +
                "k.constraint_name AS constraintName,\n" +
                "k.column_name AS columnName,\n" +
                "t.constraint_type AS constraintType,\n" +
                "k.referenced_table_schema AS referencedTableSchema,\n" +
                "k.referenced_table_name AS referencedTableName,\n" +
                "k.referenced_column_name AS referencedColumnName,\n" +
                "rc.update_rule AS updateRule,\n" +
                "rc.delete_rule AS deleteRule,\n" +
                "IF(c.extra = 'auto_increment',\n" +
                "1,\n" +
                "0) AS extra,\n" +
                "c.data_type AS dataType,\n" +
                "k.ORDINAL_POSITION AS ordinalPosition,\n" +
                "NULL AS checkWhere\n" +
                "FROM\n" +
                "information_schema.KEY_COLUMN_USAGE k\n" +
                "JOIN information_schema.TABLE_CONSTRAINTS t\n" +
                "ON\n" +
                "k.constraint_name = t.constraint_name\n" +
                "AND k.table_schema = t.table_schema\n" +
                "AND k.table_name = t.table_name\n" +
                "LEFT JOIN information_schema.REFERENTIAL_CONSTRAINTS rc\n" +
                "ON\n" +
                "rc.constraint_schema = k.table_schema\n" +
                "AND rc.table_name = k.table_name\n" +
                "AND rc.constraint_name = t.constraint_name\n" +
                "JOIN information_schema.COLUMNS c\n" +
                "ON\n" +
                "c.table_schema = k.table_schema\n" +
                "AND c.table_name = k.table_name\n" +
                "AND c.column_name = k.column_name\n" +
                "WHERE\n" +
                "k.table_schema in ("+ queryTableSchema+")" +
                "AND k.table_name in ("+queryTableName+")" +
                "UNION ALL\n" +
                "SELECT\n" +
                "tc.table_schema AS schemaName,\n" +
                "tc.table_name AS tableName,\n" +
                "tc.constraint_name AS constraintName,\n" +
                "NULL AS columnName,\n" +
                "'CHECK' AS constraintType,\n" +
                "NULL AS referencedTableSchema,\n" +
                "NULL AS referencedTableName,\n" +
                "NULL AS referencedColumnName,\n" +
                "NULL AS updateRule,\n" +
                "NULL AS deleteRule,\n" +
                "0 AS extra,\n" +
                "NULL AS dataType,\n" +
                "0 AS ordinalPosition,\n" +
                "cc.CHECK_CLAUSE as checkWhere\n" +
                "FROM\n" +
                "information_schema.TABLE_CONSTRAINTS tc\n" +
                "JOIN information_schema.CHECK_CONSTRAINTS cc\n" +
                "ON\n" +
                "cc.CONSTRAINT_CATALOG = tc.CONSTRAINT_CATALOG\n" +
                "AND cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA\n" +
                "AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME\n" +
                "WHERE\n" +
                "tc.table_schema in ("+ queryTableSchema+")" +
                "AND tc.table_name in ("+queryTableName+")" +
                "AND tc.constraint_type = 'CHECK'\n" +
                "ORDER BY\n" +
                "ordinalPosition ASC";
        // The first half of the union gives one row per key column of each constraint. Only rows
        // that match REFERENTIAL_CONSTRAINTS get update and delete rules, and extra is 1 for
        // auto_increment columns. The second half adds one row per CHECK constraint, with no
        // column and the clause in checkWhere. Because CHECK rows have ordinalPosition 0, they
        // sort before key columns.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setQueryTimeout(30); // 设置超时时间为30秒
            // Both union halves contain the two IN lists, so the binding order is schema, table,
            // schema, table. With 2 schemas and 3 tables, parameters 1-2 and 6-7 take schemas and
            // 3-5 and 8-10 take tables.
            setParameters(statement, shemaNameList, tableNameList, shemaNameList, tableNameList);
            ResultSet resultSet = statement.executeQuery();
            constraintList = ConstraintPojo.getConstraintPojo(resultSet,11);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Returns an immutable empty list and skips the auto-increment query, so callers must not
        // add to this result.
        if(CollectionUtil.isEmpty(constraintList)) {
            return Collections.emptyList();
        }
        // 查询自增信息的SQL
        String sqlAutoIncrement = "SELECT TABLE_SCHEMA,TABLE_NAME,AUTO_INCREMENT as autoIncrement FROM information_schema.TABLES WHERE TABLE_SCHEMA in ("+queryTableSchema+") and TABLE_NAME in ("+queryTableName+")";
        try (PreparedStatement statement = conn.prepareStatement(sqlAutoIncrement)) {
            statement.setQueryTimeout(30); // 设置超时时间为30秒
            setParameters(statement, shemaNameList, tableNameList);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
               // ResultSet.getLong gives 0 for SQL NULL, so a table without an AUTO_INCREMENT
               // value stores 0, not null.
               Long autoIncrement = resultSet.getLong("autoIncrement");
               String schemaName =  resultSet.getString("TABLE_SCHEMA");
               String tableName = resultSet.getString("TABLE_NAME");
               // Each table row is copied onto every constraint row of the same schema and table,
               // so all constraints of one table carry the same counter.
               for(ConstraintPojo constraintPojo : constraintList){
                   if(Objects.equals(schemaName,constraintPojo.getSchemaName())
                           && Objects.equals(tableName,constraintPojo.getTableName())){
                       constraintPojo.setAutoIncrement(autoIncrement);
                       // The step is always recorded as 1; no increment setting is read.
                       constraintPojo.setStepValue(1L);
                   }
               }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Groups by schema, table and constraint name. The job type code comes from the first
        // row's constraint type, such as CHECK, and the DDL from getDDLByConstraintInfo.
        DatabaseDataUtils.processGroupedData(
                constraintList,
                ConstraintPojo::getSchemaName,
                ConstraintPojo::getTableName,
                ConstraintPojo::getConstraintName,
                pojos->BaseEnum.JobTmpType.getCodeByNickName(pojos.get(0).getConstraintType()),
                pojos -> getDDLByConstraintInfo(pojos, pojos.get(0).getSchemaName(),pojos.get(0).getTableName()),
                pojoTmpList
        );
        return  pojoTmpList;
    }

    /**
     * 按顺序绑定各名称列表中的值到参数占位符
     */
    @SafeVarargs
    private static void setParameters(PreparedStatement statement, List<String>... valueLists) throws SQLException {
        // JDBC parameters start at 1, and index keeps counting across lists: for [a,b] and [t], a
        // binds to 1, b to 2 and t to 3.
        int index = 1;
        for (List<String> values : valueLists) {
            for (String value : values) {
                statement.setString(index++, value);
            }
        }
    }

    /**
     * Runs no query and returns an empty list for any arguments. The three lookups below behave
     * the same way, and getDbId returns 0.
     */
    @Override
    public List<ResolvedPermission> queryRawPrivileges(Connection connection, int userOrRoleId, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int dbId) {
        return Collections.emptyMap();
    }

    @Override
    public List<SysUsers> getUserAndRole(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public List<SysRoleMembers> getUserRoles(Connection connection, int dbId) {
        return Collections.emptyList();
    }

    @Override
    public int getDbId(Connection connection, String dbName) {
        return 0;
    }
}
