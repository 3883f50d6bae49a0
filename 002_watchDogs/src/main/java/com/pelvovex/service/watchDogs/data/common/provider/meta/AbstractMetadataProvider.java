/*
 * Base class of the products' metadata providers. It keeps the factory the provider came from and
 * supplies the parts that work the same way over plain JDBC: the field query of a table, the
 * column descriptions of a SELECT read from its ResultSetMetaData, and table, column and
 * primary-key metadata read through DatabaseMetaData, which a product overrides where its own
 * catalogue gives better answers. The migration-assessment lookups of this interface are served by
 * MigrationAssessmentMetaDataProvider, so here they report nothing: empty lists and maps, or null.
 */
package com.pelvovex.service.watchDogs.data.common.provider.meta;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.ColumnDescription;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentBigTableInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentObjectInfo;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessmentPartitionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 元数据查询提供者基类
 */
public abstract class AbstractMetadataProvider extends AbstractCommonProvider implements MetadataProvider {

    protected AbstractMetadataProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    /**
     * 获取查询表全部字段的SQL
     */
    protected String getTableFieldsQuerySQL(String schemaName, String tableName) {
        // This is a SELECT * over the product-quoted schema and table. Its result-set metadata is
        // what getSelectSqlColumnMeta reads.
        return "SELECT * FROM " + getProductType().quoteSchemaTableName(schemaName, tableName);
    }

