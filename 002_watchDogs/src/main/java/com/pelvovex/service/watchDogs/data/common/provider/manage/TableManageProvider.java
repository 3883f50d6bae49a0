/*
 * Declares two table operations, each addressed by a schema name and a table name.
 */
package com.pelvovex.service.watchDogs.data.common.provider.manage;

public interface TableManageProvider {
    void truncateTableData(String schemaName, String tableName);

    void dropTable(String schemaName, String tableName);

}
