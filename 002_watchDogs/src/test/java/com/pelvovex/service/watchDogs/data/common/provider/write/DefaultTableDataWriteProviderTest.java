/*
 * Tests the default table-data query and write providers that the factory hands out for a
 * PostgreSQL pool: rows read from one table are written into another the way the migration
 * reader joins them, and a cancelled job writes nothing.
 */
package com.pelvovex.service.watchDogs.data.common.provider.write;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.query.ReadLineParam;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRateManager;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.MigrationRateSocketManager;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Needs a reachable PostgreSQL server matching POOL. setUp rebuilds a throwaway schema and points
 * SpringUtil at a small context of mocks, so the writer and the job registry find their beans
 * without starting the application.
 */
public class DefaultTableDataWriteProviderTest {

    /**
     * Pool settings in the order getDbPool and distroy take them: driver path, driver class, JDBC
     * URL, user, AES-encrypted password, product type and version.
     */
    private static final String[] POOL = {"drivers/postgresql/42.3.8", "org.postgresql.Driver",
            "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", AESUtils.encrypt("postgres"), "POSTGRESQL", "15"};
    /**
     * The schema is dropped with CASCADE both at start and at end, so a run that died midway
     * leaves nothing that breaks the next one.
     */
    private static final String SCHEMA = "wd_t1_move";
    /**
     * The same five columns serve as source fields and target fields, so column i of src lands in
     * column i of dst.
     */
    private static final List<String> FIELDS = Arrays.asList("id", "name", "amount", "created", "note");

    private static DbPool pool;
    private static GenericApplicationContext context;
    /**
     * SpringUtil's bean factory and context as they were before setUp, put back in tearDown.
     */
    private static Object[] previousSpring;

