/*
 * The calls the web front end makes around a migration job, shared by the horse job tests: connections
 * to the local PostgreSQL and MariaDB, a job between two of them with one source table chosen and its
 * schema mapped, a run waited for, and plain SQL on the real databases.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

/**
 * A plain helper object, not a Spring bean: its instance methods go through the given
 * TestRestTemplate, and its static methods run JDBC against the real databases.
 */
final class MigrationCalls {

    /**
     * Carries no credentials. The API receives user and password separately, while JDBC callers
     * append "?user=...&password=..." themselves.
     */
    static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Credentials sit in the URL because connect() hands the MySQL driver an empty Properties
     * object.
     */
    static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=";
    /**
     * The program's support database, which holds the per-job ho_job_tmp_<jobId> tables; callers
     * append credentials to it.
     */
    static final String SUPPORT = "jdbc:postgresql://127.0.0.1:5432/wd_app_test";

    private final TestRestTemplate rest;

    MigrationCalls(TestRestTemplate rest) {
        this.rest = rest;
    }

    /**
     * Returns the raw answer without checking it; callers use this when a non-zero code is the
     * expected result.
     */
    Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Fails with the path and the whole answer as the message unless code is 0, and otherwise
     * returns only "data".
     */
    Object data(HttpMethod method, String path, Object body) throws Exception {
        Map<?, ?> answer = call(method, path, body);
        assertThat(answer.get("code")).as(path + " " + answer).isEqualTo(0);
        return answer.get("data");
    }

    Number postgresql(String name) throws Exception {
        return connection(name, "POSTGRESQL", "15", "org.postgresql.Driver", "42.3.8", POSTGRESQL, "postgres", "postgres");
    }

    /**
     * The database name becomes the last URL segment, which connection() also stores as
     * databaseName.
     */
    Number mariadb(String name, String database) throws Exception {
        return connection(name, "MYSQL", "8.0", "com.mysql.cj.jdbc.Driver", "8.0.33",
                "jdbc:mysql://127.0.0.1:3306/" + database, "root", "");
    }

