/*
 * Job 18: a local backup job of an instance on PostgreSQL writes a chosen table to files by hand and
 * on a Quartz cron, with its records and record logs; a server backup job builds its command and
 * records the run (the command itself needs a Xugu server, so the run is recorded as failed).
 */
package com.pelvovex.service.watchDogs.controller.hippo;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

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
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

/**
 * Starts the whole application on a random port with the support database properties. Every HTTP
 * call goes through the injected TestRestTemplate to that server, while the JdbcTemplate reads the
 * program's own tables directly.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class BackupRestoreJobTest {

    /**
     * This one PostgreSQL database is seeded over plain JDBC and also registered through the API
     * as the instance's data source, with the same postgres account both ways.
     */
    private static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Base path of the backup job endpoints; every job call below appends a suffix such as
     * /create, /exec/job or /record/list to it.
     */
    private static final String JOB = "/monkey/actual/hippo/job";

    private static Path dir;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Runs SupportDatabase.prepare() first, then makes the local backup folder and rebuilds the
     * vex_hippo schema with a two-row table for the jobs to export.
     */
    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        // createTempDirectory adds a generated suffix to "vex_hippo", so each run gets its own
        // folder under the system temp folder.
        dir = Files.createTempDirectory("vex_hippo");
        // Creates the subfolder named after the schema-qualified table before any job runs; the
        // test later looks for the exported slice inside it.
        Files.createDirectory(dir.resolve("vex_hippo.t1"));
        try (Connection conn = DriverManager.getConnection(POSTGRESQL, "postgres", "postgres"); Statement st = conn.createStatement()) {
            // Dropping with CASCADE before creating lets setup succeed even when an earlier run
            // left the schema and its table behind.
            st.execute("DROP SCHEMA IF EXISTS vex_hippo CASCADE");
            st.execute("CREATE SCHEMA vex_hippo");
            st.execute("CREATE TABLE vex_hippo.t1 (id INT PRIMARY KEY, name VARCHAR(20))");
            st.execute("INSERT INTO vex_hippo.t1 VALUES (1, 'a'), (2, 'b')");
        }
    }

    /**
     * Removes the seeded schema and every backup folder this class created; the jobs and instances
     * themselves are deleted inside the tests.
     */
    @AfterAll
    static void cleanUp() throws Exception {
        try (Connection conn = DriverManager.getConnection(POSTGRESQL, "postgres", "postgres"); Statement st = conn.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS vex_hippo CASCADE");
        }
        // Lists the parent temp folder and keeps only names that start with the generated folder
        // name, so the backup folder itself matches; anything written beneath it, such as the
        // "none" folder given to the second test, is deleted with it.
        File[] runs = dir.getParent().toFile().listFiles((d, name) -> name.startsWith(dir.getFileName().toString()));
        for (File run : runs) {
            FileSystemUtils.deleteRecursively(run);
        }
    }

    /**
     * Signs in again for each request and reads the JSON answer as a Map, from which callers take
     * "code", "data" or "id".
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Registers the PostgreSQL data source, then creates an instance with one node pointing at
     * that source, and returns the new instance id.
     */
    private Number instance(String name) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("connectionName", name);
        body.put("databaseType", "POSTGRESQL");
        body.put("version", "16");
        body.put("driver", "org.postgresql.Driver");
        body.put("driverVersion", "42.3.8");
        body.put("url", POSTGRESQL);
        body.put("userName", "postgres");
        // The password is sent RSA-encrypted, in the form the web front end sends it, rather than
        // in plain text.
        body.put("userPassword", RSAUtilTest.webEncrypt("postgres"));
        Number conn = (Number) call(HttpMethod.POST, "/rabbit/connection/create", body).get("data");
        // Map.of throws on a null value, so if the connection create returned no id the failure
        // shows up here instead of in a later call.
        Map<String, Object> node = Map.of("dataSourceId", conn, "address", "127.0.0.1", "port", "5432", "status", 1);
        return (Number) call(HttpMethod.POST, "/monkey/actual/create", Map.of("name", name, "detailVoList", List.of(node))).get("data");
    }

    /**
     * Creates a backup job on the instance and returns the id nested in data.id. The tests pass
     * way 2 with a folder for the local job and way 1 with a null folder for the server job.
     */
    private Number job(String name, Number actualId, int way, String localFileDir) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("jobName", name);
        body.put("jobBackup", true);
        body.put("actualId", actualId);
        body.put("way", way);
        body.put("localFileDir", localFileDir);
        body.put("localFileSliceSize", 1);
        return (Number) ((Map<?, ?>) call(HttpMethod.POST, JOB + "/create", body).get("data")).get("id");
    }

    /**
     * Polls the record list up to 40 times, 500 ms apart (about 20 s), until there are at least
     * count records and each has one of the two end statuses. After a timeout it still returns the
     * last list, so a caller's assertion, or a null list, shows the timeout.
     */
    @SuppressWarnings("unchecked")
    private List<Map<?, ?>> records(Number jobId, int count) throws Exception {
        List<Map<?, ?>> list = null;
        for (int i = 0; i < 40; i++) {
            list = (List<Map<?, ?>>) call(HttpMethod.POST, JOB + "/record/list", Map.of("jobId", jobId)).get("data");
            // A record still running holds neither end status, so allMatch keeps the loop waiting
            // until every run listed so far has ended.
            if (list != null && list.size() >= count && list.stream().allMatch(r -> "成功".equals(r.get("status")) || "失败".equals(r.get("status")))) {
                break;
            }
            Thread.sleep(500);
        }
        return list;
    }

    @Test
    @SuppressWarnings("unchecked")
    void backsUpAChosenTableByHandAndOnCronThenRecordsAServerBackup() throws Exception {
        Number actualId = instance("vex_hippo_1");
        Number jobId = job("vex_hippo_local", actualId, 2, dir.toString());
        // The job keeps its object tree in a per-job support table, hi_job_tmp_<jobId>; the ids of
        // the schema row and the table row are read straight from it.
        long schemaId = jdbc.queryForObject("select id from hi_job_tmp_" + jobId + " where object_name = 'vex_hippo'", Long.class);
        long tableId = jdbc.queryForObject("select id from hi_job_tmp_" + jobId + " where object_name = 't1'", Long.class);
        // Both rows are selected, the table's execMode is set to "exp", and the tagged list must
        // then hold exactly the one qualified name vex_hippo.t1.
        assertThat(call(HttpMethod.POST, JOB + "/tmp/tree/selected", Map.of("jobId", jobId, "idList", List.of(schemaId, tableId))).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, JOB + "/tmp/update", Map.of("jobId", jobId, "id", tableId, "execMode", "exp")).get("code")).isEqualTo(0);
        List<Map<?, ?>> tagged = (List<Map<?, ?>>) call(HttpMethod.GET, JOB + "/tmp/tag/table?jobId=" + jobId, null).get("data");
        assertThat(tagged).extracting(t -> (Object) t.get("name")).containsExactly("vex_hippo.t1");

        // exec/job only starts the run, so records() waits for its record to reach an end status
        // before the outcome is checked.
        assertThat(call(HttpMethod.GET, JOB + "/exec/job?jobId=" + jobId, null).get("code")).isEqualTo(0);
        Map<?, ?> record = records(jobId, 1).get(0);
        assertThat(record.get("status")).isEqualTo("成功");
        // The export writes its first slice as 0000.exp inside the folder named after the table.
        assertThat(new File(dir.toFile(), "vex_hippo.t1/0000.exp")).isFile();
        List<Map<?, ?>> log = (List<Map<?, ?>>) call(HttpMethod.GET, JOB + "/record/log/getJobRecordLogList?jobRecordId=" + record.get("id"), null).get("data");
        assertThat(log).extracting(l -> (Object) l.get("content")).contains("[INFO] ======结束执行本地备份======");

        // Start and end of the cron window are formatted as yyyy-MM-dd HH:mm:ss in GMT+8. The
        // window opens now and closes 600000 ms, or 10 minutes, later.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Map<String, Object> cron = new HashMap<>();
        cron.put("id", jobId);
        // A Quartz expression with a seconds field, firing every 2 seconds from second 0; the
        // trailing * is the optional year field.
        cron.put("timeCron", "0/2 * * * * ? *");
        cron.put("timeCronStartTime", format.format(new Date()));
        cron.put("timeCronEndTime", format.format(new Date(System.currentTimeMillis() + 600_000)));
        assertThat(call(HttpMethod.POST, JOB + "/update", cron).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, JOB + "/start/cron?jobId=" + jobId, null).get("code")).isEqualTo(0);
        // Polls the record table up to 40 times, 500 ms apart, for a run with manual_exec false,
        // which only the cron can have, and status 1.
        Integer automatic = 0;
        for (int i = 0; i < 40 && automatic == 0; i++) {
            Thread.sleep(500);
            automatic = jdbc.queryForObject("select count(*) from hi_job_record where job_id = ? and manual_exec = false and status = 1", Integer.class, jobId);
        }
        // Stopping the cron before the count assertion means it is off even when that assertion
        // then fails.
        assertThat(call(HttpMethod.GET, JOB + "/stop/cron?jobId=" + jobId, null).get("code")).isEqualTo(0);
        assertThat(automatic).isPositive();
        assertThat(((Map<?, ?>) call(HttpMethod.GET, JOB + "/get?jobId=" + jobId, null).get("data")).get("timeCronRun")).isEqualTo(false);

        // The server job uses way 1 and no local folder; its command comes from the server plan
        // saved next.
        Number serverJobId = job("vex_hippo_server", actualId, 1, null);
        Map<String, Object> server = new HashMap<>();
        server.put("jobId", serverJobId);
        server.put("serverPlan", 1);
        server.put("serverFileName", "/BACKUP/vex_hippo.bak");
        server.put("serverOnLine", true);
        server.put("isRecreateCommandLine", true);
        // With isRecreateCommandLine set, the command is built from the file name and the online
        // flag, giving the text asserted on the next call.
        assertThat(call(HttpMethod.POST, JOB + "/server/create", server).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, JOB + "/server/getSqlCommandLine?jobId=" + serverJobId, null).get("data"))
                .isEqualTo("BACKUP SYSTEM TO '/BACKUP/vex_hippo.bak' online");
        // The call still answers code 0; the failed outcome shows only in the record, and the
        // server record keeps the command that was tried.
        assertThat(call(HttpMethod.GET, JOB + "/exec/job?jobId=" + serverJobId, null).get("code")).isEqualTo(0);
        Map<?, ?> serverRecord = records(serverJobId, 1).get(0);
        assertThat(serverRecord.get("status")).isEqualTo("失败");
        assertThat(((Map<?, ?>) call(HttpMethod.GET, JOB + "/record/server/getServerRecordByJobRecordId?jobRecordId=" + serverRecord.get("id"), null)
                .get("data")).get("serverCmd")).isEqualTo("BACKUP SYSTEM TO '/BACKUP/vex_hippo.bak' online");

        // Both jobs are removed in one call with comma-separated ids; the instance is deleted
        // afterwards without checking its answer.
        assertThat(call(HttpMethod.POST, JOB + "/delete?ids=" + jobId + "," + serverJobId, null).get("code")).isEqualTo(0);
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
    }

    /**
     * Faults found: a backup run with no chosen table left its record "in progress" for good, so
     * every later run was refused; a server run reused the job's id as its record's id, so a second
     * run could not be recorded; starting chosen crons failed on a job whose cron was never started.
     */
    @Test
    void laterRunsAreRecordedAndNeverStartedCronsCanBeStartedTogether() throws Exception {
        Number actualId = instance("vex_hippo_2");
        // This job chooses no table and points at a "none" folder that setup never creates.
        Number emptyJobId = job("vex_hippo_empty", actualId, 2, dir.resolve("none").toString());
        Number serverJobId = job("vex_hippo_server2", actualId, 1, null);
        Map<String, Object> server = new HashMap<>();
        server.put("jobId", serverJobId);
        server.put("serverPlan", 1);
        server.put("serverFileName", "/BACKUP/vex_hippo2.bak");
        server.put("isRecreateCommandLine", true);
        call(HttpMethod.POST, JOB + "/server/create", server);
        // Each job runs twice. The second run starts only after the first record has ended, and
        // the check that two records exist shows that the second run was accepted and recorded
        // separately.
        for (Number jobId : List.of(emptyJobId, serverJobId)) {
            assertThat(call(HttpMethod.GET, JOB + "/exec/job?jobId=" + jobId, null).get("code")).isEqualTo(0);
            // The result is ignored; the call only waits so the second run never overlaps the
            // first.
            records(jobId, 1);
            assertThat(call(HttpMethod.GET, JOB + "/exec/job?jobId=" + jobId, null).get("code")).isEqualTo(0);
            assertThat(records(jobId, 2)).hasSize(2);
        }

        // The empty job never had a cron set or started, yet starting it through the multi-select
        // endpoint must still answer code 0.
        assertThat(call(HttpMethod.POST, JOB + "/start/cron/select?ids=" + emptyJobId, null).get("code")).isEqualTo(0);

        // Cleanup only; the answers are not checked.
        call(HttpMethod.POST, JOB + "/delete?ids=" + emptyJobId + "," + serverJobId, null);
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
    }
}
