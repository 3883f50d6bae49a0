/*
 * Serves the metadata queries of a migration assessment against one DataSource, passing each
 * request to a provider that a product factory builds once when the object is constructed. Nearly
 * every method follows the same steps: borrow a connection, call the matching provider method with
 * it and the caller's arguments, and return the provider's result unchanged. The connection is
 * closed as soon as that call ends, so nothing is kept between calls, and the only state the
 * methods share is the final data source and provider. Checked SQLExceptions leave as
 * RuntimeExceptions. Two methods compute from their arguments alone and never open a connection.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * No method here depends on an earlier call having been made; the one input that must be prepared
 * in advance is the grouped DDL map that callers pass to getConstraintBySchemas.
 */
public class MigrationAssessmentMetaDataServiceImpl implements MigrationAssessmentMetaDataService {

    /**
     * Hands out a fresh connection for every database-backed call, so concurrent callers each hold
     * their own connection only while their provider call runs.
     */
    private final DataSource dataSource;

    /**
     * Assigned once in the constructor and never replaced, so every query for the life of this
     * object goes to the same product-specific implementation picked for this data source.
     */
    private final MigrationAssessmentMetaDataProvider migrationAssessmentMetaDataProvider;

    private ProductFactoryProvider factoryProvider;

    public MigrationAssessmentMetaDataServiceImpl(DataSource dataSource) {
        this.dataSource = dataSource;

        // The factory is resolved from the data source itself, so any exception from that lookup
        // surfaces at construction rather than on the first query.
        ProductFactoryProvider factoryProvider = ProductProviderFactory.newProvider(dataSource);
        this.migrationAssessmentMetaDataProvider = factoryProvider.createMigrationAssessmentMetaDataProvider();
    }

