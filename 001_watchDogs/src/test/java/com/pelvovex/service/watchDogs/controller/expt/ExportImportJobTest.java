/*
 * Job 17: an export job reads a MariaDB table (through the MySQL product) into .exp files, which an
 * import job then lists as its objects. The import run itself needs a Xugu server and is not run.
 */
package com.pelvovex.service.watchDogs.controller.expt;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

/**
 * Starts the full application on the shared support database and drives an export job and an
 * import job over HTTP against one temp folder.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class ExportImportJobTest {

    /** MariaDB through the program's own driver folder, as MigrationServiceTest reaches it. */
    private static Connection mariadb() throws Exception {
        // Opens MariaDB through the program's MySQL driver folder, used only to create and drop
        // the vex_expt database.
        return DbPoolManager.getDbPool("drivers/mysql/8.0.33", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test",
                "root", AESUtils.encrypt(""), "MYSQL", "8.0").getConnection();
    }

    /**
     * Temp folder shared by both jobs: the export writes into it and the import lists from it.
     */
    private static Path dir;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        dir = Files.createTempDirectory("vex_expt");
        try (Connection conn = mariadb(); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS vex_expt");
            st.execute("CREATE DATABASE vex_expt");
            st.execute("CREATE TABLE vex_expt.t1 (id INT PRIMARY KEY, name VARCHAR(20))");
            // Two rows, one with a NULL name, so the export log at 700 must report 2 records.
            st.execute("INSERT INTO vex_expt.t1 VALUES (1, 'a'), (2, NULL)");
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        try (Connection conn = mariadb(); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS vex_expt");
        }
        // Removes the temp folder with its export files and the readme.
        FileSystemUtils.deleteRecursively(dir);
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Unlike DataCheckJobTest's version, no databaseName is sent.
     */
    private Number connection(String name, String type, String version, String driver, String driverVersion,
                              String url, String user, String password) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("connectionName", name);
        body.put("databaseType", type);
        body.put("version", version);
        body.put("driver", driver);
        body.put("driverVersion", driverVersion);
        body.put("url", url);
        body.put("userName", user);
        body.put("userPassword", RSAUtilTest.webEncrypt(password));
        return (Number) call(HttpMethod.POST, "/rabbit/connection/create", body).get("data");
    }

    /**
     * Both jobs get the same folder as "file" plus the given connection as source.
     */
    private Map<?, ?> job(String name, Number connectionId) {
        Map<String, Object> body = new HashMap<>();
        body.put("jobName", name);
        body.put("file", dir.toString());
        body.put("sourceConnectionId", connectionId);
        return body;
    }

    @SuppressWarnings("unchecked")
    private static Map<?, ?> node(Object tree, String name) {
        // Returns the first node with that name; if none matches, orElseThrow fails the test.
        return ((List<Map<?, ?>>) tree).stream().filter(n -> name.equals(n.get("name"))).findFirst().orElseThrow();
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportsATableToFilesThatAnImportJobThenLists() throws Exception {
        Number my = connection("vex_expt_my", "MYSQL", "8.0", "com.mysql.cj.jdbc.Driver", "8.0.33",
                "jdbc:mysql://127.0.0.1:3306/vex_expt", "root", "");
        Map<?, ?> created = call(HttpMethod.POST, "/expt/job/create", job("vex_expt", my));
        assertThat(created.get("code")).isEqualTo(0);
        Number expId = (Number) ((Map<?, ?>) created.get("data")).get("id");

        Map<?, ?> schema = node(call(HttpMethod.GET, "/expt/job/getTree?id=" + expId, null).get("data"), "vex_expt");
        Map<?, ?> table = node(schema.get("children"), "t1");
        // Tree node ids come back as strings and are turned into Long for the update.
        Long schemaId = Long.valueOf((String) schema.get("id"));
        Long tableId = Long.valueOf((String) table.get("id"));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("id", expId);
        // Chooses both the schema node and its table node.
        chosen.put("exptId", List.of(schemaId, tableId));
        assertThat(call(HttpMethod.POST, "/expt/job/update", chosen).get("code")).isEqualTo(0);
        Map<String, Object> rename = new HashMap<>();
        rename.put("id", expId);
        rename.put("objId", String.valueOf(tableId));
        rename.put("buttonType", "2");
        rename.put("expObjectName", "t1x");
        // Renames the exported table to t1x, which the file names and the import tree must then
        // show.
        assertThat(call(HttpMethod.POST, "/expt/job/modifySettings", rename).get("code")).isEqualTo(0);

        assertThat(call(HttpMethod.GET, "/expt/job/exec?sourceConnectionId=" + my + "&id=" + expId, null).get("code")).isEqualTo(0);
        Map<?, ?> speed = null;
        // Polls up to 30 times, 500 ms apart, while the data is missing or its status is still 3;
        // the status must then be 1.
        for (int i = 0; i < 30 && (speed == null || Integer.valueOf(3).equals(speed.get("status"))); i++) {
            Thread.sleep(500);
            speed = (Map<?, ?>) call(HttpMethod.GET, "/expt/job/speed?id=" + expId, null).get("data");
        }
        assertThat(speed.get("status")).isEqualTo(1);
        // Files go under a folder named after the schema and the new table name, e.g.
        // vex_expt.t1x/vex_expt.t1x_0000.exp.
        assertThat(new File(dir.toFile(), "vex_expt.t1x/vex_expt.t1x_0000.exp")).isFile();
        List<String> log = (List<String>) call(HttpMethod.GET, "/expt/job/getLog?id=" + expId + "&objId=" + tableId, null).get("data");
        assertThat(log).anyMatch(line -> line.contains("共导出记录：2"));

        // An import job with the MySQL connection is refused with 导入数据库仅可选择虚谷.
        assertThat(call(HttpMethod.POST, "/imp/job/create", job("vex_impt", my)).get("message")).isEqualTo("导入数据库仅可选择虚谷");
        // Only the Xugu connection record is needed, since no import is run.
        Number xg = connection("vex_impt_xg", "XUGUDB", "12", "com.pelvovex.cloudjdbc.Driver", "xugu-12.1",
                "jdbc:xugu://127.0.0.1:5138/SYSTEM", "SYSDBA", "x");
        // A stray plain file at the folder's top, which building the import tree has to get past.
        Files.createFile(dir.resolve("readme"));
        Number impId = (Number) ((Map<?, ?>) call(HttpMethod.POST, "/imp/job/create", job("vex_impt", xg)).get("data")).get("id");
        // The import tree shows the export folder as schema vex_expt with child t1x.
        Map<?, ?> impTable = node(node(call(HttpMethod.GET, "/imp/job/getTree?id=" + impId, null).get("data"), "vex_expt").get("children"), "t1x");
        // Reuses the chosen map, swapping in the import job's id and its one table node.
        chosen.put("id", impId);
        chosen.put("exptId", List.of(Long.valueOf((String) impTable.get("id"))));
        assertThat(call(HttpMethod.POST, "/imp/job/update", chosen).get("code")).isEqualTo(0);
        List<Map<?, ?>> objects = (List<Map<?, ?>>) ((Map<?, ?>) call(HttpMethod.GET,
                "/imp/job/getImpList?id=" + impId + "&pageNum=1&pageSize=10&column=id&order=asc", null).get("data")).get("list");
        // The chosen object's goalPath is the export folder under dir.
        assertThat(objects).extracting(o -> (Object) o.get("goalPath")).containsExactly(dir + "/vex_expt.t1x");

        assertThat(call(HttpMethod.POST, "/expt/job/delete?ids=" + expId + "," + impId, null).get("code")).isEqualTo(0);
        // One delete call removes both the export and the import job, and neither id may be left
        // in exp_job_quest.
        assertThat(jdbc.queryForObject("select count(*) from exp_job_quest where id in (?, ?)", Integer.class, expId, impId)).isZero();
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(my, xg));
        // Connections are removed last, and that answer is not checked.
        call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }
}
