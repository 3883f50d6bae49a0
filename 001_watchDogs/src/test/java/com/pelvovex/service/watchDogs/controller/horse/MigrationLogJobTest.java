/*
 * Job 12: migration logs (/horse/log). After a PostgreSQL to PostgreSQL run the log lists the run, its
 * object, its steps and their lines and counts, and a batch delete removes the run.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;

/**
 * Runs one PostgreSQL-to-PostgreSQL migration job end to end through the HTTP API, then checks
 * what the /horse/log endpoints report about that run. The schemas are built once before the test
 * and dropped after it, and SupportDatabase.prepare runs first so the application's own store is
 * ready before any call. The steps depend on their order: the run must finish before the log is
 * read, and the run id taken from the log page feeds the object, statistics and step queries. The
 * batch delete then comes before the job and the connection are removed.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MigrationLogJobTest {

    /**
     * Connection string with its credentials as query parameters, used here only for direct schema
     * setup and teardown outside the application.
     */
    private static final String PG = MigrationCalls.POSTGRESQL + "?user=postgres&password=postgres";

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        // Each schema is dropped before it is created, so one left over from an interrupted run
        // doesn't make CREATE fail. The two source rows are what the write count of 2 checked
        // later refers to.
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vho_log_src CASCADE", "DROP SCHEMA IF EXISTS vho_log_dst CASCADE",
                "CREATE SCHEMA vho_log_src", "CREATE SCHEMA vho_log_dst",
                "CREATE TABLE vho_log_src.t (id INT PRIMARY KEY, name TEXT)",
                "INSERT INTO vho_log_src.t VALUES (1, 'a'), (2, 'b')");
    }

    @AfterAll
    static void dropTables() throws Exception {
        // CASCADE also removes the tables, including the target table the job created.
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vho_log_src CASCADE", "DROP SCHEMA IF EXISTS vho_log_dst CASCADE");
    }

    @Test
    void listsTheRunItsStepsAndLinesThenDeletesIt() throws Exception {
        MigrationCalls calls = new MigrationCalls(rest);
        Number pg = calls.postgresql("vho_log_pg");
        // One connection serves as both source and target. job[0] is the job id and job[1] is the
        // template id passed later as jobTmpId.
        long[] job = calls.job("vho_log", pg, pg, "vho_log_src", "t", "vho_log_dst");
        // The target DDL uses upper-cased quoted names, which is why the destination object is
        // reported as T rather than t.
        calls.tableOptions(job[0], job[1], "CREATE TABLE \"vho_log_dst\".\"T\" (\"ID\" INT NOT NULL, \"NAME\" TEXT)");
        calls.data(HttpMethod.POST, "/horse/job/task/exec?jobId=" + job[0], null);
        // awaitRun waits for the run to end, and status 1 is the value the log page also shows for
        // this finished run.
        assertThat(calls.awaitRun(job[0])).containsEntry("status", 1);

        Map<?, ?> page = (Map<?, ?>) calls.data(HttpMethod.GET, "/horse/log/task?pageNum=1&pageSize=10&jobName=vho_log", null);
        // Taking the first entry relies on the jobName filter leaving only this job's run, so the
        // job name must stay unique to this test.
        Map<String, Object> run = ((List<Map<String, Object>>) page.get("list")).get(0);
        assertThat(run).containsEntry("jobName", "vho_log").containsEntry("status", 1);
        Number taskId = (Number) run.get("id");

        List<Map<?, ?>> objects = (List<Map<?, ?>>) calls.data(HttpMethod.GET,
                "/horse/log/getTaskInfo?taskId=" + taskId + "&column=id&order=asc", null);
        assertThat(objects).extracting(o -> (Object) o.get("destObjectName")).containsExactly("T");
        Map<String, Object> statistics = (Map<String, Object>) calls.data(HttpMethod.GET, "/horse/log/statisticsInfo?logId=" + taskId, null);
        assertThat(statistics).containsEntry("total", 1).containsEntry("successCount", 1);

        List<Map<?, ?>> steps = (List<Map<?, ?>>) calls.data(HttpMethod.GET,
                "/horse/log/getTmpTaskLogList?jobTmpId=" + job[1] + "&jobTaskId=" + taskId, null);
        // The data step is found by its name prefix rather than by position, so other steps in the
        // template don't change which one is read.
        Map<?, ?> data = steps.stream().filter(s -> ((String) s.get("jobTmpTaskName")).startsWith("数据迁移")).findFirst().orElseThrow();
        assertThat(data.get("status")).isEqualTo(1);
        List<String> lines = (List<String>) calls.data(HttpMethod.GET, "/horse/log/getLogInfo?jobTmpTaskId=" + data.get("id"), null);
        // The write count of 2 matches the two rows inserted in prepare.
        assertThat(lines).anyMatch(l -> l.contains("写入数: 2"));

        // batchDelete takes a JSON array of run ids, and code 0 marks success.
        assertThat(calls.call(HttpMethod.POST, "/horse/log/batchDelete", List.of(taskId)).get("code")).isEqualTo(0);
        page = (Map<?, ?>) calls.data(HttpMethod.GET, "/horse/log/task?pageNum=1&pageSize=10&jobName=vho_log", null);
        assertThat((List<?>) page.get("list")).isEmpty();

        // This cleanup runs only if every assertion above passed. The connection delete expects
        // its ids wrapped in an object under the key ids.
        calls.data(HttpMethod.POST, "/horse/job/delete?ids=" + job[0], null);
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(pg));
        calls.call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }
}
