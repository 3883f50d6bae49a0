/*
 * Connection settings of an export source or an import target, read from cfg.ini by IniManager
 * (host, port, database, user, password, character set and, for imports, sequence and commit
 * settings). The source database type (fromdb.type), the Oracle connection style (SID or service
 * name) and the import mode (todb.mode) are process-wide and kept in static fields; dbType is
 * empty until a source section has been read.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.bean;

import lombok.Data;

@Data
public class ConBean {
    //源库类型
    public static String dbType = "";
    //Oracle连接方式（SID/服务名）
    public static String oraConType;
    //导入模式
    public static String mode;

    private String ip;
    private Integer port;
    private String db;
    private String usr;
    private String pwd;
    private String charSet;
    private String sequenceName;
    private String sequenceColumnName;
    private Integer commitCount;

    /**
     * Oracle连接方式为全局设置，写入静态字段
     */
    public void setOraConType(String oraConType) {
        ConBean.oraConType = oraConType;
    }
}
