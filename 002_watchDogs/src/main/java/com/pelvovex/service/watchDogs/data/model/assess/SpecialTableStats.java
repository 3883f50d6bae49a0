/*
 * Lombok @Data bean of three table counts held as strings, nested in TableStats.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class SpecialTableStats {
    private String bigDataTableCount;

    private String bigColumnTableCount;

    private String partitionTableCount;
}
