/*
 * Declares the metadata contract that a database-specific implementation fulfils over a JDBC
 * Connection passed in on every call. It covers listing tables, views, procedures, sequences and
 * triggers, building DDL text, counting objects, gathering migration-assessment rows, and reading
 * users, roles and privileges. The interface holds no state and has no method to open or close a
 * connection, so that stays with the caller. Schema and object names come in different orders from
 * method to method, so match each argument to its signature.
 */
package com.pelvovex.service.watchDogs.data.common.provider.meta;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ObjectNamePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TotalInfo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentBigTableInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentPartitionInfo;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.model.SysUsers;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface MetadataProvider {
    /**
     * Takes no schema or table argument; the result depends only on what the implementation reads
     * through the connection.
     */
    List<ObjectNamePojo> listObjectName(Connection connection);

    String getDatabaseVersion(Connection connection);

    /**
     * Schema comes before table here, and the returned ColumnMetaDataPojo list has the element
     * type that getDDLByMetaData takes as input.
     */
    List<ColumnMetaDataPojo> getColunmInfo(Connection connection,String schemaName,String tableName);

    /**
     * Returns the concrete HashMap type with String keys and lists of TableCommentPojo.
     * queryViewList returns the same shape and element type, while the process, sequence and
     * trigger variants use their own comment pojos.
     */
    HashMap<String, List<TableCommentPojo>> queryTableList(Connection connection);
    ProductTypeEnum getProductType();
    List<HoJobTmp> assembleIndex(Connection connection, String schemaName,List<String> tableList);

    /**
     * List form of assembleIndex: one call covers several schemas. Both return HoJobTmp lists, the
     * same element type as assemblePartition, getConstraintInfo and getConstraintBySchemaList.
     */
    List<HoJobTmp> assembleIndexBySchemaList(Connection connection, List<String> schemaList, List<String> tableList);

    List<HoJobTmp> assemblePartition(Connection connection, String schemaName,String tableName);

    /**
     * Receives index rows the caller has already loaded, plus a column string and a table name,
     * but no schema name, unlike getDDLByConstraintInfo.
     */
    String getDDLByIndex(Connection connection, List<ColumnIndexPojo> columnIndexPojo, String column, String tableName);

    String getDDLByConstraintInfo(Connection connection, List<ConstraintPojo> constraintPojo, String schemaName, String tableName);

    /**
     * The only DDL builder with no Connection parameter. Its column list has the type
     * getColunmInfo returns, and its primary-key list has the type getConstraintInfo returns.
     */
    String getDDLByMetaData(List<ColumnMetaDataPojo> columnMetaDataPojo, String column, String tableName, List<HoJobTmp> primaryKeyList);

    List<HoJobTmp> getConstraintInfo(Connection connection,String schemaName,String tableName);
    /**
     * 查询表元数据
     *
     * @param connection
     * @param tableName
     * @return
     */
    TableDescription queryTableMeta(Connection connection, String schemaName, String tableName);
    /**
     * Returns a primitive int, so a count above 2,147,483,647 cannot be represented; countExecutor
     * returns a Long instead.
     */
    int getCount(Connection connection, String schemaName, String tableName);

    /**
     * 查询表字段元数据
     *
     * @param connection
     * @param schemaName
     * @param tableName
     * @return
     */
    List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName);

    /**
     * 查询SELECT语句的字段元数据
     *
     * @param connection
     * @param sql
     * @return
     */
    List<ColumnDescription> querySelectSqlColumnMeta(Connection connection, String sql);

    /**
     * 查询表主键列表
     *
     * @param connection
     * @param schemaName
     * @param tableName
     * @return
     */
    List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName);

    HashMap<String, List<TableCommentPojo>> queryViewList(Connection connection);
    HashMap<String, List<ProcessCommentPojo>> queryProcessesList(Connection connection);
    HashMap<String, List<SequenceCommentPojo>> querySequenceList(Connection connection);
    HashMap<String, List<TriggerCommentPojo>> queryTriggerList(Connection connection);

    List<SourceTargetTemp> assembleView(Connection connection, String schemaName,List<String> viewList);
    /**
     * Returns a list of ViewPojo, while the process, sequence and trigger lookups each return one
     * pojo. In all four the object name comes before the schema name.
     */
    List<ViewPojo> getDDLByViewName(Connection connection, String viewName, String schemaName);

    ProcessPojo getDDLByProcessName(Connection connection, String functionName, String functionSchemaName);

    SequencePojo getDDLBySequenceName(Connection connection, String sequenceName, String sequenceSchemaName);

    TriggerPojo getDDLByTriggerName(Connection connection, String triggerName, String triggerSchemaName);

    SchemaCheckData schemaCheck(Connection connection, String schema);

    /**
     * Returns nothing and declares no checked exception, so an unchecked exception is the only way
     * an implementation can report a failed create to the caller.
     */
    void schemaCreate(Connection connection, String schema);

    Map<String, List<TableCommentPojo>> getInformation(Connection connection);
    /**
     * Maps each String key to a single TableCommentPojo, whereas getInformation maps each key to a
     * list.
     */
    Map<String, TableCommentPojo> getInformationRows(Connection connection);

    List<ColumnMetaDataPojo> getTargetcolumnName(Connection connection, String schemaName, String tableName);

    List<String> getSchemaNames(Connection connection);

    /**
     * The one method in this interface that declares SQLException, so callers must catch or
     * propagate it. All other implementations have to handle that checked exception internally.
     * Its table name comes before its schema name, as in getALLConstraintInfo and countExecutor.
     */
    Map<String, String> selectSrcBasicsCoulmn(Connection connection, String sourceTableName,String sourceSchemaName) throws SQLException;

    List<ConstraintPojo> getALLConstraintInfo(Connection connection, String sourceTableName,String sourceSchemaName);
    /**
     * Argument order differs from the rest: the md5 string comes first and the connection second.
     * Values come back as BigDecimal.
     */
    List<BigDecimal> selectCompareValue(String md5, Connection sourceConnection, String sourceSchemaName, String tableName);
    Long countExecutor(Connection connection, String sourceTableName, String sourceSchemaName);

    /**
     * Schema-list counterpart of getConstraintInfo. getConstraintAndIndexTotalList takes the same
     * two lists and returns TotalInfo rows instead.
     */
    List<HoJobTmp> getConstraintBySchemaList(Connection connection, List<String> schemaList, List<String> tableList);

    List<TotalInfo> getConstraintAndIndexTotalList(Connection connection, List<String> schemaList, List<String> tableList);

    /**
     * Declared to return Object, so a caller must cast the result to whatever type the
     * implementation produces.
     */
    Object checkPermission(Connection connection, Integer personId);

    /**
     * This and the count methods below take only the connection and return a primitive int, so
     * none can return null, and a count above 2,147,483,647 does not fit.
     */
    int getTableCount(Connection connection);

    int getTablePartitionCount(Connection connection);

    int getViewCount(Connection connection);

    int getTriggerCount(Connection connection);

    int getProcedureCount(Connection connection);

    int getFunctionCount(Connection connection);

    int getIndexCount(Connection connection);

    int getConstraintCount(Connection connection);

    int getEventCount(Connection connection);

    /**
     * Returns the size as a String rather than a number, so it must be parsed before any
     * arithmetic.
     */
    String getTableSpaceSize(Connection connection);
    /**
     * 获取源端Schema列表
     *
     * @param connection 数据库连接
     * @param schemaName Schema名称
     * @return Schema名称列表
     */
    List<String> getSourceSchema(Connection connection, String schemaName);

    /**
     * 获取迁移评估结果
     *
     * @param connection       数据库连接
     * @param dataCenterId     评估中心ID
     * @param sourceSchemaList 源Schema列表
     * @return 迁移评估信息列表
     */
    List<MigrationAssessmentInfo> getAssessmentInfos(Connection connection, Long dataCenterId, List<String> sourceSchemaList);

    /**
     * 获取迁移评估对象信息
     * @param connection
     * @param idSchemaMap
     * @return
     */
    List<MigrationAssessmentObjectInfo> getAssessmentObjectInfos(Connection connection, Map<Long, String> idSchemaMap);

    /**
     * 获取迁移评估大表信息
     * @param connection
     * @param idSchemaMap
     * @return
     */
    List<MigrationAssessmentBigTableInfo> getAssessmentBigTableInfo(Connection connection, Map<Long, String> idSchemaMap);

    /**
     * 获取迁移评估分区表信息
     * @param connection
     * @param idSchemaMap
     * @return
     */
    List<MigrationAssessmentPartitionInfo> getAssessmentPartitionInfo(Connection connection, Map<Long, String> idSchemaMap);

    /**
     * Takes only a connection. MigrationAssessmentMetaDataProvider declares a getDbInfo with an
     * extra database-name argument that returns the same MigrationAssessment type.
     */
    MigrationAssessment getDbInfo(Connection connection);

    /**
     * Returns one String-to-String HashMap per schema, whereas
     * MigrationAssessmentMetaDataProvider.getTableDdl returns a list of such maps.
     */
    HashMap<String, String> getTableDdl(Connection connection, String schemaName);

    String selectSrcDDL(Connection connection, String sourceSchemaName, String name, Integer dbId);

    /**
     * Statement text arrives as a String, and each element of the result is a Map of String to
     * Object, so values need casting by the caller.
     */
    List<Map<String, Object>> selectValue(Connection connection, String sql, Integer functionId);

    /**
     * Boxed Integer result: unboxing it into an int throws NullPointerException if an
     * implementation returns null.
     */
    Integer getSqlExecuteRow(Connection connection, String statement);

    List<ResolvedPermission> queryRawPrivileges(Connection connection, int identity, int permType);

    /**
     * Result is keyed by Integer; a get for an id with no entry returns null.
     */
    Map<Integer, ObjectInfo> queryObjectInfos(Connection connection, List<Integer> objectIds, int objectType);

    List<SysUsers> getUserAndRole(Connection connection, int roleUserId);

    List<SysRoleMembers> getUserRoles(Connection connection, int targetRoleId);

    int getDbId(Connection connection, String dbName);
}
