/*
 * Carries a JDBC ResultSet together with the statement and connection it was read through, so
 * the reader can walk the rows and then release all three with one close (the result set, then
 * the statement, then the connection; close errors are logged and not rethrown).
 */
package com.pelvovex.service.watchDogs.common.entity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResultSetWrapper implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ResultSetWrapper.class);

    private Connection connection;

    private Statement statement;

    private ResultSet resultSet;

    @Override
    public void close() {
        try {
            if (resultSet != null && !resultSet.isClosed()) {
                resultSet.close();
            }
        } catch (Exception e) {
            log.warn("关闭结果集异常: {}", e.getMessage());
        }
        try {
            if (statement != null && !statement.isClosed()) {
                statement.close();
            }
        } catch (Exception e) {
            log.warn("关闭Statement异常: {}", e.getMessage());
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            log.warn("关闭数据库连接异常: {}", e.getMessage());
        }
    }
}