    private Number connection(String name, String type, String version, String driver, String driverVersion,
                              String url, String user, String password) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("connectionName", name);
        body.put("databaseType", type);
        body.put("version", version);
        body.put("driver", driver);
        body.put("driverVersion", driverVersion);
        body.put("databaseName", url.substring(url.lastIndexOf('/') + 1));
        body.put("url", url);
        body.put("userName", user);
        body.put("userPassword", RSAUtilTest.webEncrypt(password));
        // the front end fills the version from /rabbit/connection/preTest before it saves
        body.put("databaseVersion", data(HttpMethod.POST, "/rabbit/connection/preTest", body));
        // The body now also carries databaseVersion from preTest, so the create call is sent in
        // the same form the front end saves.
        return (Number) data(HttpMethod.POST, "/rabbit/connection/create", body);
    }

    /**
     * Creates a job, chooses srcSchema.srcTable, maps the schema to destSchema and returns {jobId, tmpId}.
     */
    long[] job(String name, Number src, Number dst, String srcSchema, String srcTable, String destSchema) throws Exception {
        Map<String, Object> job = new HashMap<>();
        job.put("jobName", name);
        job.put("sourceConnectionId", src);
        job.put("targetConnectionId", dst);
        // The created job comes back as a map, and its id is in data.id.
        long jobId = ((Number) ((Map<?, ?>) data(HttpMethod.POST, "/horse/job/create", job)).get("id")).longValue();
        // Type 1 rows are schemas and type 11 rows are tables, matching the types sent in the
        // updates below; both are looked up in the per-job tmp table.
        long schemaId = tmpId(jobId, "type = 1 AND src_schema_name = '" + srcSchema + "'");
        long tableId = tmpId(jobId, "type = 11 AND src_schema_name = '" + srcSchema + "' AND src_object_name = '" + srcTable + "'");
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("jobId", jobId);
        // Choosing the schema row and the table row in one update marks both for the run.
        chosen.put("jboTmpIds", List.of(schemaId, tableId));
        data(HttpMethod.POST, "/horse/job/update", chosen);
        Map<String, Object> schema = new HashMap<>();
        schema.put("jobId", jobId);
        schema.put("id", schemaId);
        schema.put("type", 1);
        // buttonType "1" saves the schema mapping, while tableOptions() sends "3" for the table
        // dialog.
        schema.put("buttonType", "1");
        schema.put("srcSchemaName", srcSchema);
        schema.put("destSchemaName", destSchema);
        data(HttpMethod.POST, "/horse/task/update", schema);
        // Returns the table's tmp id, not the schema's, because tableOptions() and the checks work
        // on the table row.
        return new long[]{jobId, tableId};
    }

    /**
     * Saves the table's options as the table dialog does: no drop, no index/constraint, the given DDL
     * (null: no structure step) and data.
     */
    void tableOptions(long jobId, long tmpId, String ddl) throws Exception {
        // Table info is read first so its destField can be sent back unchanged with the new
        // options.
        Map<?, ?> info = (Map<?, ?>) data(HttpMethod.GET, "/horse/metadata/tableInfo?jobId=" + jobId + "&tmpId=" + tmpId, null);
        Map<String, Object> table = new HashMap<>();
        table.put("jobId", jobId);
        table.put("id", tmpId);
        table.put("type", 11);
        table.put("buttonType", "3");
        table.put("destField", info.get("destField"));
        table.put("migrateExistOfDel", false);
        table.put("migrateTableNameUpper", true);
        table.put("migrateColumnNameUpper", true);
        // A null DDL turns the structure step off and sends a null backDdl, which leaves only the
        // data step.
        table.put("migrateTableStruct", ddl != null);
        table.put("backDdl", ddl);
        table.put("migrateTableData", true);
        table.put("migrateTableStream", false);
        table.put("migrateTableStreamLowerLimit", 10000);
        table.put("migrateTableConstraint", false);
        table.put("migrateTableIndex", false);
        table.put("migrateSequence", false);
        data(HttpMethod.POST, "/horse/task/update", table);
    }

    /**
     * Polls /horse/job/task/speed until the run is over and returns its last answer.
     */
    Map<String, Object> awaitRun(long jobId) throws Exception {
        Map<String, Object> speed = null;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(500);
            speed = (Map<String, Object>) data(HttpMethod.GET, "/horse/job/task/speed?jobId=" + jobId, null);
            // Comparing from Integer.valueOf avoids a NullPointerException when the answer has no
            // status yet.
            if (Integer.valueOf(1).equals(speed.get("status")) || Integer.valueOf(2).equals(speed.get("status"))) {
                return speed;
            }
        }
        return speed;
    }

    static long tmpId(long jobId, String where) throws Exception {
        // The where text is pasted into the SQL as is, so callers write it as a raw condition such
        // as "type = 1 AND ...".
        return number(SUPPORT + "?user=postgres&password=postgres", "SELECT id FROM ho_job_tmp_" + jobId + " WHERE " + where);
    }

    /**
     * The MySQL driver is not on the test class path; like the program, it is loaded from the drivers folder.
     */
    static Connection connect(String url) throws Exception {
        // URLs that are not MySQL go through DriverManager, which needs the driver on the test
        // class path and credentials in the URL.
        if (!url.startsWith("jdbc:mysql:")) {
            return DriverManager.getConnection(url);
        }
        // The jar path is relative to the working directory. Calling Driver.connect on the
        // instance directly avoids DriverManager, which does not hand out a driver loaded by a
        // class loader the caller cannot see.
        URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get("drivers/mysql/8.0.33/mysql-connector-j-8.0.33.jar").toUri().toURL()});
        Driver driver = (Driver) loader.loadClass("com.mysql.cj.jdbc.Driver").getDeclaredConstructor().newInstance();
        return driver.connect(url, new Properties());
    }

    static long number(String url, String sql) throws Exception {
        try (Connection conn = connect(url); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // The SQL text is the assertion's description, so an empty result names the query that
            // found nothing.
            assertThat(rs.next()).as(sql).isTrue();
            return rs.getLong(1);
        }
    }

    /**
     * Runs the statements in order on one connection and stops at the first one that throws.
     */
    static void execute(String url, String... sqls) throws Exception {
        try (Connection conn = connect(url); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }
}
