/*
 * Lombok bean pairing a database id and name with a count, num.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DbSessionWarningAndEI {
    private Integer db_id;
    private String db_name;
    private Integer num;
}
