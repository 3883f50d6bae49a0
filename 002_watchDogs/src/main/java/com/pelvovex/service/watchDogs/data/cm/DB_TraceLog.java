/*
 * Plain record of one trace entry: the cname, node and database ids, a trace type, a Timestamp and
 * the text, with Lombok-generated accessors, equality and both constructors.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DB_TraceLog {

    private String cname;
    private Integer nodeId;
    private Integer dbId;
    private String traceType;
    private Timestamp time;
    private String traceStr;
}
