/*
 * Holds one database's object count, space used as text, charset and collation.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

// 数据库信息类
@Data
public class DatabaseInfo {
    private String name;
    private Integer objectCount;
    private String spaceUsed;
    private String charset;
    private String collation;
}
