/*
 * Lombok @Data bean for one partitioned-table row; rowCount and spaceUsed are held as text, and
 * hasSubPartition is a boxed Boolean that may be null.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class PartitionTable {
    private Integer index;

    private String tableName;

    private String rowCount;

    private String spaceUsed;

    private String partitionType;

    private Boolean hasSubPartition;

    private Integer partitionCount;
}
