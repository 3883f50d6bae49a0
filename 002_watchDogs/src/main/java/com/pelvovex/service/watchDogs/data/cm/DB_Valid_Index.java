/*
 * One index row of a cluster with its valid flag, its table and its database, for the invalid-
 * object check. Lombok generates the accessors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DB_Valid_Index {

    private String index_id;
    private String index_name;
    private String valid;
    private String db_id;
    private String db_name;
    private String table_id;
    private String table_name;
}
