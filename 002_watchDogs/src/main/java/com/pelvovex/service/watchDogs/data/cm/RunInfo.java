/*
 * Groups a node's runtime counters with the time they were taken; Lombok generates accessors,
 * equals, hashCode and an all-field constructor in declaration order.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.sql.Timestamp;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RunInfo {
    private Long cid;
    private Integer nodeid;
    private Long REQ_N;
    private Long BUFF_R_N;
    private Long DISK_R_N;
    private Long DISK_W_N;
    private Long NET_R_BYTES;
    private Long NET_W_BYTES;
    private Long MAX_TRANS_ID;
    private Timestamp time;
}
