/*
 * Describes one cluster node as a mutable bean of fifteen nullable fields: name, id, address and
 * port, type and state, counters, load, the lpu values, a store weight, a dead time and the
 * v-prefixed pair. Several counters, the port and the load are kept as strings, so they are stored
 * and compared exactly as text. equals, hashCode and toString all walk every field, so the whole
 * record decides identity, not just nodeId.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.sql.Timestamp;

/**
 * 集群节点信息
 */
public class DB_SysClusters {
    /**
     * Because the getter is named getCName, the JavaBeans naming rule reports the property as
     * CName, not cName, since both letters after get are capitals. The same holds for VName and
     * VTime, so anything that binds these fields by property name must use the capitalised form.
     */
    private String cName;

    private Long nodeId;

    private String nodeIp;

    /**
     * A String, so equality is textual and nothing here parses it or checks its range.
     */
    private String nodePort;

    private String nodeType;

    private String nodeState;

    /**
     * storeNum, majorNum and cpuLoad are text like nodePort. For equals and hashCode, "1" and "01"
     * are different values.
     */
    private String storeNum;

    private String majorNum;

    private String cpuLoad;

    private Integer lpu;

    private Integer lpuNum;

    private Integer storeWeight;

    /**
     * A Timestamp, so equality also compares its nanosecond part. A null means it was not set.
     */
    private Timestamp deadTime;

    private String vName;

    private String vTime;

