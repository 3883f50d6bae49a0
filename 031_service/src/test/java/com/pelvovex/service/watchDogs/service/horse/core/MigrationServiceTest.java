/*
 * Table-data migration from PostgreSQL to MariaDB, run the way the job runs it:
 * ExecDataMigrationRunnable -> MigrationService -> DefaultBatchExchanger (reader robot with
 * ReaderTaskThread, MemChannel, writer robot) -> the MySQL product's write provider. Only the
 * support-database mappers/services it looks up in Spring are mocks.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.pojo.TablePartitionPojo;
import com.pelvovex.service.watchDogs.data.common.provider.write.DefaultTableDataWriteProviderTest;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadMigrationPool;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.MigrationRateSocketManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mockito.ArgumentCaptor;
import org.springframework.context.support.GenericApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Runs real table-data migrations from a PostgreSQL schema into a MariaDB database reached through
 * the MySQL driver. Only the support-database services and mappers are mocked; they sit in a small
 * Spring context that the code under test finds through
 * DefaultTableDataWriteProviderTest.useSpring. The class setup fills src with 250 rows and creates
 * dst. Before each test dst is emptied; the test then runs ExecDataMigrationRunnable on its own
 * thread and checks the rows in MariaDB and the write flags saved on the task. The class also
 * holds plain checks of firstSegmentMax, grant SQL and partition DDL, and the 60 second timeout
 * bounds each test method so a stuck reader or writer fails instead of hanging.
 */
@Timeout(60)
class MigrationServiceTest {

    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    private static final String MY_URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true";
    /**
     * Used both as the PostgreSQL schema and as the MariaDB database, so both tables are addressed
     * as t2_mig.<table>.
     */
    private static final String SCHEMA = "t2_mig";

    /**
     * New mocks are made before each test, and the context's beans hand out these same instances,
     * so stubbing after refresh still reaches the code under test.
     */
    private RaDataSourceService raDataSourceService;
    private HoJobTmpMapper hoJobTmpMapper;
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    @BeforeAll
    static void createTables() throws Exception {
        // Sets up the static migration thread pools once for the class, with the pool's own
        // default counts, before any runnable uses them.
        ThreadMigrationPool.init(ThreadMigrationPool.PARALLEL_COUNT, ThreadMigrationPool.WRITE_COUNT, ThreadMigrationPool.READ_COUNT);
        // Source data goes in through plain JDBC and DriverManager, not through DbPoolManager, so
        // the PostgreSQL driver has to be on the test classpath.
        try (Connection c = DriverManager.getConnection(PG_URL, "postgres", "x"); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            s.execute("CREATE SCHEMA " + SCHEMA);
            s.execute("CREATE TABLE " + SCHEMA + ".src (id int PRIMARY KEY, name varchar(50), amount numeric(10,2), created timestamp, note text)");
            // Worked rows: amount is id × 1.5, created is the start time plus id hours, and note
            // is null on every tenth id. The ids sum to 250 × 251 / 2 = 31375, the value the tests
            // check.
            s.execute("INSERT INTO " + SCHEMA + ".src SELECT i, '名称' || i, i * 1.5, timestamp '2024-01-01 00:00:00' + i * interval '1 hour',"
                    + " CASE WHEN i % 10 = 0 THEN NULL ELSE 'n' || i END FROM generate_series(1, 250) i");
        }
        // dst mirrors src column for column with MySQL types; utf8mb4 keeps the Chinese names
        // intact.
        mysql("DROP DATABASE IF EXISTS " + SCHEMA, "CREATE DATABASE " + SCHEMA + " CHARACTER SET utf8mb4",
                "CREATE TABLE " + SCHEMA + ".dst (id int PRIMARY KEY, name varchar(50), amount decimal(10,2), created datetime, note text)");
    }

