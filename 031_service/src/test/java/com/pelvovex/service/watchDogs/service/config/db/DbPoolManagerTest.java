/*
 * DbPoolManager / DbPool: the MySQL Connector/J jar, which is not on the test classpath, is loaded
 * from the drivers folder and reaches MariaDB; pools are shared by their arguments; connections
 * come back reset; bad folders and logins fail with the pool's errors.
 */
package com.pelvovex.service.watchDogs.service.config.db;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.AESUtils;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DbPoolManagerTest {

    private static final String MYSQL_DIR = "drivers/mysql/8.0.33";
    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true";

    private static DbPool mariaDb() throws Exception {
        return DbPoolManager.getDbPool(MYSQL_DIR, MYSQL_DRIVER, URL, "root", AESUtils.encrypt(""), "MYSQL", "5.7");
    }

    @Test
    void loadsConnectorJFromDriversFolderAndSharesThePool() throws Exception {
        assertThatThrownBy(() -> Class.forName(MYSQL_DRIVER)).isInstanceOf(ClassNotFoundException.class);

        DbPool pool = mariaDb();
        assertThat(DbPoolManager.getDbPool(MYSQL_DIR, MYSQL_DRIVER, URL, "root", AESUtils.encrypt(""), "MYSQL", "5.7")).isSameAs(pool);
        assertThat(pool.toString()).isEqualTo("MYSQL___5.7");
        try (Connection c = pool.getConnection()) {
            assertThat(c.getMetaData().getDatabaseProductVersion()).containsIgnoringCase("mariadb");
        }
    }

    /** A connection handed back inside an open transaction is rolled back and set to autocommit and read-write. */
    @Test
    void returnedConnectionIsReset() throws Exception {
        String[] key = {MYSQL_DIR, MYSQL_DRIVER, URL, "root", AESUtils.encrypt(""), "MYSQL", "t2-reset"};
        DbPool pool = DbPoolManager.getDbPool(key[0], key[1], key[2], key[3], key[4], key[5], key[6]);
        try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS t2_pool");
            s.execute("CREATE TABLE t2_pool (id int) ENGINE=InnoDB");
        }
        try {
            for (int i = 0; i < 3; i++) {
                // the pool's two idle connections go round, so the last borrow gets a used one back
                try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
                    assertThat(c.getAutoCommit()).isTrue();
                    assertThat(c.isReadOnly()).isFalse();
                    try (ResultSet rs = s.executeQuery("SELECT count(*) FROM t2_pool")) {
                        rs.next();
                        assertThat(rs.getInt(1)).isZero();
                    }
                    c.setAutoCommit(false);
                    s.execute("INSERT INTO t2_pool VALUES (1)");
                    c.setReadOnly(true);
                }
            }
        } finally {
            // closing the pool ends any transaction left open, so the drop cannot wait on it
            DbPoolManager.distroy(key[0], key[1], key[2], key[3], key[4], key[5], key[6]);
            try (Connection c = mariaDb().getConnection(); Statement s = c.createStatement()) {
                s.execute("DROP TABLE t2_pool");
            }
        }
    }

    @Test
    void badFolderOrLoginFails(@TempDir Path empty) {
        assertThatThrownBy(() -> DbPoolManager.getDbPool(empty.toString(), MYSQL_DRIVER, URL, "root", AESUtils.encrypt(""), "MYSQL", "5.7"))
                .hasMessageContaining("No jar file found");
        assertThatThrownBy(() -> DbPoolManager.getDbPool(MYSQL_DIR, MYSQL_DRIVER, URL, "t2_nobody", AESUtils.encrypt("wrong"), "MYSQL", "5.7"))
                .isInstanceOf(ServiceException.class);
    }
}
