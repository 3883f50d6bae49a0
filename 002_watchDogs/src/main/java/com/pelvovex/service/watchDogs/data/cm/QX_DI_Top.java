/*
 * One long-running SQL entry of a cluster's top list: user and database, elapsed time, start
 * time and the SQL text, each as text.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class QX_DI_Top {

    private String userMsg;//用户:数据库
    private String exTime;//执行时长
    private String startTime;//开始时间
    private String sql;//sql语句
}
