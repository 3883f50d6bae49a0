/*
 * Holds a block count for one table space on one node, naming the node by both id and IP. It
 * defines no equals or hashCode, so two instances holding the same values are still different
 * objects in sets and maps, unlike the other records here.
 */
package com.pelvovex.service.watchDogs.data.cm;

/**
 * 节点表空间块数
 */
public class DB_TableSpaceBlock {
    private Integer nodeId;
    private String  nodeIp;
    private Integer tableSpaceId;
    private String  tableSpaceName;
    private Integer blockNum;

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public Integer getTableSpaceId() {
        return tableSpaceId;
    }

    public void setTableSpaceId(Integer tableSpaceId) {
        this.tableSpaceId = tableSpaceId;
    }

    public String getTableSpaceName() {
        return tableSpaceName;
    }

    public void setTableSpaceName(String tableSpaceName) {
        this.tableSpaceName = tableSpaceName;
    }

    public Integer getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(Integer blockNum) {
        this.blockNum = blockNum;
    }
}