    @Override
    public List<MigrationAssessmentInfo> getSchemaInfo(Long assessmentId, List<String> schemaList,
                                                       String databaseName) {
        // Pattern used throughout: try-with-resources closes the connection once the provider
        // returns or throws, so the provider must read everything it needs before returning,
        // because anything still tied to the connection is unusable afterwards. If both the body
        // and close() throw, the close exception is attached as suppressed to the first one.
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getSchemaInfo(connection, assessmentId, schemaList, databaseName);
        } catch (SQLException se) {
            // Wraps the checked exception, including failures from getConnection() and close(), in
            // an unchecked one with the original as its cause, so service callers need no throws
            // clause. RuntimeExceptions from the provider are not caught and pass through
            // unchanged after the connection is closed.
            throw new RuntimeException(se);
        }
    }

    /**
     * Takes one connection per schema; to cover many schemas, getAllTableDdlBySchemasParallel
     * passes the whole list to the provider over a single connection.
     */
    public List<HashMap<String, String>> getTableDdl(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableDdl(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Each single-table lookup acquires its own connection, so looping over N tables costs N
     * acquisitions; for whole schemas, getTableRowsBatchBySchemas returns one map through a single
     * connection.
     */
    public Long getTableRow(String schemaName, String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableRow(connection, schemaName, tableName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Per-table counterpart of getTableSizesBatchBySchemas; each call opens and closes its own
     * connection, exactly like getTableRow.
     */
    public Long getTableSize(String schemaName, String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableSize(connection, schemaName, tableName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Returns the provider's column description for one table as a single string;
     * getColumnInfosBatchBySchemas returns a map of such strings for whole schemas.
     */
    public String getColunmInfo(String schemaName, String tableName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getColunmInfo(connection, schemaName, tableName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * The primary key, unique key, foreign key, index and comment lookups share one shape: a list
     * of string-to-string rows for one schema, whose keys are chosen by the provider and not
     * checked here.
     */
    public List<HashMap<String, String>> getPrimaryKeys(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getPrimaryKeys(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    public List<HashMap<String, String>> getUniqueKeys(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getUniqueKeys(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    public List<HashMap<String, String>> getForeignKeys(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getForeignKeys(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    public List<HashMap<String, String>> getIndexes(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getIndexes(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Each BySchemas variant further down returns the same kind of row lists, grouped in a map,
     * from a single connection.
     */
    public List<HashMap<String, String>> getComments(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getComments(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * The object-type lookups from here to getPartitionInfo all take one schema name and return
     * the provider's rows untouched; this class does not filter, sort or merge them.
     */
    @Override
    public List<HashMap<String, String>> getProcedures(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getProcedures(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getFunctions(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getFunctions(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getViews(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getViews(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getTriggers(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTriggers(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getEvents(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getEvents(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getSequences(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getSequences(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Whatever counts as a big table is decided entirely by the provider; this method only
     * supplies the connection and the schema.
     */
    @Override
    public List<HashMap<String, String>> getBigTableInfo(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getBigTableInfo(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getPartitionInfo(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getPartitionInfo(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Users and roles are not scoped to a schema, so the provider receives the connection alone.
     */
    @Override
    public List<HashMap<String, String>> getUsers() {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getUsers(connection);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public List<HashMap<String, String>> getRoles() {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getRoles(connection);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * The service-facing name differs from the provider method it calls: callers use getTaleSpace,
     * and the provider side is getTableSpace.
     */
    @Override
    public List<HashMap<String, String>> getTaleSpace(String schemaName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableSpace(connection, schemaName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Returns the MigrationAssessment the provider builds for the named database; this method adds
     * no fields of its own.
     */
    @Override
    public MigrationAssessment getDbInfo(String databaseName) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getDbInfo(connection, databaseName);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Declared as Object, so callers must cast the result to whatever type the active provider
     * returns.
     */
    @Override
    public Object getSourceSchema() {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getSourceSchema(connection);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Each TypeCount method forwards the whole schema list in one call over one connection and
     * returns the provider's Integer unchanged. With an empty list, the result is whatever the
     * provider yields for no schemas.
     */
    @Override
    public Integer getTableTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getProceduresTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getProceduresTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getFunctionsTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getFunctionsTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getViewsTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getViewsTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getTriggersTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTriggersTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getEventsTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getEventsTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getBigTableInfoTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getBigTableInfoTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getPartitionInfoTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getPartitionInfoTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Takes a schema list even though getUsers does not; the list is forwarded unchanged and its
     * meaning is left to the provider.
     */
    @Override
    public Integer getUserTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getUserTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getRoleTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getRoleTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getTableSpaceTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableSpaceTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    @Override
    public Integer getSequenceTypeCount(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getSequenceTypeCount(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Needs a live connection to query the source for its limit; that connection is released
     * before the primitive value reaches the caller.
     */
    @Override
    public int getMaxConnectionsForDataSource() {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getMaxConnectionsForDataSource(connection);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Opens no connection: the provider builds the difficulty summary from the given list alone,
     * so the data source is not touched by this call.
     */
    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        return migrationAssessmentMetaDataProvider.getDifficultyMigration(migrationTmpList);
    }

    /**
     * Passes a single connection to the provider for the whole schema list; any parallel work
     * happens inside the provider, and the connection stays open until that entire call returns.
     */
    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getAllTableDdlBySchemasParallel(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getTableRow: one connection for all schemas in the list instead of one per
     * table, returned as a map of counts.
     */
    @Override
    public Map<String, Long> getTableRowsBatchBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableRowsBatchBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getTableSize, following the same single-connection pattern as
     * getTableRowsBatchBySchemas.
     */
    @Override
    public Map<String, Long> getTableSizesBatchBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getTableSizesBatchBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getColunmInfo, returning the provider's strings in a map and borrowing only
     * one connection for the whole list.
     */
    @Override
    public Map<String, String> getColumnInfosBatchBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getColumnInfosBatchBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Same row lists as getPrimaryKeys, grouped in a map for every listed schema and fetched over
     * one connection rather than one per schema.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getPrimaryKeysBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getPrimaryKeysBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getUniqueKeys with the same single-connection behaviour.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getUniqueKeysBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getUniqueKeysBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getForeignKeys with the same single-connection behaviour.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getForeignKeysBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getForeignKeysBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getIndexes with the same single-connection behaviour.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getIndexesBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getIndexesBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Batch form of getComments with the same single-connection behaviour.
     */
    @Override
    public Map<String, List<HashMap<String, String>>> getCommentsBySchemas(List<String> schemaList) {
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getCommentsBySchemas(connection, schemaList);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }

    /**
     * Pure delegation with no connection: the result for the given field text comes entirely from
     * the provider.
     */
    @Override
    public String checkBigColumn(String srcField) {
        return migrationAssessmentMetaDataProvider.checkBigColumn(srcField);
    }

    @Override
    public Map<String, List<HashMap<String, String>>> getConstraintBySchemas(List<String> schemaList,
        Map<String, Map<String, String>> schemaGroupedDdlMap) {
        // schemaGroupedDdlMap is passed through unchanged together with the connection, so callers
        // must build it before this call; this class does not check that it covers every schema in
        // schemaList.
        try (Connection connection = dataSource.getConnection()) {
            return migrationAssessmentMetaDataProvider.getConstraintBySchemas(connection, schemaList,
                schemaGroupedDdlMap);
        } catch (SQLException se) {
            throw new RuntimeException(se);
        }
    }
}
