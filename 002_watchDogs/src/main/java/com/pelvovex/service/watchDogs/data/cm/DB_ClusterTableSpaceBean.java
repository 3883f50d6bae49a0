/*
 * One data or temp tablespace file of a cluster node, read from the cluster's tablespace views
 * (node id and IP, space id and name, file path), completed with the disk that holds the file as
 * SNMP reports it: disk name, parent entry, allocation unit and used and total units.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class DB_ClusterTableSpaceBean {

    private Long nodeId;//节点id
    private String nodeIp;//节点ip
    private Long spaceId;//表空间id
    private String spaceName;//表空间名
    private String path;//数据文件路径
    private String diskName;//磁盘名称
    private Integer parentId;//父id
    private Integer unit;//分配单元
    private Long used;//已使用
    private Long size;//总大小
}
