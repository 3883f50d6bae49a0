/*
 * A per-node record of messages resent and discarded during an outage, tagged with cluster, node
 * and LocalDateTime. Lombok supplies the accessors, constructors and builder.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MonitorData {
    //集群id
    private Long cid;
    //节点id
    private Long nodeid;
    //节点ip
    private String nodeip;
    //发生宕机重发消息数
    private Long resendMsgNum;
    //发生宕机丢弃消息数
    private Long discardMsgNum;
    //时间
    private LocalDateTime time;
}
