/*
 * Mutable per-node snapshot of global counters, built only from Lombok getters and setters. There
 * is no equals or hashCode, so two instances compare by identity. Several counters are held as
 * strings, sizes and memory as doubles, and createTime also as a string.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GlobalInfo {

    private int clusterId;
    private int nodeId;
    private String nodeIp;
    private String requestNum;
    private int buffNum;
    private String diskReadNum;
    private double diskReadSize;
    private String diskWriteNum;
    private double diskWriteSize;
    private String minTransitionId;
    private double memoryGlobal;
    private Long resendNum;
    private String allModiNum;
    private String cmitModiNum;
    private String undoModiNum;
    private String createTime;

    // nodeIp is left out of the text form
    @Override
    public String toString() {
        // Only createTime is wrapped in single quotes; unset string fields and a null resendNum
        // print as the text null.
        return "GlobalInfo{clusterId=" + clusterId + ", nodeId=" + nodeId + ", requestNum=" + requestNum
                + ", buffNum=" + buffNum + ", diskReadNum=" + diskReadNum + ", diskReadSize=" + diskReadSize
                + ", diskWriteNum=" + diskWriteNum + ", diskWriteSize=" + diskWriteSize + ", minTransitionId="
                + minTransitionId + ", memoryGlobal=" + memoryGlobal + ", resendNum=" + resendNum
                + ", allModiNum=" + allModiNum + ", cmitModiNum=" + cmitModiNum + ", undoModiNum=" + undoModiNum
                + ", createTime='" + createTime + '\'' + '}';
    }
}
