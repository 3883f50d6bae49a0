/*
 * Declares the source-side metadata reads used for migration assessment: per-schema object
 * listings, table rows, sizes and column info, per-type counts, users, roles and tablespaces. Most
 * listings come back as lists of String-to-String HashMaps, so the shape of each row is set by the
 * implementation rather than by a type. A second group takes a list of schema names and returns
 * maps, giving a batch alternative to the single-schema and single-table reads.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface MigrationAssessmentMetaDataService {

    List<MigrationAssessmentInfo> getSchemaInfo(Long assessmentId, List<String> schemaList, String databaseName);

    List<HashMap<String, String>> getTableDdl(String schemaName);

    /**
     * The single-table row and size reads return a boxed Long, so callers must handle a possible
     * null before unboxing.
     */
    Long getTableRow(String schemaName, String tableName);

    Long getTableSize(String schemaName, String tableName);

    String getColunmInfo(String schemaName, String tableName);

    List<HashMap<String, String>> getPrimaryKeys(String schemaName);

    List<HashMap<String, String>> getUniqueKeys(String schemaName);

    List<HashMap<String, String>> getForeignKeys(String schemaName);

    List<HashMap<String, String>> getIndexes(String schemaName);

    /**
     * Several listing methods take the schemaName to list.
     */
    List<HashMap<String, String>> getComments(String schemaName);

    List<HashMap<String, String>> getProcedures(String schemaName);

    List<HashMap<String, String>> getFunctions(String schemaName);

    List<HashMap<String, String>> getViews(String schemaName);

    List<HashMap<String, String>> getTriggers(String schemaName);

    List<HashMap<String, String>> getEvents(String schemaName);

    List<HashMap<String, String>> getSequences(String schemaName);

    List<HashMap<String, String>> getBigTableInfo(String schemaName);

    List<HashMap<String, String>> getPartitionInfo(String schemaName);

    List<HashMap<String, String>> getUsers();

    List<HashMap<String, String>> getRoles();

    /**
     * Takes a schema name.
     */
    List<HashMap<String, String>> getTaleSpace(String schemaName);

    MigrationAssessment getDbInfo(String databaseName);

    Object getSourceSchema();

    /**
     * Each type count takes the full list of schema names and returns a boxed Integer; the user
     * and role counts take the same list, even though getUsers and getRoles take no schema at all.
     */
    Integer getTableTypeCount(List<String> schemaList);

    Integer getProceduresTypeCount(List<String> schemaList);

    Integer getFunctionsTypeCount(List<String> schemaList);

    Integer getViewsTypeCount(List<String> schemaList);

    Integer getTriggersTypeCount(List<String> schemaList);

    Integer getEventsTypeCount(List<String> schemaList);

    Integer getBigTableInfoTypeCount(List<String> schemaList);

    Integer getPartitionInfoTypeCount(List<String> schemaList);

    Integer getUserTypeCount(List<String> schemaList);

    Integer getRoleTypeCount(List<String> schemaList);

    Integer getTableSpaceTypeCount(List<String> schemaList);

    Integer getSequenceTypeCount(List<String> schemaList);

    int getMaxConnectionsForDataSource();

    /**
     * 获取评估的难易程度
     *
     * @param migrationTmps
     */
    DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmps);

    //批量查询源端数据
    List<HashMap<String, String>> getAllTableDdlBySchemasParallel(List<String> schemaList);
    /**
     * Batch counterparts of getTableRow, getTableSize and getColunmInfo: a single call covers many
     * schemas and returns a String-keyed map instead of one call per table.
     */
    public Map<String, Long> getTableRowsBatchBySchemas(List<String> schemaList);

    public Map<String, Long> getTableSizesBatchBySchemas(List<String> schemaList);

    public Map<String, String> getColumnInfosBatchBySchemas(List<String> schemaList);
    /**
     * Each of these maps a String key to the same list-of-HashMap shape that the matching
     * single-schema method returns.
     */
    Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(List<String> schemaList);
    Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(List<String> schemaList);
    Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(List<String> schemaList);
    Map<String, List<HashMap<String, String>>> getIndexesBySchemas(List<String> schemaList);
    Map<String, List<HashMap<String, String>>> getCommentsBySchemas(List<String> schemaList);
    /**
     * Returns a single String for one schema rather than a list.
     */
    public String checkBigColumn(String srcField);
    /**
     * 查询约束信息
     * @param schemaList schema名称列表
     * @param schemaGroupedDdlMap 表名到schema名的映射
     * @return 表名到约束信息列表的映射
     */
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(
            List<String> schemaList,
            Map<String, Map<String, String>> schemaGroupedDdlMap);




}