    @AfterAll
    static void dropTables() throws Exception {
        try (Connection c = DriverManager.getConnection(PG_URL, "postgres", "x"); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
        mysql("DROP DATABASE IF EXISTS " + SCHEMA);
    }

    /**
     * The Spring state that was in place before the test, saved by springBeans and put back after
     * it, so one test's context cannot leak into the next.
     */
    private Object[] previousSpring;

    @AfterEach
    void restoreSpring() throws Exception {
        DefaultTableDataWriteProviderTest.useSpring(previousSpring);
    }

    @BeforeEach
    void springBeans() throws Exception {
        raDataSourceService = mock(RaDataSourceService.class);
        hoJobTmpMapper = mock(HoJobTmpMapper.class);
        hoJobTmpTaskMapper = mock(HoJobTmpTaskMapper.class);
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.registerBean(RaDataSourceService.class, () -> raDataSourceService);
        ctx.registerBean(HoJobTmpMapper.class, () -> hoJobTmpMapper);
        ctx.registerBean(HoJobTmpTaskMapper.class, () -> hoJobTmpTaskMapper);
        ctx.registerBean(HoJobTmpTaskService.class, () -> mock(HoJobTmpTaskService.class));
        // The rate, time-estimator and socket managers are real instances, not mocks.
        ctx.registerBean(MigrationRateManager.class, MigrationRateManager::new);
        ctx.registerBean(MigrationTimeEstimatorManager.class, MigrationTimeEstimatorManager::new);
        ctx.registerBean(MigrationRateSocketManager.class, MigrationRateSocketManager::new);
        // The context must be refreshed before its bean factory is handed over, or no bean can be
        // looked up.
        ctx.refresh();
        previousSpring = DefaultTableDataWriteProviderTest.useSpring(ctx.getBeanFactory(), ctx);
        // Connection 1 is the PostgreSQL source and connection 2 the MariaDB target, matching
        // job(); each driver path names a drivers folder from which the driver jar is loaded.
        when(raDataSourceService.selectByPrimaryKey(1L)).thenReturn(source("postgresql", "42.3.8", "org.postgresql.Driver", PG_URL, "postgres", "x", "POSTGRESQL", "15"));
        when(raDataSourceService.selectByPrimaryKey(2L)).thenReturn(source("mysql", "8.0.33", "com.mysql.cj.jdbc.Driver", MY_URL, "root", "", "MYSQL", "5.7"));
        // Empties dst so each test counts only its own rows; src keeps all 250.
        mysql("DELETE FROM " + SCHEMA + ".dst");
    }

    /** Table with a primary key: paged concurrent read, pages written, their flags saved on the task. */
    @Test
    void migratesEveryRowAndValueAndSavesWrittenPages() throws Exception {
        // One HoJobTmp naming id as the key column makes the table count as keyed, so the read
        // goes by pages; the fresh task has no stored write flags.
        when(hoJobTmpMapper.findByPidAndType(anyLong(), anyList(), anyList())).thenReturn(Collections.singletonList(pk()));
        when(hoJobTmpTaskMapper.selectByPrimaryKey(any())).thenReturn(new HoJobTmpTask());

        // run executes on the test thread and returns only when the migration ends.
        new ExecDataMigrationRunnable(job(), tmp(null), task()).run();

        // 250 rows with an id sum of 31375 show that no row was lost or written twice.
        assertThat(mysqlRows("SELECT count(*), sum(id) FROM " + SCHEMA + ".dst")).containsExactly("250|31375");
        // Id 7: 7 × 1.5 = 10.50 at 7 hours past the start. Id 10 has a null note because it is a
        // tenth id. Id 250: 375.00 at 250 hours, which is 10 days and 10 hours past the start.
        assertThat(mysqlRows("SELECT id, name, amount, created, note FROM " + SCHEMA + ".dst WHERE id IN (7, 10, 250) ORDER BY id"))
                .containsExactly("7|名称7|10.50|2024-01-01 07:00:00|n7", "10|名称10|15.00|2024-01-01 10:00:00|null",
                        "250|名称250|375.00|2024-01-11 10:00:00|null");
        ArgumentCaptor<HoJobTmpTask> saved = ArgumentCaptor.forClass(HoJobTmpTask.class);
        verify(hoJobTmpTaskMapper, atLeastOnce()).updateByPrimaryKeySelective(saved.capture());
        // With batch size 100, the 250 rows form pages 1, 2 and 3; they are one leading run, so
        // the saved flag keeps only its end, "3".
        assertThat(saved.getValue().getWriteFlag()).isEqualTo("3");
        // The entry "11-12", matching job 11 and tmp 12 used here, must be gone once the run ends.
        assertThat(ExecDataMigrationRunnable.dataMigrationMap).doesNotContainKey("11-12");
    }

    /** Resume: pages up to the first stored flag and those listed are skipped; both runs' flags are merged. */
    @Test
    void resumeSkipsWrittenPages() throws Exception {
        when(hoJobTmpMapper.findByPidAndType(anyLong(), anyList(), anyList())).thenReturn(Collections.singletonList(pk()));
        // Stored flags "1,3": page 1 leads and page 3 is listed, so only page 2 is expected to be
        // read.
        when(hoJobTmpTaskMapper.selectByPrimaryKey(any())).thenReturn(new HoJobTmpTask().setWriteFlag("1,3"));

        // The fourth argument marks this run as a resume.
        new ExecDataMigrationRunnable(job(), tmp(null), task(), Boolean.TRUE).run();

        // 100 rows, ids 101 to 200, which is exactly page 2 at batch size 100.
        assertThat(mysqlRows("SELECT count(*), min(id), max(id) FROM " + SCHEMA + ".dst")).containsExactly("100|101|200");
        ArgumentCaptor<HoJobTmpTask> saved = ArgumentCaptor.forClass(HoJobTmpTask.class);
        // verify without a count demands exactly one save in this run.
        verify(hoJobTmpTaskMapper).updateByPrimaryKeySelective(saved.capture());
        // Merging the stored 1 and 3 with the new 2 gives one run from 1 to 3, so only "3"
        // remains.
        assertThat(saved.getValue().getWriteFlag()).isEqualTo("3");
    }

    /** No primary key and a custom query: one ResultSet read, only the query's rows arrive. */
    @Test
    void customQueryReadsSingleThreaded() throws Exception {
        // No key column, so the table is read without paging.
        when(hoJobTmpMapper.findByPidAndType(anyLong(), anyList(), anyList())).thenReturn(Collections.emptyList());

        // The custom query limits the read to ids 1 to 120.
        new ExecDataMigrationRunnable(job(), tmp("SELECT id, name, amount, created, note FROM " + SCHEMA + ".src WHERE id <= 120;"), task()).run();

        assertThat(mysqlRows("SELECT count(*), min(id), max(id) FROM " + SCHEMA + ".dst")).containsExactly("120|1|120");
    }

    /** A failing write ends the job with the write's error and unregisters it. */
    @Test
    void writeFailureStopsTheJobWithItsError() throws Exception {
        when(hoJobTmpMapper.findByPidAndType(anyLong(), anyList(), anyList())).thenReturn(Collections.emptyList());
        // Shrinks name to three characters; names from 名称10 on are longer, so the insert fails
        // with the error checked below.
        mysql("ALTER TABLE " + SCHEMA + ".dst MODIFY name varchar(3)");
        try {
            ExecDataMigrationRunnable runnable = new ExecDataMigrationRunnable(job(), tmp(null), task());
            // The stack trace is searched because the database error may be wrapped in whatever
            // run throws.
            assertThatThrownBy(runnable::run).hasStackTraceContaining("Data too long for column 'name'");
        } finally {
            // Restored in finally, so later tests can write full names even when the assertion
            // fails.
            mysql("ALTER TABLE " + SCHEMA + ".dst MODIFY name varchar(50)");
        }
        // A failed run must also remove its entry.
        assertThat(ExecDataMigrationRunnable.dataMigrationMap).doesNotContainKey("11-12");
    }

    /** Saving the written pages fails once per pool group; each run still hands its group back, so the next job runs. */
    @Test
    void failedPageSaveStillReturnsThePoolGroup() throws Exception {
        when(hoJobTmpMapper.findByPidAndType(anyLong(), anyList(), anyList())).thenReturn(Collections.singletonList(pk()));
        when(hoJobTmpTaskMapper.selectByPrimaryKey(any())).thenReturn(new HoJobTmpTask());
        // Every save of written pages throws, as if the support database had gone away.
        doThrow(new RuntimeException("support database connection lost")).when(hoJobTmpTaskMapper).updateByPrimaryKeySelective(any());
        // One failing run per pool group: a group kept by a failed save would leave the final run
        // with none free.
        for (int i = 0; i < ThreadMigrationPool.PARALLEL_COUNT; i++) {
            try {
                new ExecDataMigrationRunnable(job(), tmp(null), task()).run();
            } catch (RuntimeException ignored) {
                // the failed save may fail the run; only the pool group matters here
            }
        }
        // doReturn is needed here, because when(...) would call the method that is currently
        // stubbed to throw.
        doReturn(1).when(hoJobTmpTaskMapper).updateByPrimaryKeySelective(any());

        // With saves working again, a full run must finish and leave all 250 rows.
        new ExecDataMigrationRunnable(job(), tmp(null), task()).run();

        assertThat(mysqlRows("SELECT count(*), sum(id) FROM " + SCHEMA + ".dst")).containsExactly("250|31375");
    }

    @Test
    void firstSegmentMaxKeepsEndOfLeadingRunAndLaterPages() {
        // Worked: pages 1, 2, 3 form the leading run, which keeps only 3; the later pages 5 and 7
        // stay, and the repeated 2 adds nothing.
        assertThat(MigrationService.firstSegmentMax(new int[]{5, 1, 2, 3, 7, 2})).isEqualTo("3,5,7");
        // A run need not start at 1: 2, 3, 4 is one run ending at 4.
        assertThat(MigrationService.firstSegmentMax(new int[]{2, 3, 4})).isEqualTo("4");
        assertThat(MigrationService.firstSegmentMax(new int[0])).isNull();
    }

    /** CREATE without CREATE ANY on no object is the own-schema CREATE privilege. */
    @Test
    void ownSchemaCreateGrantKeepsItsName() {
        assertThat(PermissionSqlGenerator.generateGrant(PermissionResolver.resolve(128L, 5, 0), null, "u", null))
                .isEqualTo("GRANT CREATE TABLE TO u;");
    }

    /** A schema's CREATE grant is kept in the merged statement for that schema. */
    @Test
    void schemaGrantBatchKeepsOperationsWithoutAny() {
        // The map resolves object -7 to the name S, which the grant quotes after IN SCHEMA.
        assertThat(PermissionSqlGenerator.generateGrants(Collections.singletonList(PermissionResolver.resolve(128L, 5, -7)),
                Collections.singletonMap(-7, new ObjectInfo(-7, "S", 4, 0, "", false)), "u", null))
                .containsExactly("GRANT CREATE TABLE IN SCHEMA \"S\" TO u;");
    }

    /** The subpartition clause of a partitioned table's DDL stands before the partition list. */
    @Test
    void subpartitionClauseComesBeforeThePartitionList() {
        // Two RANGE partitions on id; the second bound is the text MAXVALUES, written out as
        // given.
        List<TablePartitionPojo> parts = List.of(
                TablePartitionPojo.builder().partitionName("p0").partitionMethod("RANGE").partitionExpression("id").partitionDescription("10").build(),
                TablePartitionPojo.builder().partitionName("p1").partitionMethod("RANGE").partitionExpression("id").partitionDescription("MAXVALUES").build());
        // The partition list that must follow the subpartition clause; its PARTITIONS keyword
        // carries no count.
        String list = " PARTITIONS \n(p0 VALUES LESS THAN (10),\np1 VALUES LESS THAN (MAXVALUES));";
        // HASH subpartitions without descriptions are written as a count, SUBPARTITIONS 2.
        assertThat(TablePartitionPojo.getDDL(parts, List.of(
                TablePartitionPojo.builder().partitionName("sp0").partitionMethod("HASH").partitionExpression("k").build(),
                TablePartitionPojo.builder().partitionName("sp1").partitionMethod("HASH").partitionExpression("k").build())))
                .isEqualTo("PARTITION BY RANGE(id)\nSUBPARTITION BY HASH(k) SUBPARTITIONS 2" + list);
        // LIST subpartitions with descriptions are written out by name and values instead of as a
        // count.
        assertThat(TablePartitionPojo.getDDL(parts, List.of(
                TablePartitionPojo.builder().partitionName("sp0").partitionMethod("LIST").partitionExpression("k").partitionDescription("1").build(),
                TablePartitionPojo.builder().partitionName("sp1").partitionMethod("LIST").partitionExpression("k").partitionDescription("2").build())))
                .isEqualTo("PARTITION BY RANGE(id)\nSUBPARTITION BY LIST(k) SUBPARTITIONS \n(sp0 VALUES (1),\nsp1 VALUES (2))" + list);
    }

    private static HoJobTmp pk() {
        HoJobTmp pk = new HoJobTmp();
        // JSON list naming id as the only key column.
        pk.setSrcField("[{\"columnName\":\"id\",\"extra\":false}]");
        return pk;
    }

    private static HoJob job() {
        HoJob job = new HoJob();
        job.setId(11L);
        job.setSourceConnectionId(1L);
        job.setTargetConnectionId(2L);
        // Batch size 100 splits the 250 source rows into the pages 1, 2 and 3 that the write flags
        // refer to.
        job.setBatchSize(100L);
        return job;
    }

    private static HoJobTmp tmp(String where) {
        HoJobTmp tmp = new HoJobTmp();
        tmp.setId(12L);
        tmp.setSrcSchemaName(SCHEMA);
        tmp.setSrcObjectName("src");
        tmp.setDestSchemaName(SCHEMA);
        tmp.setDestObjectName("dst");
        tmp.setMigrateTableWhere(where);
        tmp.setMigrateTableStreamLowerLimit(100000L);
        List<String> fields = new ArrayList<>();
        for (String f : new String[]{"id", "name", "amount", "created", "note"}) {
            // Each destination field maps a source column to the target column of the same name.
            fields.add("{\"baseColumnName\":\"" + f + "\",\"columnName\":\"" + f + "\"}");
        }
        tmp.setDestField("[" + String.join(",", fields) + "]");
        return tmp;
    }

    private static HoJobTmpTask task() {
        HoJobTmpTask task = new HoJobTmpTask();
        task.setId(13L);
        return task;
    }

    /**
     * The password is stored AES-encrypted, in the same form that mysqlConnection passes to
     * getDbPool.
     */
    private static RaDataSource source(String dir, String ver, String driver, String url, String user, String pwd, String type, String version) {
        RaDataSource ds = new RaDataSource();
        ds.setDriverPath("drivers/" + dir + "/" + ver);
        ds.setDriver(driver);
        ds.setUrl(url);
        ds.setUserName(user);
        ds.setUserPassword(AESUtils.encrypt(pwd));
        ds.setDatabaseType(type);
        ds.setVersion(version);
        return ds;
    }

    private static Connection mysqlConnection() throws Exception {
        // Uses the same arguments as data source 2, so setup and checks go to the same MariaDB
        // login the migration writes with.
        return DbPoolManager.getDbPool("drivers/mysql/8.0.33", "com.mysql.cj.jdbc.Driver", MY_URL, "root", AESUtils.encrypt(""), "MYSQL", "5.7").getConnection();
    }

    private static void mysql(String... sqls) throws Exception {
        try (Connection c = mysqlConnection(); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    private static List<String> mysqlRows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = mysqlConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // String.valueOf turns SQL NULL into the text "null", which the expected rows
                    // rely on.
                    cols.add(String.valueOf(rs.getString(i)));
                }
                rows.add(String.join("|", cols));
            }
        }
        return rows;
    }
}