    public String getCName() {
        return cName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public String getNodePort() {
        return nodePort;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getNodeState() {
        return nodeState;
    }

    public String getStoreNum() {
        return storeNum;
    }

    public String getMajorNum() {
        return majorNum;
    }

    public String getCpuLoad() {
        return cpuLoad;
    }

    public Integer getLpu() {
        return lpu;
    }

    public Integer getLpuNum() {
        return lpuNum;
    }

    public Integer getStoreWeight() {
        return storeWeight;
    }

    public Timestamp getDeadTime() {
        return deadTime;
    }

    public String getVName() {
        return vName;
    }

    public String getVTime() {
        return vTime;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public void setNodePort(String nodePort) {
        this.nodePort = nodePort;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public void setNodeState(String nodeState) {
        this.nodeState = nodeState;
    }

    public void setStoreNum(String storeNum) {
        this.storeNum = storeNum;
    }

    public void setMajorNum(String majorNum) {
        this.majorNum = majorNum;
    }

    public void setCpuLoad(String cpuLoad) {
        this.cpuLoad = cpuLoad;
    }

    public void setLpu(Integer lpu) {
        this.lpu = lpu;
    }

    public void setLpuNum(Integer lpuNum) {
        this.lpuNum = lpuNum;
    }

    public void setStoreWeight(Integer storeWeight) {
        this.storeWeight = storeWeight;
    }

    public void setDeadTime(Timestamp deadTime) {
        this.deadTime = deadTime;
    }

    public void setVName(String vName) {
        this.vName = vName;
    }

    public void setVTime(String vTime) {
        this.vTime = vTime;
    }

    /**
     * Compares the four boxed number fields first and then the eleven text and time fields,
     * stopping at the first mismatch. Nulls match only nulls. Because nodeState and cpuLoad are
     * part of the comparison, two snapshots of one node taken at different moments are usually
     * unequal, so this cannot deduplicate nodes by nodeId alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DB_SysClusters)) return false;
        final DB_SysClusters other = (DB_SysClusters) o;
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$nodeId = this.getNodeId();
        final java.lang.Object other$nodeId = other.getNodeId();
        if (this$nodeId == null ? other$nodeId != null : !this$nodeId.equals(other$nodeId)) return false;
        final java.lang.Object this$lpu = this.getLpu();
        final java.lang.Object other$lpu = other.getLpu();
        if (this$lpu == null ? other$lpu != null : !this$lpu.equals(other$lpu)) return false;
        final java.lang.Object this$lpuNum = this.getLpuNum();
        final java.lang.Object other$lpuNum = other.getLpuNum();
        if (this$lpuNum == null ? other$lpuNum != null : !this$lpuNum.equals(other$lpuNum)) return false;
        final java.lang.Object this$storeWeight = this.getStoreWeight();
        final java.lang.Object other$storeWeight = other.getStoreWeight();
        if (this$storeWeight == null ? other$storeWeight != null : !this$storeWeight.equals(other$storeWeight))
            return false;
        final java.lang.Object this$cName = this.getCName();
        final java.lang.Object other$cName = other.getCName();
        if (this$cName == null ? other$cName != null : !this$cName.equals(other$cName)) return false;
        final java.lang.Object this$nodeIp = this.getNodeIp();
        final java.lang.Object other$nodeIp = other.getNodeIp();
        if (this$nodeIp == null ? other$nodeIp != null : !this$nodeIp.equals(other$nodeIp)) return false;
        final java.lang.Object this$nodePort = this.getNodePort();
        final java.lang.Object other$nodePort = other.getNodePort();
        if (this$nodePort == null ? other$nodePort != null : !this$nodePort.equals(other$nodePort)) return false;
        final java.lang.Object this$nodeType = this.getNodeType();
        final java.lang.Object other$nodeType = other.getNodeType();
        if (this$nodeType == null ? other$nodeType != null : !this$nodeType.equals(other$nodeType)) return false;
        final java.lang.Object this$nodeState = this.getNodeState();
        final java.lang.Object other$nodeState = other.getNodeState();
        if (this$nodeState == null ? other$nodeState != null : !this$nodeState.equals(other$nodeState)) return false;
        final java.lang.Object this$storeNum = this.getStoreNum();
        final java.lang.Object other$storeNum = other.getStoreNum();
        if (this$storeNum == null ? other$storeNum != null : !this$storeNum.equals(other$storeNum)) return false;
        final java.lang.Object this$majorNum = this.getMajorNum();
        final java.lang.Object other$majorNum = other.getMajorNum();
        if (this$majorNum == null ? other$majorNum != null : !this$majorNum.equals(other$majorNum)) return false;
        final java.lang.Object this$cpuLoad = this.getCpuLoad();
        final java.lang.Object other$cpuLoad = other.getCpuLoad();
        if (this$cpuLoad == null ? other$cpuLoad != null : !this$cpuLoad.equals(other$cpuLoad)) return false;
        final java.lang.Object this$deadTime = this.getDeadTime();
        final java.lang.Object other$deadTime = other.getDeadTime();
        if (this$deadTime == null ? other$deadTime != null : !this$deadTime.equals(other$deadTime)) return false;
        final java.lang.Object this$vName = this.getVName();
        final java.lang.Object other$vName = other.getVName();
        if (this$vName == null ? other$vName != null : !this$vName.equals(other$vName)) return false;
        final java.lang.Object this$vTime = this.getVTime();
        final java.lang.Object other$vTime = other.getVTime();
        if (this$vTime == null ? other$vTime != null : !this$vTime.equals(other$vTime)) return false;
        return true;
    }

    /**
     * equals calls this on the other object, so a subclass that narrows it keeps equality
     * symmetric.
     */
    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof DB_SysClusters;
    }

    /**
     * Folds the fields in the same order as equals: each step is result * 59 plus the field's
     * hash, or 43 for null, and int overflow wraps without error. Since every field feeds in,
     * updating nodeState or cpuLoad on an instance already used as a HashMap key or stored in a
     * HashSet moves it to another bucket. Lookups then miss it.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $nodeId = this.getNodeId();
        result = result * PRIME + ($nodeId == null ? 43 : $nodeId.hashCode());
        final java.lang.Object $lpu = this.getLpu();
        result = result * PRIME + ($lpu == null ? 43 : $lpu.hashCode());
        final java.lang.Object $lpuNum = this.getLpuNum();
        result = result * PRIME + ($lpuNum == null ? 43 : $lpuNum.hashCode());
        final java.lang.Object $storeWeight = this.getStoreWeight();
        result = result * PRIME + ($storeWeight == null ? 43 : $storeWeight.hashCode());
        final java.lang.Object $cName = this.getCName();
        result = result * PRIME + ($cName == null ? 43 : $cName.hashCode());
        final java.lang.Object $nodeIp = this.getNodeIp();
        result = result * PRIME + ($nodeIp == null ? 43 : $nodeIp.hashCode());
        final java.lang.Object $nodePort = this.getNodePort();
        result = result * PRIME + ($nodePort == null ? 43 : $nodePort.hashCode());
        final java.lang.Object $nodeType = this.getNodeType();
        result = result * PRIME + ($nodeType == null ? 43 : $nodeType.hashCode());
        final java.lang.Object $nodeState = this.getNodeState();
        result = result * PRIME + ($nodeState == null ? 43 : $nodeState.hashCode());
        final java.lang.Object $storeNum = this.getStoreNum();
        result = result * PRIME + ($storeNum == null ? 43 : $storeNum.hashCode());
        final java.lang.Object $majorNum = this.getMajorNum();
        result = result * PRIME + ($majorNum == null ? 43 : $majorNum.hashCode());
        final java.lang.Object $cpuLoad = this.getCpuLoad();
        result = result * PRIME + ($cpuLoad == null ? 43 : $cpuLoad.hashCode());
        final java.lang.Object $deadTime = this.getDeadTime();
        result = result * PRIME + ($deadTime == null ? 43 : $deadTime.hashCode());
        final java.lang.Object $vName = this.getVName();
        result = result * PRIME + ($vName == null ? 43 : $vName.hashCode());
        final java.lang.Object $vTime = this.getVTime();
        result = result * PRIME + ($vTime == null ? 43 : $vTime.hashCode());
        return result;
    }

    /**
     * Prints each field under its field name, so cName and vName appear with a lower-case first
     * letter even though the getters expose CName and VName.
     */
    @Override
    public java.lang.String toString() {
        return "DB_SysClusters(cName=" + this.getCName() + ", nodeId=" + this.getNodeId() + ", nodeIp=" + this.getNodeIp() + ", nodePort=" + this.getNodePort() + ", nodeType=" + this.getNodeType() + ", nodeState=" + this.getNodeState() + ", storeNum=" + this.getStoreNum() + ", majorNum=" + this.getMajorNum() + ", cpuLoad=" + this.getCpuLoad() + ", lpu=" + this.getLpu() + ", lpuNum=" + this.getLpuNum() + ", storeWeight=" + this.getStoreWeight() + ", deadTime=" + this.getDeadTime() + ", vName=" + this.getVName() + ", vTime=" + this.getVTime() + ")";
    }
}
