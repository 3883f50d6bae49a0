/*
 * One table row of a cluster with its valid flag and the names of its database, user and schema,
 * for the invalid-object check. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DB_Valid_Table {

    private String table_id;
    private String table_name;
    private String valid;
    private String db_name;
    private String user_name;
    private String schema_name;
}
