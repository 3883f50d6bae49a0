/*
 * Holds one database's assessment results as lists of per-category records; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;

import lombok.Data;

@Data
public class DatabaseProfile {
    private String databaseName;
    private List<ObjectStat> objectStats;
    private List<LargeFieldTable> largeFieldTables;
    private List<PartitionTable> partitionTables;
    private List<IncompatibleObject> incompatibleObjects;
    private List<BigFieldTable> bigFieldTables;
    private List<BigDataTableStats> bigDataTableStats;
    /**
     * Invalid objects reuse the ObjectStat record type used by objectStats.
     */
    private List<ObjectStat> inValidObjects;
    private List<TableSpaceStats> tableSpaceStats;
}
