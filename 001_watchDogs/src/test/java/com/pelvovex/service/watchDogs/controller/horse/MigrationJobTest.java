/*
 * Job 11: migration jobs (/horse/job, /horse/job/task, /horse/task, /horse/tableExpArg). A PostgreSQL
 * table is migrated, structure and data, into MariaDB and run again with a row filter; a PostgreSQL to PostgreSQL run of a
 * large table is stopped; a job is copied; table DDL arguments are kept with unique keys.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import static com.pelvovex.service.watchDogs.controller.horse.MigrationCalls.MARIADB;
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
 * Starts the application on a random port. The helper reaches the API through it, and seeds and
 * checks the real PostgreSQL and MariaDB databases directly.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MigrationJobTest {

    /**
     * The shared PostgreSQL URL with credentials appended, because MigrationCalls.execute and
     * number pass the URL alone to DriverManager.
     */
    private static final String PG = MigrationCalls.POSTGRESQL + "?user=postgres&password=postgres";

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        // Seeds three emp rows, including a non-ASCII name and a NULL date, and a 3,000,000-row
        // big table built with generate_series; that table gives the stop test a run that is still
        // writing when it is interrupted.
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vho_job_src CASCADE", "DROP SCHEMA IF EXISTS vho_job_dst CASCADE",
                "CREATE SCHEMA vho_job_src", "CREATE SCHEMA vho_job_dst",
                "CREATE TABLE vho_job_src.emp (id INT PRIMARY KEY, name VARCHAR(50), salary NUMERIC(10,2), born DATE)",
                "INSERT INTO vho_job_src.emp VALUES (1, '张三', 1000.5, '1990-01-02'), (2, 'bob', 2000, NULL), (3, 'carol', 3000.25, '1985-05-06')",
                "CREATE TABLE vho_job_src.big AS SELECT g AS id, md5(g::text) AS txt FROM generate_series(1, 3000000) g",
                "ALTER TABLE vho_job_src.big ADD PRIMARY KEY (id)");
        // The MariaDB target database shares its name with the PostgreSQL target schema, and the
        // jobs map the source schema to that name.
        MigrationCalls.execute(MARIADB, "DROP DATABASE IF EXISTS vho_job_dst", "CREATE DATABASE vho_job_dst");
    }

    @AfterAll
    static void dropTables() throws Exception {
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vho_job_src CASCADE", "DROP SCHEMA IF EXISTS vho_job_dst CASCADE");
        MigrationCalls.execute(MARIADB, "DROP DATABASE IF EXISTS vho_job_dst");
    }

    @Test
    void migratesATableIntoMariadbRunsItAgainAndCopiesTheJob() throws Exception {
        MigrationCalls calls = new MigrationCalls(rest);
        Number src = calls.postgresql("vho_job_pg");
        Number dst = calls.mariadb("vho_job_my", "vho_job_dst");
        long[] job = calls.job("vho_job_my", src, dst, "vho_job_src", "emp", "vho_job_dst");
        // The backtick DDL uses upper-case names to match the upper-case table and column options
        // that tableOptions sets.
        calls.tableOptions(job[0], job[1],
                "CREATE TABLE `vho_job_dst`.`EMP` (`ID` INT NOT NULL PRIMARY KEY, `NAME` VARCHAR(50), `SALARY` DECIMAL(10,2), `BORN` DATE)");

        assertThat(calls.call(HttpMethod.POST, "/horse/job/task/exec?jobId=" + job[0], null).get("code")).isEqualTo(0);
        // Status 1 with successCount 1 means the one chosen table finished.
        assertThat(calls.awaitRun(job[0])).containsEntry("status", 1).containsEntry("successCount", 1);
        // Counting the three names, including the non-ASCII one, checks that the text values
        // arrived unchanged.
        assertThat(MigrationCalls.number(MARIADB, "SELECT COUNT(*) FROM vho_job_dst.EMP WHERE NAME IN ('张三', 'bob', 'carol')")).isEqualTo(3);
        // the data step's finish time is taken when the migration is over: no log line of the step is later
        assertThat(MigrationCalls.number(MigrationCalls.SUPPORT + "?user=postgres&password=postgres", "SELECT COUNT(*) FROM ho_job_tmp_task t "
                + "JOIN ho_job_task j ON j.id = t.job_task_id WHERE j.job_id = " + job[0] + " AND t.job_tmp_id = " + job[1] + " AND t.sort = 14 "
                + "AND t.finish_time >= (SELECT max(create_time) FROM ho_task_log WHERE job_tmp_task_id = t.id)")).isEqualTo(1);

        // a second run without the structure step empties the target first instead of failing on duplicate keys,
        // and a condition row filter (sqlType 1) reads only the matching rows
        calls.tableOptions(job[0], job[1], null);
        // Saves the condition "id > 1" as the table's row filter with sqlType 1, so only ids 2 and
        // 3 qualify.
        calls.data(HttpMethod.GET, "/horse/metadata/updateTAableWhere?sql=id > 1&jobId=" + job[0] + "&tmpId=" + job[1] + "&sqlType=1", null);
        assertThat(calls.call(HttpMethod.POST, "/horse/job/task/exec?jobId=" + job[0], null).get("code")).isEqualTo(0);
        assertThat(calls.awaitRun(job[0])).containsEntry("status", 1);
        assertThat(MigrationCalls.number(MARIADB, "SELECT COUNT(*) FROM vho_job_dst.EMP WHERE ID > 1")).isEqualTo(2);
        // The total also being 2 shows the three rows from the first run were removed, not kept
        // beside the new ones.
        assertThat(MigrationCalls.number(MARIADB, "SELECT COUNT(*) FROM vho_job_dst.EMP")).isEqualTo(2);

        Map<String, Object> copy = new HashMap<>();
        copy.put("id", job[0]);
        assertThat(calls.call(HttpMethod.POST, "/horse/job/copy", copy).get("code")).isEqualTo(0);
        // Reads up to 50 jobs in id order and picks the copy by the name it is given, which is the
        // original name with a suffix added.
        Map<?, ?> page = (Map<?, ?>) calls.data(HttpMethod.GET, "/horse/job/list?pageNum=1&pageSize=50&column=id&order=asc", null);
        Map<?, ?> copied = ((List<Map<?, ?>>) page.get("list")).stream()
                .filter(j -> "vho_job_my-复制".equals(j.get("jobName"))).findFirst().orElseThrow();
        long copiedId = ((Number) copied.get("id")).longValue();
        // The copy's own tmp table must hold a row with the same id as the original table row, and
        // that row must be tagged as chosen.
        assertThat(MigrationCalls.tmpId(copiedId, "id = " + job[1] + " AND tag")).isEqualTo(job[1]);

        assertThat(calls.call(HttpMethod.POST, "/horse/job/delete?ids=" + job[0] + "," + copiedId, null).get("code")).isEqualTo(0);
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(src, dst));
        calls.call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }

    @Test
    void stopsARunningPostgresqlToPostgresqlMigration() throws Exception {
        MigrationCalls calls = new MigrationCalls(rest);
        Number pg = calls.postgresql("vho_job_pg2");
        // One PostgreSQL connection serves as both source and target, mapping vho_job_src.big into
        // vho_job_dst.
        long[] job = calls.job("vho_job_pg", pg, pg, "vho_job_src", "big", "vho_job_dst");
        // The target DDL declares no primary key, and the data step fills it.
        calls.tableOptions(job[0], job[1], "CREATE TABLE \"vho_job_dst\".\"BIG\" (\"ID\" INT NOT NULL, \"TXT\" TEXT)");

        assertThat(calls.call(HttpMethod.POST, "/horse/job/task/exec?jobId=" + job[0], null).get("code")).isEqualTo(0);
        // Polls up to 80 times, 250 ms apart (about 20 s), until the target table has rows.
        // pg_tables is checked first because counting a table that does not exist yet would throw.
        long written = 0;
        for (int i = 0; i < 80 && written == 0; i++) {
            Thread.sleep(250);
            written = MigrationCalls.number(PG, "SELECT COUNT(*) FROM pg_tables WHERE schemaname = 'vho_job_dst' AND tablename = 'BIG'") == 0
                    ? 0 : MigrationCalls.number(PG, "SELECT COUNT(*) FROM vho_job_dst.\"BIG\"");
        }
        // While rows are still being written the speed answer must report status 3.
        assertThat((Map<String, Object>) calls.data(HttpMethod.GET, "/horse/job/task/speed?jobId=" + job[0], null)).containsEntry("status", 3);
        assertThat(calls.data(HttpMethod.POST, "/horse/job/task/task/interrupt?jobId=" + job[0], null)).isEqualTo("已中止");

        assertThat(calls.awaitRun(job[0])).containsEntry("status", 2);
        // The count is taken, then taken again after a second. An equal count shows no writer kept
        // going after the interrupt, and a count below 3,000,000 shows the run ended before
        // copying everything.
        long rows = MigrationCalls.number(PG, "SELECT COUNT(*) FROM vho_job_dst.\"BIG\"");
        Thread.sleep(1000);
        assertThat(MigrationCalls.number(PG, "SELECT COUNT(*) FROM vho_job_dst.\"BIG\"")).isEqualTo(rows).isLessThan(3000000);

        assertThat(calls.call(HttpMethod.POST, "/horse/job/delete?ids=" + job[0], null).get("code")).isEqualTo(0);
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(pg));
        calls.call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }

    @Test
    void keepsTableDdlArgumentsUnderUniqueKeys() throws Exception {
        MigrationCalls calls = new MigrationCalls(rest);
        Map<String, Object> arg = new HashMap<>();
        arg.put("argKey", "vho_fill");
        arg.put("argValue", "WITH (fillfactor=90)");
        calls.data(HttpMethod.POST, "/horse/tableExpArg/create", arg);
        // A second create with the same argKey must be refused with code 500 and a message, not
        // saved twice.
        Map<?, ?> twice = calls.call(HttpMethod.POST, "/horse/tableExpArg/create", arg);
        assertThat(twice.get("code")).isEqualTo(500);
        assertThat(twice.get("message")).isEqualTo("已存在该key的参数");

        // Finds the saved argument by key to get its id, since the create answer is not used.
        List<Map<?, ?>> args = (List<Map<?, ?>>) calls.data(HttpMethod.POST, "/horse/tableExpArg/list", null);
        Map<?, ?> saved = args.stream().filter(a -> "vho_fill".equals(a.get("argKey"))).findFirst().orElseThrow();
        assertThat(saved.get("argValue")).isEqualTo("WITH (fillfactor=90)");
        calls.data(HttpMethod.POST, "/horse/tableExpArg/delete?ids=" + saved.get("id"), null);
        // After the delete no argument with this key may remain in the list.
        assertThat((List<Map<?, ?>>) calls.data(HttpMethod.POST, "/horse/tableExpArg/list", null))
                .noneMatch(a -> "vho_fill".equals(a.get("argKey")));
    }
}