    @BeforeAll
    static void setUp() throws Exception {
        pool = DbPoolManager.getDbPool(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
        // Source rows go in as 3, 1, 2 so that ordering by id shows in the result. Row 1 is all
        // NULLs, row 2 has a negative amount and a 5000-character note, and row 3 has non-ASCII
        // text and a timestamp.
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
                "CREATE TABLE " + SCHEMA + ".src (id int PRIMARY KEY, name varchar(20), amount numeric(10,2), created timestamp, note text)",
                "CREATE TABLE " + SCHEMA + ".dst (id int PRIMARY KEY, name varchar(20), amount numeric(10,2), created timestamp, note text)",
                "INSERT INTO " + SCHEMA + ".src VALUES (3, '张三', 12.50, '2024-01-02 03:04:05', 'x'),"
                        + " (1, 'a', NULL, NULL, NULL), (2, 'b', -0.01, '1999-12-31 23:59:59', repeat('y', 5000))");
        // beans that the writer and the job registry look up through SpringUtil
        context = new GenericApplicationContext();
        context.registerBean(RaDataSourceService.class, () -> mock(RaDataSourceService.class));
        context.registerBean(MigrationRateManager.class, () -> mock(MigrationRateManager.class));
        context.registerBean(MigrationRateSocketManager.class, () -> mock(MigrationRateSocketManager.class));
        context.registerBean(MigrationTimeEstimatorManager.class, () -> mock(MigrationTimeEstimatorManager.class));
        context.refresh();
        // useSpring takes the factory first and then the context, matching its field order
        // beanFactory, applicationContext.
        previousSpring = useSpring(context.getBeanFactory(), context);
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        DbPoolManager.distroy(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
        // previousSpring is already an Object[], so it is passed as the varargs array itself and
        // both fields are restored.
        useSpring(previousSpring);
        context.close();
        // rowsReadFromSourceAreWrittenToTarget leaves job 71-72 registered. Removing it here keeps
        // that entry from outliving this class.
        ExecDataMigrationRunnable.dataMigrationMap.remove("71-72");
    }

    @BeforeEach
    void emptyTarget() throws Exception {
        // Emptying dst before each test lets each count start from zero and avoids primary-key
        // clashes on ids 1 to 3.
        sql("TRUNCATE " + SCHEMA + ".dst");
    }

    @Test
    void rowsReadFromSourceAreWrittenToTarget() throws Exception {
        // Registers job 71 with template 72 so that write can proceed. The cancelled test shows
        // that without this entry write refuses.
        registerRunningJob();
        ProductFactoryProvider factory = ProductProviderFactory.newProvider(pool);
        assertThat(factory.getProductType().getType()).isEqualTo("POSTGRESQL");
        TableDataWriteProvider writer = factory.createTableDataWriteProvider(false);
        Map<Integer, String> columnMap = new HashMap<>();
        // prepareWrite fills columnMap, which readSource then hands to the reader, so it must run
        // before reading.
        writer.prepareWrite(SCHEMA, "dst", FIELDS, columnMap);

        List<Object[]> rows = readSource(factory, columnMap);
        // Ids come back as 1, 2, 3 although they were inserted as 3, 1, 2, because readSource
        // passes id as the order column.
        assertThat(rows).extracting(r -> r[0]).containsExactly(1, 2, 3);

        // fetch size 2: one full batch and one remainder
        long written = writer.write(batch(rows));
        // write returns the number of rows written: 3, from batches of 2 and 1.
        assertThat(written).isEqualTo(3L);
        assertThat(count("SELECT count(*) FROM " + SCHEMA + ".dst")).isEqualTo(3);
        // EXCEPT compares whole rows and treats NULLs as equal. A zero count therefore means every
        // source row arrived unchanged, including the all-NULL one and the long note.
        assertThat(count("SELECT count(*) FROM (SELECT * FROM " + SCHEMA + ".src EXCEPT SELECT * FROM "
                + SCHEMA + ".dst) d")).isZero();
    }

    @Test
    void cancelledJobWritesNothing() throws Exception {
        ProductFactoryProvider factory = ProductProviderFactory.newProvider(pool);
        TableDataWriteProvider writer = factory.createTableDataWriteProvider(false);
        Map<Integer, String> columnMap = new HashMap<>();
        writer.prepareWrite(SCHEMA, "dst", FIELDS, columnMap);
        List<Object[]> rows = readSource(factory, columnMap);
        // Removing the entry just before writing makes the job look cancelled whether or not the
        // other test registered it earlier, so test order does not matter.
        ExecDataMigrationRunnable.dataMigrationMap.remove("71-72");

        // The writer stops with InterruptedException, and the next line checks that no row of
        // either batch reached dst.
        assertThatThrownBy(() -> writer.write(batch(rows))).isInstanceOf(InterruptedException.class);
        assertThat(count("SELECT count(*) FROM " + SCHEMA + ".dst")).isZero();
    }

    private static List<Object[]> readSource(ProductFactoryProvider factory, Map<Integer, String> columnMap) throws Exception {
        TableDataQueryProvider querier = factory.createTableDataQueryProvider();
        List<Object[]> rows = new ArrayList<>();
        // Resources close in reverse order: the ResultSet first, then the wrapper.
        try (ResultSetWrapper wrapper = querier.queryTableData(SCHEMA, "src", FIELDS, Collections.singletonList("id"), null);
             ResultSet rs = wrapper.getResultSet()) {
            // One ReadLineParam is reused for every row. readLine reads the cursor's current row,
            // and getOneData then gives its converted values.
            ReadLineParam param = ReadLineParam.builder().rs(rs).metaData(rs.getMetaData())
                    .columnCount(rs.getMetaData().getColumnCount()).sourceFields(FIELDS)
                    .transformer(factory.createRecordTransformProvider()).map(columnMap).longIndex(0).build();
            while (rs.next()) {
                querier.readLine(param);
                rows.add(param.getOneData());
            }
        }
        return rows;
    }

    private static WriterBatchDbData batch(List<Object[]> rows) {
        // jobId 71 and jobTmpId 72 match the ids used by registerRunningJob. The batch covers rows
        // 1 to 3 with fetch size 2.
        return WriterBatchDbData.builder().jobId(71L).jobTmpId(72L).jobTmpTaskId(73L).fetchSize(2)
                .beginRowNum(1).endRowNum(rows.size()).targetFields(FIELDS).dataList(rows).build();
    }

    private static void registerRunningJob() {
        HoJob job = new HoJob();
        job.setId(71L);
        HoJobTmp tmp = new HoJobTmp();
        tmp.setId(72L);
        // The runnable is created but never started, and no reference to it is kept.
        new ExecDataMigrationRunnable(job, tmp, new HoJobTmpTask());
    }

    /** Points SpringUtil's bean factory and context at the given ones; returns the previous pair. */
    public static Object[] useSpring(Object... factoryAndContext) throws Exception {
        // Reads and overwrites the two static fields by reflection. Index 0 is the bean factory
        // and index 1 the context, in both the argument and the returned array.
        Object[] previous = new Object[2];
        String[] fields = {"beanFactory", "applicationContext"};
        for (int i = 0; i < 2; i++) {
            Field field = SpringUtil.class.getDeclaredField(fields[i]);
            field.setAccessible(true);
            previous[i] = field.get(null);
            field.set(null, factoryAndContext[i]);
        }
        return previous;
    }

    private static void sql(String... statements) throws Exception {
        // The statements run in order on one connection, and the first failure stops the rest and
        // propagates.
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    private static int count(String query) throws Exception {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            // An aggregate query always yields one row, so next() is called once without checking
            // its result.
            rs.next();
            return rs.getInt(1);
        }
    }
}
