/*
 * Tests the openGauss metadata provider on the parts it shares with PostgreSQL: the catalog
 * queries run against the local PostgreSQL, the DDL builder runs on plain pojos.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.product.opengauss.common.OpenGaussCommonMetadataQueryProvider;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;

import org.assertj.core.groups.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks the openGauss metadata provider against a local PostgreSQL server, building it directly
 * from the PostgreSQL pool's factory provider. setUp recreates two empty schemas, and each test
 * creates its own tables. tearDown drops both schemas with CASCADE, which also removes those
 * tables, and then destroys the pool. The comment-quoting test needs no connection, because it
 * builds the DDL from a hand-made pojo.
 */
class OpenGaussCommonMetadataQueryProviderTest {

    private static final String[] POOL = {"drivers/postgresql/42.3.8", "org.postgresql.Driver",
            "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", AESUtils.encrypt("postgres"), "POSTGRESQL", "15"};
    private static final String SCHEMA = "wd_t1_og";
    private static final String OTHER_SCHEMA = "wd_t1_og_other";

    private static DbPool pool;
    private static OpenGaussCommonMetadataQueryProvider meta;

    @BeforeAll
    static void setUp() throws Exception {
        pool = DbPoolManager.getDbPool(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
        // Dropping with CASCADE before creating clears schemas and tables left by an aborted run,
        // so the CREATE TABLE statements in the tests do not meet existing tables.
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "DROP SCHEMA IF EXISTS " + OTHER_SCHEMA + " CASCADE",
                "CREATE SCHEMA " + SCHEMA, "CREATE SCHEMA " + OTHER_SCHEMA);
        // The empty braces make an anonymous subclass, so the test can instantiate the type even
        // if it is abstract.
        meta = new OpenGaussCommonMetadataQueryProvider(ProductProviderFactory.newProvider(pool)) {
        };
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "DROP SCHEMA IF EXISTS " + OTHER_SCHEMA + " CASCADE");
        DbPoolManager.distroy(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
    }

    @Test
    void columnCommentWithApostropheIsQuotedOnce() {
        // Only name, type and comment are set; the other pojo fields stay at their defaults.
        ColumnMetaDataPojo memo = new ColumnMetaDataPojo();
        memo.setColumnName("memo");
        memo.setDataType("text");
        memo.setColumnComment("it's");
        String ddl = meta.getDDLByMetaData(Collections.singletonList(memo), "TGT", "t", null);
        // The apostrophe in it's is doubled once, giving 'it''s'. Doubling it a second time would
        // give 'it''''s' and fail this check.
        assertThat(ddl).contains("comment 'it''s'");
    }

    @Test
    void columnsOfATableAreRead() throws Exception {
        sql("CREATE TABLE " + SCHEMA + ".plain (id int NOT NULL, name varchar(30))");
        try (Connection connection = pool.getConnection()) {
            // Types come back as PostgreSQL reports them, integer and character varying, not as
            // the int and varchar written in the CREATE TABLE.
            assertThat(meta.getColunmInfo(connection, SCHEMA, "plain"))
                    .extracting(ColumnMetaDataPojo::getColumnName, ColumnMetaDataPojo::getDataType)
                    .containsExactly(Tuple.tuple("id", "integer"), Tuple.tuple("name", "character varying"));
        }
    }

    @Test
    void columnMetaComesFromTheTablesOwnSchema() throws Exception {
        // Two tables share a name in different schemas and have different defaults and comments,
        // so a lookup matching only the table name would return two rows or the other schema's
        // values.
        sql("CREATE TABLE " + SCHEMA + ".same_name (memo text DEFAULT 'mine')",
                "COMMENT ON COLUMN " + SCHEMA + ".same_name.memo IS 'mine'",
                "CREATE TABLE " + OTHER_SCHEMA + ".same_name (memo text DEFAULT 'other')",
                "COMMENT ON COLUMN " + OTHER_SCHEMA + ".same_name.memo IS 'other'");
        try (Connection connection = pool.getConnection()) {
            assertThat(meta.queryTableColumnMeta(connection, SCHEMA, "same_name")).singleElement()
                    .satisfies(c -> {
                        assertThat(c.getRemarks()).isEqualTo("mine");
                        // PostgreSQL reports the default as an expression with its cast, hence the
                        // ::text suffix.
                        assertThat(c.getDefaultValue()).isEqualTo("'mine'::text");
                    });
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }
}
