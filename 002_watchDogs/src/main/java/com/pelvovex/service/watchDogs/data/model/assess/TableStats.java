/*
 * Lombok @Data bean of table totals; tableCount is an Integer while the other totals are strings.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class TableStats {
    private Integer tableCount;

    private String totalRows;

    private String totalSize;

    private SpecialTableStats specialTables;
}
