/*
 * Supplies the fallback MigrationAssessmentMetaDataProvider. Every method ignores its arguments,
 * reads nothing through the connection and returns a fixed value: an empty list or map, 0, 0L, an
 * empty String or null. The constructor only forwards the factory provider to
 * AbstractCommonProvider, and the class declares no fields. Because the results are fixed, a
 * caller sees no difference between a database with nothing to report and one routed to this
 * class.
 */
package com.pelvovex.service.watchDogs.data.common.provider.migration;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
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
 * Overrides none of the interface's default methods. So getSequences, getUsers, getRoles and
 * getTableSpace return the interface's empty list here, and getUserTypeCount, getRoleTypeCount,
 * getTableSpaceTypeCount and getSequenceTypeCount return 0.
 */
public class DefaultMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {


    public DefaultMigrationAssessmentMetaDataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public List<MigrationAssessmentInfo> getSchemaInfo(Connection connection, Long assessmentId, List<String> schemaList, String databaseName) {
        // Collections.emptyList() is immutable, so a caller that adds to this result gets
        // UnsupportedOperationException and must first copy it into a new list. The same holds for
        // every list returned below.
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getTableDdl(Connection connection, String schemaName) {
        return Collections.emptyList();
    }

    @Override
    public Long getTableRow(Connection connection, String schemaName, String tableName) throws SQLException {
        // Returns 0L without touching the connection. The SQLException in the signature is never
        // thrown here, yet callers must still handle it because the declaration requires it.
        return 0L;
    }

    @Override
    public Long getTableSize(Connection connection, String schemaName, String tableName) throws SQLException {
        return 0L;
    }

    @Override
    public String getColunmInfo(Connection connection, String schemaName, String tableName) {
        // Returns an empty String rather than null, so String methods can be called on the result
        // without a null check.
        return "";
    }

    @Override
    public List<HashMap<String, String>> getPrimaryKeys(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getUniqueKeys(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getForeignKeys(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getIndexes(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getComments(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getProcedures(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getFunctions(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getViews(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getTriggers(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getEvents(Connection connection, String schemaName) throws SQLException {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getBigTableInfo(Connection connection, String schemaName) {
        return Collections.emptyList();
    }

    @Override
    public List<HashMap<String, String>> getPartitionInfo(Connection connection, String schemaName) {
        return Collections.emptyList();
    }

    @Override
    public MigrationAssessment getDbInfo(Connection connection, String databaseName) {
        // Returns null, so a caller must test the result before reading any MigrationAssessment
        // field, or it throws NullPointerException.
        return null;
    }

    @Override
    public Object getSourceSchema(Connection connection) {
        // Also returns null. Because the declared type is Object, casting this result still
        // succeeds, and the failure shows only on first use.
        return null;
    }

    @Override
    public Integer getTableTypeCount(Connection connection, List<String> schemaNames) {
        // Each count method here returns a boxed 0, never null, for any schema list, including an
        // empty or null one.
        return 0;
    }

    @Override
    public Integer getProceduresTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public Integer getFunctionsTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public Integer getViewsTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public Integer getTriggersTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public Integer getEventsTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
        return 0;
    }

    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        // Returns primitive 0, which a caller cannot tell apart from a data source that reports
        // zero connections.
        return 0;
    }

    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        // Returns null, not an empty DifficultyMigrationVo, for any list, even a non-empty one.
        return null;
    }

    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Long> getTableRowsBatchBySchemas(Connection connection, List<String> schemaList) {
        // Collections.emptyMap() is immutable and holds no keys, so get on a key such as S1.T1
        // returns null and a put throws UnsupportedOperationException. The batch methods below
        // behave alike.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Long> getTableSizesBatchBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getColumnInfosBatchBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getIndexesBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getCommentsBySchemas(Connection connection, List<String> schemaList) {
        return Collections.emptyMap();
    }

    @Override
    public String checkBigColumn(String srcField) {
        // Returns an empty String for every srcField, null included.
        return "";
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(Connection connection, List<String> schemaList, Map<String, Map<String, String>> schemaGroupedDdlMap) {
        // Ignores schemaGroupedDdlMap as well as the schema list and returns the shared empty map.
        return Collections.emptyMap();
    }
}
