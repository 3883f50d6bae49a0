/*
 * Describes one cluster node: its connection address, credentials, data file location, state and
 * time stamps. Lombok generates its accessors, equals, hashCode and toString.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.sql.Timestamp;
import java.util.Date;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class DB_CmNodeBase {
    /**
     * 节点
     */

    public DB_CmNodeBase() {
    }

    private String seqId;//交易流水
    private Long fkClusterId;// 所属簇id
    private Long nid;//节点id

    private String nPort;//数据库连接端口
    private String nip;//数据库ip

    private String type;
    private String proName;//开发者
    private String descI;//描述
    private String dbaPwd;//管理员的密码
    private String dataFilePath;//数据文件地址
    /**
     * Creation and modification times use java.sql.Timestamp, while nodeTime and masterTime use
     * java.util.Date.
     */
    private Timestamp createTime;//创建时间
    private Timestamp modifyTime;//修改时间
    private String nState;//节点状态 alive dead
    private String valid;
    private Date nodeTime;//节点时间
    private Date masterTime;//主节点时间
    private String error;//错误信息
    private String errorTime;//错误时间
    /**
     * These four time strings start empty rather than null, while the other reference fields start
     * null.
     */
    private String startingTime = "";//开始时间
    private String exitTime = "";//关闭时间
    private String deadTime = "";//终止时间
    private String deadTime2 = "";//终止时间
    private String deadTime3 = "";//终止时间

    private String capacity;//容量
    private String timezone;//时区

}
