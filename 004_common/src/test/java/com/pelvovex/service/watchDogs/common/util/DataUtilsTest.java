/*
 * How a MariaDB row's values are read for a migration (type 2) and for a data check (type 1).
 */
package com.pelvovex.service.watchDogs.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

class DataUtilsTest {

    @Test
    void readsSqlNullYearAndBlobAsNull() throws Exception {
        try (Connection conn = DbPoolManager.getDbPool("drivers/mysql/8.0.33", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test",
                "root", AESUtils.encrypt(""), "MYSQL", "8.0").getConnection();
             Statement st = conn.createStatement()) {
            // Clears what an aborted earlier run may have left, so that CREATE DATABASE does not
            // fail.
            st.execute("DROP DATABASE IF EXISTS vdu_data");
            st.execute("CREATE DATABASE vdu_data");
            st.execute("CREATE TABLE vdu_data.t (y YEAR NULL, b LONGBLOB NULL)");
            st.execute("INSERT INTO vdu_data.t VALUES (NULL, NULL), (2024, NULL)");
            // The expression y IS NULL is 1 for the all-null row, so sorting it DESC returns
            // (NULL, NULL) first and the 2024 row second.
            try (ResultSet rs = st.executeQuery("SELECT y, b FROM vdu_data.t ORDER BY y IS NULL DESC")) {
                assertThat(rs.next()).isTrue();
                // The last argument selects the read mode. A SQL NULL YEAR read for a migration
                // comes back as null rather than a default value.
                assertThat(DataUtils.processColumnForMysql(rs, 1, rs.getObject(1), 2)).isNull();
                assertThat(DataUtils.processColumnForMysql(rs, 2, rs.getObject(2), 1)).isNull();
                assertThat(rs.next()).isTrue();
                // A non-null YEAR comes back as the integer 2024, not as a date.
                assertThat(DataUtils.processColumnForMysql(rs, 1, rs.getObject(1), 2)).isEqualTo(2024);
            } finally {
                // The finally block drops the database even when an assertion above fails.
                st.execute("DROP DATABASE vdu_data");
            }
        }
    }
}