    /**
     * 执行查询语句并从结果集元数据中读取字段描述
     */
    protected List<ColumnDescription> getSelectSqlColumnMeta(Connection connection, String querySQL) {
        List<ColumnDescription> ret = new ArrayList<>();
        try (Statement st = connection.createStatement()) {
            // Only the column metadata is needed, so the driver is asked for at most one row. The
            // query itself still runs on the database.
            st.setMaxRows(1);
            try (ResultSet rs = st.executeQuery(querySQL)) {
                ResultSetMetaData m = rs.getMetaData();
                int columns = m.getColumnCount();
                for (int i = 1; i <= columns; i++) {
                    ColumnDescription cd = new ColumnDescription();
                    cd.setFieldName(m.getColumnName(i));
                    cd.setLabelName(m.getColumnLabel(i));
                    cd.setFieldType(m.getColumnType(i));
                    cd.setFieldTypeName(m.getColumnTypeName(i));
                    cd.setFiledTypeClassName(m.getColumnClassName(i));
                    cd.setDisplaySize(m.getColumnDisplaySize(i));
                    cd.setPrecisionSize(m.getPrecision(i));
                    cd.setScaleSize(m.getScale(i));
                    cd.setAutoIncrement(m.isAutoIncrement(i));
                    // isNullable returns columnNoNulls, columnNullable or columnNullableUnknown.
                    // Only columnNoNulls counts as not nullable, so a column of unknown
                    // nullability is reported as nullable.
                    cd.setNullable(m.isNullable(i) != ResultSetMetaData.columnNoNulls);
                    cd.setSigned(m.isSigned(i));
                    cd.setProductType(getProductType());
                    ret.add(cd);
                }
            }
            // Statement and result set are closed by try-with-resources. The connection stays open
            // and belongs to the caller, and any SQLException is rethrown unchecked.
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过JDBC元数据查询表信息，表不存在时返回null
     */
    @Override
    public TableDescription queryTableMeta(Connection connection, String schemaName, String tableName) {
        // The lookup uses the connection's current catalog and passes tableName as a pattern, so
        // "_" or "%" in a name can match other tables. Only the first returned row is used.
        try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), schemaName, tableName, null)) {
            if (tables.next()) {
                TableDescription td = new TableDescription();
                td.setSchemaName(schemaName);
                td.setTableName(tableName);
                td.setRemarks(tables.getString("REMARKS"));
                String tableType = tables.getString("TABLE_TYPE");
                // Any table type other than VIEW is reported as TABLE, for example SYSTEM TABLE.
                td.setTableType("VIEW".equalsIgnoreCase(tableType) ? "VIEW" : "TABLE");
                return td;
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 字段类型取自查询语句的结果集元数据，注释与默认值取自JDBC元数据
     */
    @Override
    public List<ColumnDescription> queryTableColumnMeta(Connection connection, String schemaName, String tableName) {
        // The column list and types come from the SELECT. JDBC column metadata only adds remarks
        // and defaults, to entries whose field name matches exactly and case-sensitively. Columns
        // absent from getColumns keep null remarks and defaults.
        List<ColumnDescription> ret = querySelectSqlColumnMeta(connection, getTableFieldsQuerySQL(schemaName, tableName));
        try (ResultSet columns = connection.getMetaData().getColumns(connection.getCatalog(), schemaName, tableName, null)) {
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                // The loop has no break, so every description with a matching name gets the
                // values, including duplicates.
                for (ColumnDescription cd : ret) {
                    if (columnName.equals(cd.getFieldName())) {
                        cd.setRemarks(columns.getString("REMARKS"));
                        cd.setDefaultValue(columns.getString("COLUMN_DEF"));
                    }
                }
            }
            return ret;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过JDBC元数据查询主键字段，按主键内序号排列
     */
    @Override
    public List<String> queryTablePrimaryKeys(Connection connection, String schemaName, String tableName) {
        DatabaseMetaData metaData;
        // The TreeMap is keyed by KEY_SEQ, so columns come out in their position inside the key
        // whatever order the driver returns them. For example, rows (2, B) and (1, A) give [A, B].
        Map<Short, String> keys = new TreeMap<>();
        try {
            metaData = connection.getMetaData();
            try (ResultSet primaryKeys = metaData.getPrimaryKeys(connection.getCatalog(), schemaName, tableName)) {
                while (primaryKeys.next()) {
                    keys.put(primaryKeys.getShort("KEY_SEQ"), primaryKeys.getString("COLUMN_NAME"));
                }
            }
            return new ArrayList<>(keys.values());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过JDBC元数据查询指定Schema下的所有表名
     */
    public List<String> queryTableList(Connection connection, String schemaName) {
        List<String> result = new ArrayList<>();
        // Only the type TABLE is asked for, so views are not listed. The catalog is the
        // connection's current one.
        try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), schemaName, null, new String[]{"TABLE"})) {
            while (tables.next()) {
                result.add(tables.getString("TABLE_NAME"));
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 迁移评估由MigrationAssessmentMetaDataProvider提供，此处不提供
     */
    @Override
    public List<String> getSourceSchema(Connection connection, String schemaName) {
        // The empty lists returned by this and the following lookups let callers iterate without a
        // null check.
        return Collections.emptyList();
    }

    @Override
    public List<MigrationAssessmentInfo> getAssessmentInfos(Connection connection, Long dataCenterId, List<String> sourceSchemaList) {
        return Collections.emptyList();
    }

    @Override
    public List<MigrationAssessmentObjectInfo> getAssessmentObjectInfos(Connection connection, Map<Long, String> idSchemaMap) {
        return Collections.emptyList();
    }

    @Override
    public List<MigrationAssessmentBigTableInfo> getAssessmentBigTableInfo(Connection connection, Map<Long, String> idSchemaMap) {
        return Collections.emptyList();
    }

    @Override
    public List<MigrationAssessmentPartitionInfo> getAssessmentPartitionInfo(Connection connection, Map<Long, String> idSchemaMap) {
        return Collections.emptyList();
    }

    @Override
    public MigrationAssessment getDbInfo(Connection connection) {
        // Unlike the other lookups, this one returns null, so callers must check before use.
        return null;
    }

    @Override
    public HashMap<String, String> getTableDdl(Connection connection, String schemaName) {
        // A new mutable map is returned on each call.
        return new HashMap<>();
    }
}
