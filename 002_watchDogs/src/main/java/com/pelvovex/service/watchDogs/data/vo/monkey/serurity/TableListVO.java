/*
 * One table of an instance's database with its schema, owner and creation time.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.serurity;

import lombok.Data;

import java.util.Date;

@Data
public class TableListVO {

    private String databaseName;

    private String schemaName;

    private String tableName;

    private String userName;

    private Date createTime;
}
