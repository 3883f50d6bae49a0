/*
 * One constraint row of a cluster with its valid flag and its table with the names of the table's
 * database, user and schema, for the invalid-object check. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DB_Valid_Cons {

    private String cons_name;
    private String valid;
    private String table_id;
    private String table_name;
    private String db_name;
    private String user_name;
    private String schema_name;
}
