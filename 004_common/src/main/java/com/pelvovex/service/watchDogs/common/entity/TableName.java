/*
 * Pairs a schema name with its table names; instances are created through Lombok's builder.
 */
package com.pelvovex.service.watchDogs.common.entity;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TableName {

    String schema;

    List<String> tables;
}
