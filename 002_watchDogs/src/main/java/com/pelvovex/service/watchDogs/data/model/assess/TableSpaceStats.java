/*
 * Lombok @Data bean naming one tablespace with its occupied size and data file.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class TableSpaceStats {
    private String tableSpaceName;

    private String occupiedSize;

    private String dataFile;
}
