/*
 * Quietly closes a JDBC result set and its statement, in that order. Either may be null; a
 * failure to close is logged and not thrown, so it is safe in finally blocks.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectionUtils {

    public static void close(ResultSet rs, Statement st) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                log.warn("关闭ResultSet失败: {}", e.getMessage());
            }
        }
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                log.warn("关闭Statement失败: {}", e.getMessage());
            }
        }
    }
}
