/*
 * The drivers folder as the program reads it: RaDriverLoadService lists drivers/<type>/<version>/
 * (filled by the build), and a pool built on a listed folder loads the JDBC driver from its jar.
 */
package com.pelvovex.service.watchDogs.service.rabbit;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.service.config.DriverConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RaDriverLoadServiceTest {

    /**
     * Builds the service outside any container: the private field driverConfig is set by
     * reflection before init() runs, so the first scan already uses the given config, and the
     * tests read versions right after this call without loading again.
     */
    private static RaDriverLoadService service(DriverConfig config) {
        RaDriverLoadService service = new RaDriverLoadService();
        ReflectionTestUtils.setField(service, "driverConfig", config);
        service.init();
        return service;
    }

    @Test
    void listedDriverFolderGivesWorkingPostgresConnections() throws Exception {
        RaDriverLoadService service = service(new DriverConfig());

        assertThat(service.getDriverVersionWithPath("POSTGRESQL")).containsOnlyKeys("42.3.8");
        assertThat(service.getDriverVersionWithPath("MYSQL")).containsOnlyKeys("8.0.33");
        File dir = service.getVersionDriverFile("POSTGRESQL", "42.3.8");
        assertThat(dir).isEqualTo(new File("drivers/postgresql/42.3.8").getAbsoluteFile());

        try (Connection c = DbPoolManager.getDbPool(dir.getPath(), "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:5432/postgres",
                "postgres", AESUtils.encrypt("x"), "POSTGRESQL", "15").getConnection();
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select 40 + 2")) {
            assertThat(rs.next()).isTrue();
            // Getting 42 back shows the connection really ran the query through the driver loaded
            // from the listed folder.
            assertThat(rs.getInt(1)).isEqualTo(42);
        }
        // A version with no folder fails with ServiceException instead of giving null.
        assertThatThrownBy(() -> service.getVersionDriverFile("POSTGRESQL", "9.9")).isInstanceOf(ServiceException.class);
    }

    /** A rescan picks up added version folders and forgets removed ones. */
    @Test
    void rescanFollowsTheFolder(@TempDir Path base) throws Exception {
        // Points the base path at the empty temp folder, so the scan sees only the folders this
        // test creates; an empty base gives an empty map, not null.
        RaDriverLoadService service = service(new DriverConfig() {
            @Override
            public String getDriversBasePath() {
                return base.toString();
            }
        });
        assertThat(service.getDriverVersionWithPath("MYSQL")).isEmpty();

        Path v1 = Files.createDirectories(base.resolve("mysql/1.0"));
        Files.createDirectories(base.resolve("mysql/2.0"));
        // Folders made after init() are not listed until doLoadDrivers() scans again.
        service.doLoadDrivers();
        assertThat(service.getDriverVersionWithPath("MYSQL")).containsOnlyKeys("1.0", "2.0");

        // Files.delete succeeds here only because mysql/1.0 is empty; the next rescan drops 1.0,
        // so the listing is rebuilt from the folder rather than merged with the old one.
        Files.delete(v1);
        service.doLoadDrivers();
        assertThat(service.getDriverVersionWithPath("MYSQL")).containsOnlyKeys("2.0");
        // A type with no folder under the base gives an empty map.
        assertThat(service.getDriverVersionWithPath("POSTGRESQL")).isEmpty();
    }
}
