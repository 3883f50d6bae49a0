/*
 * Tests the PostgreSQL metadata provider that the factory hands out for a PostgreSQL pool:
 * schemas, tables and views, columns and DDL of tables this test creates.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.assertj.core.groups.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the PostgreSQL metadata provider from the factory against a local server. setUp recreates a
 * scratch schema holding one table and a view on it. The tests then read schema names, the table
 * and view list, column metadata, the server-built source DDL and the DDL generated for a target
 * schema. Pool, provider and schema are static and shared by both tests. tearDown drops the schema
 * with CASCADE, which also drops the view, and then destroys the pool.
 */
class PostgresqlCommonMetadataQueryProviderTest {

    private static final String[] POOL = {"drivers/postgresql/42.3.8", "org.postgresql.Driver",
            "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", AESUtils.encrypt("postgres"), "POSTGRESQL", "15"};
    private static final String SCHEMA = "wd_t1_meta";

    private static DbPool pool;
    private static MetadataProvider meta;

    @BeforeAll
    static void setUp() throws Exception {
        pool = DbPoolManager.getDbPool(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
        // DROP with CASCADE first clears anything left by an aborted run. The view is created
        // after the table it reads.
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
                "CREATE TABLE " + SCHEMA + ".orders (id int PRIMARY KEY, name varchar(30) NOT NULL DEFAULT 'x',"
                        + " amount numeric(12,2), created timestamp, memo text)",
                "CREATE VIEW " + SCHEMA + ".orders_v AS SELECT id, name FROM " + SCHEMA + ".orders");
        // The provider's concrete class is not asserted; the tests check only its results.
        meta = ProductProviderFactory.newProvider(pool).createMetadataQueryProvider();
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        DbPoolManager.distroy(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
    }

    @Test
    void schemasAndTheirTablesAndViews() throws Exception {
        try (Connection connection = pool.getConnection()) {
            // The system schemas pg_catalog and information_schema must be left out of the list,
            // and public is expected to be present.
            assertThat(meta.getSchemaNames(connection)).contains(SCHEMA, "public")
                    .doesNotContain("pg_catalog", "information_schema");
            List<TableCommentPojo> objects = meta.getInformation(connection).get(SCHEMA);
            // Only name and type are compared; table comments are not checked for this server.
            assertThat(objects).extracting(TableCommentPojo::getTableName, TableCommentPojo::getTableType)
                    .containsExactlyInAnyOrder(Tuple.tuple("orders", "TABLE"),
                            Tuple.tuple("orders_v", "VIEW"));
        }
    }

    @Test
    void columnsAndDdl() throws Exception {
        try (Connection connection = pool.getConnection()) {
            List<ColumnMetaDataPojo> columns = meta.getColunmInfo(connection, SCHEMA, "orders");
            assertThat(columns).extracting(ColumnMetaDataPojo::getColumnName)
                    .containsExactly("id", "name", "amount", "created", "memo");
            ColumnMetaDataPojo name = columns.get(1);
            // The catalog type name is returned, not the varchar written in CREATE TABLE. Length,
            // precision and scale come back as strings.
            assertThat(name.getDataType()).isEqualTo("character varying");
            assertThat(name.getCharacterMaximumLength()).isEqualTo("30");
            assertThat(name.getIsNullable()).isEqualTo("NO");
            assertThat(columns.get(2).getNumericPrecision()).isEqualTo("12");
            assertThat(columns.get(2).getNumericScale()).isEqualTo("2");

            // The source DDL names the table as schema.orders without quotes. Only fragments are
            // compared, so the rest of the text may vary.
            String source = meta.selectSrcDDL(connection, SCHEMA, "orders", 11);
            assertThat(source).startsWith("CREATE TABLE " + SCHEMA + ".orders")
                    .contains("name character varying(30) NOT NULL DEFAULT 'x'", "amount numeric(12,2)", "memo text");

            // This call also sets the destination type on each pojo in columns, so the
            // getDestDataType check has to come after it. Character varying maps to varchar, and
            // text maps to clob.
            String target = meta.getDDLByMetaData(columns, "TGT", "orders", null);
            // the target DDL maps the PostgreSQL types and records the mapped type on each column
            assertThat(target).startsWith("CREATE TABLE \"TGT\".\"orders\"")
                    .contains("\"id\"  int not null", "\"name\"  varchar(30) not null", "\"amount\"  numeric(12,2)",
                            "\"created\"  timestamp", "\"memo\"  clob");
            assertThat(columns).extracting(ColumnMetaDataPojo::getDestDataType)
                    .containsExactly("int", "varchar", "numeric", "timestamp", "clob");
        }
    }

    /**
     * Runs the statements in order on one Statement; the first failure throws and skips the rest.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }
}
