/*
 * Job 16: a data check from a MariaDB table (through the MySQL product) to a PostgreSQL table:
 * created with its object list, mapped to the target schema, chosen, run and found in the check log.
 * The full row check of one table pair is also run as the job runs it.
 */
package com.pelvovex.service.watchDogs.controller.check;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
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

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CheckVO;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.check.CheckService;
import com.pelvovex.service.watchDogs.service.horse.check.RandCheckService;
import com.pelvovex.service.watchDogs.service.horse.core.entity.CheckPropertiesConfiguration;

/**
 * Each test starts the full application on a random port against the shared support database, then
 * drives jobs over HTTP or builds check services directly against two live database servers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class DataCheckJobTest {

    /** MariaDB through the program's own driver folder, as MigrationServiceTest reaches it. */
    private static Connection mariadb() throws Exception {
        // Opens MariaDB through the program's MySQL driver folder at database test, which setup
        // uses to create and drop whole databases; the password goes through AESUtils.encrypt, as
        // the check configuration below also sets it.
        return DbPoolManager.getDbPool("drivers/mysql/8.0.33", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test",
                "root", AESUtils.encrypt(""), "MYSQL", "8.0").getConnection();
    }
    /**
     * Target database test on the local PostgreSQL; connection() takes "test" from the URL's last
     * path segment as the databaseName.
     */
    private static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/test";

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        try (Connection conn = mariadb(); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS vas_check");
            st.execute("CREATE DATABASE vas_check");
            st.execute("CREATE TABLE vas_check.t1 (id INT PRIMARY KEY, name VARCHAR(20))");
            // Source rows (1,'a') and (2,'b'); the target copy at 295 holds 'B' in row 2, so the
            // job run has a differing row to find.
            st.execute("INSERT INTO vas_check.t1 VALUES (1, 'a'), (2, 'b')");
            st.execute("DROP DATABASE IF EXISTS vas_rows");
            st.execute("CREATE DATABASE vas_rows");
            st.execute("CREATE TABLE vas_rows.t1 (id INT PRIMARY KEY, a VARCHAR(20), b VARCHAR(20))");
            // One source row (1,'ab','c'), set against the target's (1,'a','bc') at 299: joined
            // without a separator both sides read "abc".
            st.execute("INSERT INTO vas_rows.t1 VALUES (1, 'ab', 'c')");
        }
        try (Connection conn = DriverManager.getConnection(POSTGRESQL, "postgres", "postgres"); Statement st = conn.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS vas_check CASCADE");
            st.execute("CREATE SCHEMA vas_check");
            st.execute("CREATE TABLE vas_check.t1 (id INT PRIMARY KEY, name VARCHAR(20))");
            st.execute("INSERT INTO vas_check.t1 VALUES (1, 'a'), (2, 'B')");
            st.execute("DROP SCHEMA IF EXISTS vas_rows CASCADE");
            st.execute("CREATE SCHEMA vas_rows");
            st.execute("CREATE TABLE vas_rows.t1 (id INT PRIMARY KEY, a VARCHAR(20), b VARCHAR(20))");
            st.execute("INSERT INTO vas_rows.t1 VALUES (1, 'a', 'bc')");
            // vas_rows.t2 stays empty, so the random check against it finds no target row for the
            // sampled source row.
            st.execute("CREATE TABLE vas_rows.t2 (id INT PRIMARY KEY, a VARCHAR(20), b VARCHAR(20))");
        }
    }

    @AfterAll
    static void dropTables() throws Exception {
        // DROP ... IF EXISTS lets cleanup run even when setup stopped halfway.
        try (Connection conn = mariadb(); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS vas_check");
            st.execute("DROP DATABASE IF EXISTS vas_rows");
        }
        try (Connection conn = DriverManager.getConnection(POSTGRESQL, "postgres", "postgres"); Statement st = conn.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS vas_check CASCADE");
            st.execute("DROP SCHEMA IF EXISTS vas_rows CASCADE");
        }
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        // Signs in afresh for every request, so each call carries a new token; the answer is
        // decoded into a Map.
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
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
        // The password goes out RSA-encrypted by RSAUtilTest.webEncrypt, and the answer's data
        // field is the new connection's id.
        return (Number) call(HttpMethod.POST, "/rabbit/connection/create", body).get("data");
    }

    @Test
    void createsMapsRunsAndLogsACheckOfOneTable() throws Exception {
        Number src = connection("vas_check_my", "MYSQL", "8.0", "com.mysql.cj.jdbc.Driver", "8.0.33",
                "jdbc:mysql://127.0.0.1:3306/vas_check", "root", "");
        Number dst = connection("vas_check_pg", "POSTGRESQL", "16", "org.postgresql.Driver", "42.3.8",
                POSTGRESQL, "postgres", "postgres");

        Map<String, Object> job = new HashMap<>();
        job.put("jobName", "vas_check");
        job.put("sourceConnectionId", src);
        job.put("targetConnectionId", dst);
        Map<?, ?> created = call(HttpMethod.POST, "/horse/check/create", job);
        assertThat(created.get("code")).isEqualTo(0);
        Number jobId = (Number) ((Map<?, ?>) created.get("data")).get("id");

        // The job's object list is stored in a table named per job, e.g. ho_job_tmp_7 for job 7;
        // the row for vas_check.t1 gives the id used to choose the object.
        long tmpId;
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wd_app_test", "postgres", "postgres");
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT id FROM ho_job_tmp_" + jobId
                     + " WHERE src_schema_name = 'vas_check' AND src_object_name = 't1'")) {
            assertThat(rs.next()).isTrue();
            tmpId = rs.getLong(1);
        }

        Map<String, Object> schema = new HashMap<>();
        schema.put("jobId", jobId);
        schema.put("buttonType", "1");
        schema.put("srcSchemaName", "vas_check");
        schema.put("destSchemaName", "vas_check");
        // The first update sends only the schema mapping with buttonType "1"; the second copies it
        // and adds the table names with buttonType "2".
        assertThat(call(HttpMethod.POST, "/horse/task/check/update", schema).get("code")).isEqualTo(0);
        Map<String, Object> table = new HashMap<>(schema);
        table.put("buttonType", "2");
        table.put("srcObjectName", "t1");
        table.put("destObjectName", "t1");
        assertThat(call(HttpMethod.POST, "/horse/task/check/update", table).get("code")).isEqualTo(0);
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("jobId", jobId);
        chosen.put("jboTmpIds", List.of(tmpId));
        assertThat(call(HttpMethod.POST, "/horse/check/update", chosen).get("code")).isEqualTo(0);
        List<Map<?, ?>> schemas = (List<Map<?, ?>>) call(HttpMethod.GET, "/horse/check/getSchemaList?jobId=" + jobId, null).get("data");
        // The target schema must appear exactly once, mapped to vas_check.
        assertThat(schemas).extracting(s -> (Object) s.get("destSchemaName")).containsExactly("vas_check");

        // The run goes on after the answer, so the result is looked for in the check log.
        assertThat(call(HttpMethod.POST, "/horse/job/task/check/exec?jobId=" + jobId, null).get("code")).isEqualTo(0);
        Map<?, ?> task = null;
        // Polls up to 30 times, one second apart; only an entry with this job's id and a
        // finishTime counts, so an entry still running is skipped.
        for (int i = 0; i < 30 && task == null; i++) {
            Thread.sleep(1000);
            Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET, "/horse/log/check/task?pageNum=1&pageSize=10&jobName=vas_check", null).get("data");
            if (page != null) {
                task = ((List<Map<?, ?>>) page.get("list")).stream()
                        .filter(t -> jobId.equals(t.get("jobId")) && t.get("finishTime") != null).findFirst().orElse(null);
            }
        }
        // No finished entry after the last poll fails the test here.
        assertThat(task).isNotNull();
        List<Map<?, ?>> checked = (List<Map<?, ?>>) call(HttpMethod.GET,
                "/horse/log/check/getTaskInfo?taskId=" + task.get("id") + "&column=id&order=asc", null).get("data");
        // Only the chosen t1 must appear among the checked objects, listed by ascending id.
        assertThat(checked).extracting(c -> (Object) c.get("destObjectName")).containsExactly("t1");

        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(src, dst));
        // The job is deleted by its id in the query string, while the connections go in a JSON
        // body whose answer is not checked.
        assertThat(call(HttpMethod.POST, "/horse/check/delete?ids=" + jobId, null).get("code")).isEqualTo(0);
        call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }

    /**
     * Runs the full data check of vas_rows.t1 keyed by the given source column, set up as
     * ExecCheckRunnable sets it up, and returns the check status it leaves on its task.
     */
    private int fullCheck(String srcKey) throws Exception {
        // A null row count makes check() take the full CheckService path.
        return check(srcKey, "t1", null);
    }

    /**
     * Checks vas_rows.t1 against the given target table: in full, or, given a source row count,
     * by random rows as ExecRandCheckRunnable does. Returns the check status left on the task.
     */
    private int check(String srcKey, String targetTable, Long randRows) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wd_app_test", "postgres", "postgres");
             Statement st = conn.createStatement()) {
            // Writes a job task with job_id 0 and a task row under it straight into the support
            // database; RETURNING gives their ids, and the service updates the task row read back
            // at 459.
            ResultSet rs = st.executeQuery("INSERT INTO ho_job_task (job_id, job_name, status) VALUES (0, 'vas_check', 1) RETURNING id");
            rs.next();
            long jobTaskId = rs.getLong(1);
            rs = st.executeQuery("INSERT INTO ho_job_tmp_task (job_task_id, job_tmp_task_name, status, check_status) VALUES ("
                    + jobTaskId + ", 'vas_check', 3, 3) RETURNING id");
            rs.next();
            long taskId = rs.getLong(1);
            HoJobTmpTask task = new HoJobTmpTask();
            task.setId(taskId);
            task.setJobTaskId(jobTaskId);
            // The same three-column list describes both sides and the HoJobTmp.
            String fields = "[{\"columnName\":\"id\"},{\"columnName\":\"a\"},{\"columnName\":\"b\"}]";
            CheckPropertiesConfiguration conf = new CheckPropertiesConfiguration();
            conf.getSource().setUrl("jdbc:mysql://127.0.0.1:3306/vas_rows");
            conf.getSource().setDriverPath("drivers/mysql/8.0.33");
            conf.getSource().setDriverClassName("com.mysql.cj.jdbc.Driver");
            conf.getSource().setUsername("root");
            conf.getSource().setPassword(AESUtils.encrypt(""));
            conf.getSource().setDataBaseType("MYSQL");
            conf.getSource().setVersion("8.0");
            conf.getSource().setSourceSchema("vas_rows");
            conf.getSource().setSourceTables("t1");
            conf.getTarget().setUrl(POSTGRESQL);
            conf.getTarget().setDriverPath("drivers/postgresql/42.3.8");
            conf.getTarget().setDriverClassName("org.postgresql.Driver");
            conf.getTarget().setUsername("postgres");
            conf.getTarget().setPassword(AESUtils.encrypt("postgres"));
            conf.getTarget().setDataBaseType("POSTGRESQL");
            conf.getTarget().setVersion("16");
            conf.getTarget().setTargetSchema("vas_rows");
            conf.getTarget().setTargetTables(targetTable);
            // Check size set to 1000 on the configuration.
            conf.setCheckSize(1000L);
            conf.setHoJobTmpTask(task);
            conf.setSrcField(fields);
            conf.setDestField(fields);
            HoJobTmp tmp = new HoJobTmp();
            tmp.setCheckType(5);
            tmp.setSrcField(fields);
            tmp.setDestField(fields);
            CheckVO keys = new CheckVO();
            // The source key is the caller's column, while the target key is always id; passing
            // "code", which neither table has, is the case at 482.
            keys.setSrcMajorKey(List.of(srcKey));
            keys.setTargetMajorKey(List.of("id"));
            // A null row count runs CheckService, and any other value runs RandCheckService with
            // that count; both run() on the calling thread, so the status is final once they
            // return.
            if (randRows == null) {
                // The MDC key LogUuid carries the task id.
                new CheckService(conf, new MdcKeyValue("LogUuid", String.valueOf(taskId)), keys, tmp, new HoJob(), task).run();
            } else {
                new RandCheckService(conf, new MdcKeyValue("LogUuid", String.valueOf(taskId)), keys, randRows, tmp, new HoJob(), task).run();
            }
            // Reads back the check_status the service left on the task row it was given.
            rs = st.executeQuery("SELECT check_status FROM ho_job_tmp_task WHERE id = " + taskId);
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void fullCheckTellsApartRowsWhoseValuesJoinToTheSameText() throws Exception {
        // Source (1,'ab','c') and target (1,'a','bc') join to the same text "abc", yet the check
        // must end with status 2, the value the other two tests also expect.
        assertThat(fullCheck("id")).isEqualTo(2);
    }

    /**
     * The sampled row is on the source side only, so the target's reader finds nothing for it.
     */
    @Test
    void randomCheckFindsARowThatOnlyTheSourceHas() throws Exception {
        // One source row is sampled against the empty t2, and status 2 is expected.
        assertThat(check("id", "t2", 1L)).isEqualTo(2);
    }

    @Test
    void checksWhoseKeyIsNotAColumnGiveTheirThreadsBack() {
        // Runs 50 full checks keyed by a column that does not exist, all inside 60 seconds and cut
        // off preemptively; a run that kept its threads would slow the later ones until the time
        // ran out.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            for (int i = 0; i < 50; i++) {
                assertThat(fullCheck("code")).isEqualTo(2);
            }
        });
    }
}
