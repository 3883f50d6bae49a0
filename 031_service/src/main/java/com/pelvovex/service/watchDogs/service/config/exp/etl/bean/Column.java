/*
 * Names of the target columns that an import fills with NULL instead of file data, loaded from
 * the "column" section of cfg.ini by IniManager.loadCloumn. null means no such columns.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.bean;

import java.util.Set;

public class Column {
    //导入时置空的字段名
    public static Set<String> columns;
}
