/*
 * Declares the metadata contract for a source database. It covers schema and object listings,
 * per-object DDL assembly, column and constraint lookups, object counts, row and value queries,
 * and permission, user and role reads. Methods fall into two groups: those taking a
 * caller-supplied java.sql.Connection work on that connection, while those without one rely on
 * whatever source the implementation holds, such as the one getDataSource returns. Many
 * DDL-building methods return HoJobTmp lists, and getDDLByMetaData accepts a list of that same
 * type back as jobTmpList.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.data.common.pojo.ColumnIndexPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ConstraintPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ObjectNamePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ProcessPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.SequencePojo;
import com.pelvovex.service.watchDogs.data.common.pojo.TotalInfo;
import com.pelvovex.service.watchDogs.data.common.pojo.TriggerPojo;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ProcessCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SchemaCheckData;
import com.pelvovex.service.watchDogs.data.common.schema.meta.SequenceCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TriggerCommentPojo;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;
import com.pelvovex.service.watchDogs.data.entity.SourceTargetTemp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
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

import javax.sql.DataSource;

public interface HoMetaDataSourceService {

    /**
     * 获取所有Schema List
     */
    List<String> getSchemaNames();

    /**
     * 获取DataSource
     */
    DataSource getDataSource();


    List<ObjectNamePojo> listObjectName();

    String getDatabaseVersion();

    /**
     * Returns column metadata for one table, addressed only by schema and table name with no
     * connection argument.
     */
    List<ColumnMetaDataPojo> getColunmInfo(String schemaName, String tableName);

    List<HoJobTmp> getConstraintInfo(String tableSchema, String tableName);



    /**
     * Batch form of getConstraintInfo that takes lists of schema and table names instead of a
     * single pair; the signature does not fix how the two lists pair up.
     */
    List<HoJobTmp> getConstraintBySchemaList(List<String> schemaNameList, List<String> tableNameList);

    //获取表
    HashMap<String, List<TableCommentPojo>> getTables();

    //获取表注释
    Map<String, List<TableCommentPojo>> getInformation();

    /**
     * Unlike getInformation, each key maps to a single TableCommentPojo rather than to a list.
     */
    Map<String, TableCommentPojo> getInformationRows();

    //获取存储过程
    HashMap<String, List<ProcessCommentPojo>> getProcesses();

    //获取序列
    HashMap<String, List<SequenceCommentPojo>> getSequences();

    //获取触发器
    HashMap<String, List<TriggerCommentPojo>> getTriggers();

    /**
     * 组装视图模拟数据
     * @param connection    源端连接
     * @param schemaName    schema名
     * @param viewNameList    viewName集合
     */
    List<SourceTargetTemp> assembleView(Connection connection, String schemaName, List<String> viewNameList);

    /**
     * 组装创建索引DDL
     * @param schemaName
     * @param tableNameList
     */
    List<HoJobTmp> assembleIndex(String schemaName, List<String> tableNameList);

    /**
     * List form of assembleIndex that accepts several schemas at once alongside the table-name
     * list.
     */
    List<HoJobTmp> assembleIndexBySchemaList(List<String> schemaNameList,List<String> tableNameList);

    List<HoJobTmp> assemblePartition(Connection connection, String schemaName, String tableName);

    String getDDLByIndex(Connection connection, List<ColumnIndexPojo> columnIndexPojoList, String schemaName, String tableName);

    String getDDLByConstraintInfo(Connection connection, List<ConstraintPojo> constraintPojoList, String schemaName, String tableName);

    /**
     * The only DDL builder here that takes jobId and sourceConnectionId instead of a Connection; it
     * also takes schemaName, tableName and a HoJobTmp list of the type the index and constraint
     * methods return.
     */
    String getDDLByMetaData(Long jobId, Long sourceConnectionId, List<ColumnMetaDataPojo> columnMetaDataPojoList, String schemaName, String tableName, List<HoJobTmp> jobTmpList);

    /**
     * Returns a list for one view name, whereas the process, sequence and trigger lookups below
     * each return a single pojo.
     */
    List<ViewPojo> getDDLByViewName(Connection connection, String schemaName, String viewName);

    ProcessPojo getDDLByProcessName(Connection connection, String schemaName, String processName);

    SequencePojo getDDLBySequenceName(Connection connection, String schemaName, String sequenceName);

    TriggerPojo getDDLByTriggerName(Connection connection, String schemaName, String triggerName);

    /**
     * Takes column metadata together with FieldRule entries and returns a column metadata list of
     * the same element type.
     */
    List<ColumnMetaDataPojo> ruleConv(List<ColumnMetaDataPojo> columnMetaDataPojoList, List<FieldRule> fieldRuleList);

    SchemaCheckData schemaCheck(Connection connection, String dstSchema);

    /**
     * Declares no checked exception, so any failure to create the schema can only reach the caller
     * as an unchecked exception.
     */
    void schemaCreate(Connection connection, String dstSchema);

    List<ColumnMetaDataPojo> getTargetcolumnName(String dstSchemaName,String dstObjectName);

    /**
     * One of the few methods that declare SQLException, so callers must handle JDBC failures
     * themselves; the result is a String-to-String map for the named source table.
     */
    Map<String, String> selectBasicsCoulmn(Connection connection, String srcSchemaName, String srcObjectName) throws SQLException;

    List<ConstraintPojo> getALLConstraintInfo(String srcSchemaName, String srcObjectName);

    /**
     * Values come back as BigDecimal, so comparisons should use compareTo rather than equals
     * wherever the scale may differ.
     */
    List<BigDecimal> selectCompareValue(String srcBasicsColumn, Connection connection, String srcSchemaName, String srcObjectName);

    /**
     * Returns a boxed Long, so callers that unbox the count should guard against null.
     */
    Long countExecutor(Connection connection, String srcSchemaName, String srcObjectName);

    List<TotalInfo> getConstraintAndIndexTotalList(List<String> schemaNameList, List<String> tableNameList);



    /**
     * Returns Object, so callers must cast or inspect the result; type is a boxed Integer here,
     * while queryRawPrivileges takes a primitive int.
     */
    Object checkPermission( Integer type );

    /**
     * These counters return primitive int, so none of them can signal absence with null, and an
     * implementation has to choose a numeric value for that case.
     */
    int getTableCount();
    int getTablePartitionCount();
    int getViewCount();
    int getTriggerCount();
    int getProcedureCount();
    int getFunctionCount();
    int getIndexCount();
    int getConstraintCount();
    int getEventCount();

    /**
     * The size comes back as a String rather than a number, so its formatting and units are set by
     * the implementation.
     */
    String getTableSpaceSize();

    // 查询源端执行sql
    String selectSrcDDL(Connection connection, String srcSchemaName, String srcObjectName, Integer synchronousType);
    /**
     * srcOrDst is boxed, so null can be passed, but the signature does not define how it is treated;
     * each row comes back as a String-keyed map.
     */
    List<Map<String, Object>> selectValue(Connection conn, String compareWhere, Integer srcOrDst);

    /**
     * 根据 SQL 获取 影响行数
     * @param connection
     * @param sql
     */
    Integer getSqlExecuteRow(Connection connection, String sql);


    /**
     *查询原始权限数据
     */
    List<ResolvedPermission> queryRawPrivileges(int userOrRoleId, int dbId);

    /**
     * The result is keyed by Integer, matching the Integer ids in objectIds, while dbId is a plain
     * int.
     */
    Map<Integer, ObjectInfo> queryObjectInfos(List<Integer> objectIds, int dbId);

    List<SysUsers> getUserAndRole(int dbId);

    List<SysRoleMembers> getUserRoles(int dbId);

    /**
     * Returns a primitive int, so an unknown name cannot be signalled with null.
     */
    int getDbId(String dbName);
}
