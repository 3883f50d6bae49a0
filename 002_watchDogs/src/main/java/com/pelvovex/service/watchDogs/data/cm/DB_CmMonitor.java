/*
 * One stored monitor sample of a cluster node; the resend message count is compared between the
 * two most recent samples.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DB_CmMonitor {

    private Long cid;//集群id
    private Long nodeId;//节点id
    private Long resendMsgNum;//重发消息数
    private String time;//采集时间
}
