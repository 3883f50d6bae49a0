/*
 * Declares what a database-specific implementation supplies for a migration assessment, always
 * given a JDBC Connection by the caller. It covers a schema-level summary, per-schema object lists
 * as lists of String-to-String HashMaps, and per-table row count, size and column text. It also
 * covers per-type counts over a schema list and batch reads that gather many schemas in one call.
 * Default methods let an implementation skip sequences, users, roles and tablespaces, which then
 * come back as an empty list or 0.
 */
package com.pelvovex.service.watchDogs.data.common.provider.migration;

import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only getTableRow, getTableSize, getPrimaryKeys through getEvents, and the default getSequences
 * declare SQLException. getTableDdl, getColunmInfo, getBigTableInfo, getPartitionInfo, the counts
 * and the batch methods do not, so their implementations must catch it internally. getSchemaInfo
 * takes a list of schema names and a final String named type, which the default implementation
 * names databaseName.
 */
public interface MigrationAssessmentMetaDataProvider {

    /**
     * 获取Schema评估信息
     *
     * @param connection  数据库连接
     * @param id
     * @param schemaName Schema名称
     * @return 迁移评估信息列表
     */
    List<MigrationAssessmentInfo> getSchemaInfo(Connection connection,
                                                Long id,
                                                List<String> schemaName,
                                                String type);

    /**
     * 获取表DDL信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getTableDdl(Connection connection, String schemaName);

    /**
     * 获取表行数
     * @param connection
     * @param schemaName
     * @param tableName
     * @return
     * @throws SQLException
     */
    Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException;

    /**
     * Returns a boxed Long, so unboxing into a long throws NullPointerException if an
     * implementation returns null; the default implementation returns 0L.
     */
    Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException;
    /**
     * Returns one String per table rather than a list, and declares no SQLException, unlike its
     * neighbours. Its batch counterpart getColumnInfosBatchBySchemas returns a Map of String to
     * String.
     */
    String getColunmInfo(Connection connection, String schemaName, String tableName);
    /**
     * 获取主键
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getPrimaryKeys(Connection connection,String schemaName) throws SQLException;

    /**
     * 获取唯一键
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取外键
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取索引
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取注释
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取存储过程信息
     * @param connection
     * @param schemaList
     * @return
     */

    List<HashMap<String, String>> getProcedures(Connection connection, String schemaList) throws SQLException;

    /**
     * 获取方法信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取视图信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取触发器信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取事件信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException;

    /**
     * 获取序列信息
     * @param connection
     * @param schemaName
     * @return
     */
    default List<HashMap<String, String>> getSequences(Connection connection, String schemaName) throws SQLException {
        // Implementations that do not override this get the immutable empty list. The declared
        // SQLException is never thrown by this body.
        return Collections.emptyList();
    };

    /**
     * 获取大表信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getBigTableInfo(Connection connection, String schemaName);

    /**
     * 获取分区表信息
     * @param connection
     * @param schemaName
     * @return
     */
    List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName);

    /**
     * Unlike the schema-scoped readers, this and getRoles take only the connection.
     */
    default List<HashMap<String, String>> getUsers(Connection connection) {
        return Collections.emptyList();
    }

    default List<HashMap<String, String>> getRoles(Connection connection) {
        return Collections.emptyList();
    }

    /**
     * Takes a schema name, unlike getUsers and getRoles, and also defaults to the immutable empty
     * list.
     */
    default List<HashMap<String, String>> getTableSpace(Connection connection, String schemaName) {
        return Collections.emptyList();
    }

    /**
     * 获取数据库信息
     * @param connection
     * @return
     */
    MigrationAssessment getDbInfo(Connection connection, String databaseName);

    /**
     * Returns Object, so callers must cast. MetadataProvider.getSourceSchema takes a schema name
     * as well and returns List<String>.
     */
    Object getSourceSchema(Connection connection);

    /**
     * 获取表类型数量
     * @param connection
     * @param schemaNames
     * @return
     */
    Integer getTableTypeCount(Connection connection, List<String> schemaNames);

    /**
     * 获取存储过程类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getProceduresTypeCount(Connection connection, List<String> schemaList);

    /**
     * 获取方法类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getFunctionsTypeCount(Connection connection, List<String> schemaList);

    /**
     * 获取视图类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getViewsTypeCount(Connection connection, List<String> schemaList);

    /**
     * 获取触发器类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getTriggersTypeCount(Connection connection, List<String> schemaList);

    /**
     * 获取事件类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getEventsTypeCount(Connection connection, List<String> schemaList);

    /**
     * 获取大表类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList);

    /**
     * 获取分区表类型数量
     * @param connection
     * @param schemaList
     * @return
     */
    Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList);

    /**
     * This and the three count defaults below ignore the schema list and return 0. A total built
     * by adding the type counts therefore gets nothing from them unless they are overridden: for
     * example, 5 tables plus these four defaults still sums to 5.
     */
    default Integer getUserTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    default Integer getRoleTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    default Integer getTableSpaceTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    /**
     * Returning 0 matches the default getSequences returning an empty list, so an implementation
     * that overrides one should override the other to keep the two consistent.
     */
    default Integer getSequenceTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    /**
     * Primitive int, so an implementation cannot return null and declares no SQLException.
     */
    int getMaxConnectionsForDataSource(Connection connection);

    /**
     * Takes no Connection and works only from the MigrationTmp list passed in; checkBigColumn
     * below likewise takes just a String.
     */
    DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList);

    // ==================== 批量读取方法 ====================

    /**
     * 批量获取所有Schema的表DDL信息
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return 表DDL信息列表
     */
    List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的表行数
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 行数>
     */
    Map<String, Long> getTableRowsBatchBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的表大小
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 大小>
     */
    Map<String, Long> getTableSizesBatchBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的列信息
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 列信息>
     */
    Map<String, String> getColumnInfosBatchBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的主键
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 主键信息List>
     */
    Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的唯一键
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 唯一键信息List>
     */
    Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的外键
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 外键信息List>
     */
    Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的索引
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 索引信息List>
     */
    Map<String, List<HashMap<String, String>>> getIndexesBySchemas(Connection connection, List<String> schemaList);

    /**
     * 批量获取所有Schema的注释
     * @param connection 数据库连接
     * @param schemaList Schema列表
     * @return Map<SCHEMA.TABLE_NAME, 注释信息List>
     */
    Map<String, List<HashMap<String, String>>> getCommentsBySchemas(Connection connection, List<String> schemaList);

    /**
     * 查询表是否存在大字段
     * @param srcField
     * @return
     */
    String checkBigColumn(String srcField);

    /**
     * Alongside the schema list, takes a nested map of String to a map of String to String. Its
     * result uses the same Map of String to lists of HashMap shape as the other BySchemas methods.
     */
    Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaList, Map<String, Map<String, String>> schemaGroupedDdlMap);
}
