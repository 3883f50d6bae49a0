/*
 * Tests the MySQL metadata provider that the factory hands out for a MySQL pool (served here by
 * MariaDB): schemas, tables and views, columns and DDL of tables this test creates.
 */
package com.pelvovex.service.watchDogs.product.mysql.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.meta.MetadataProvider;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.service.config.db.DbPool;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.assertj.core.groups.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the MySQL metadata provider against a live server. setUp builds a scratch database holding
 * one commented table and a view on it, asks the factory for the pool's metadata provider and
 * checks that it is the MySQL one. The tests then read schema names, the table and view list,
 * column metadata, the server's own DDL and the DDL generated for a target schema, plus constraint
 * names from the migration assessment provider. Pool, provider and database are static and shared
 * by all tests, so setUp must run before any test, and tearDown drops the database and destroys
 * the pool last.
 */
class MysqlCommonMetadataQueryProviderTest {

    /**
     * The seven values are passed by position to both getDbPool and distroy, so both calls receive
     * the same arguments in the same order.
     */
    private static final String[] POOL = {"drivers/mysql/8.0.33", "com.mysql.cj.jdbc.Driver",
            "jdbc:mysql://127.0.0.1:3306/test", "root", AESUtils.encrypt(""), "MYSQL", "5.7"};
    private static final String DB = "wd_t1_meta";

    private static DbPool pool;
    private static MetadataProvider meta;

    @BeforeAll
    static void setUp() throws Exception {
        pool = DbPoolManager.getDbPool(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
        // Dropping first lets a database left over from an aborted run be replaced instead of
        // making CREATE DATABASE fail. The view must be created after the table it selects from.
        sql("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".orders (id int PRIMARY KEY, name varchar(30) NOT NULL DEFAULT 'x',"
                        + " amount decimal(12,2), created datetime, memo text) COMMENT 'order list'",
                "CREATE VIEW " + DB + ".orders_v AS SELECT id, name FROM " + DB + ".orders");
        ProductFactoryProvider factory = ProductProviderFactory.newProvider(pool);
        meta = factory.createMetadataQueryProvider();
        assertThat(meta).isInstanceOf(MysqlCommonMetadataQueryProvider.class);
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("DROP DATABASE IF EXISTS " + DB);
        DbPoolManager.distroy(POOL[0], POOL[1], POOL[2], POOL[3], POOL[4], POOL[5], POOL[6]);
    }

    @Test
    void schemasAndTheirTablesAndViews() throws Exception {
        try (Connection connection = pool.getConnection()) {
            // contains is used rather than containsExactly because the server holds other
            // databases too; test is the database named in the JDBC URL.
            assertThat(meta.getSchemaNames(connection)).contains(DB, "test");
            // getInformation groups tables and views by schema name, so only this test's database
            // is checked. For the view, the test expects the literal comment VIEW.
            List<TableCommentPojo> objects = meta.getInformation(connection).get(DB);
            assertThat(objects).extracting(TableCommentPojo::getTableName, TableCommentPojo::getTableType,
                    TableCommentPojo::getTableComment)
                    .containsExactlyInAnyOrder(Tuple.tuple("orders", "TABLE", "order list"),
                            Tuple.tuple("orders_v", "VIEW", "VIEW"));
        }
    }

    @Test
    void columnsAndDdl() throws Exception {
        try (Connection connection = pool.getConnection()) {
            // Columns come back in declaration order, so get(1) below is name and get(0) is id.
            // Lengths are compared as strings.
            List<ColumnMetaDataPojo> columns = meta.getColunmInfo(connection, DB, "orders");
            assertThat(columns).extracting(ColumnMetaDataPojo::getColumnName)
                    .containsExactly("id", "name", "amount", "created", "memo");
            ColumnMetaDataPojo name = columns.get(1);
            assertThat(name.getDataType()).isEqualTo("varchar");
            assertThat(name.getCharacterMaximumLength()).isEqualTo("30");
            assertThat(name.getIsNullable()).isEqualTo("NO");
            assertThat(columns.get(0).getColumnKey()).isEqualTo("PRI");

            String source = meta.selectSrcDDL(connection, DB, "orders", 11);
            assertThat(source).startsWith("CREATE TABLE `orders`")
                    .contains("`name` varchar(30) NOT NULL DEFAULT 'x'", "PRIMARY KEY (`id`)", "COMMENT='order list'");

            // getDDLByMetaData sets the destination type on each pojo in columns, so the
            // getDestDataType check further down must follow this call.
            String target = meta.getDDLByMetaData(columns, "TGT", "orders", null);
            // the target DDL maps the MySQL types and records the mapped type on each column
            assertThat(target).startsWith("CREATE TABLE \"TGT\".\"orders\"")
                    .contains("\"id\"  int not null", "\"name\"  varchar(30) not null default 'x'",
                            "\"amount\"  numeric(12,2)", "\"memo\"  clob");
            assertThat(columns).extracting(ColumnMetaDataPojo::getDestDataType)
                    .containsExactly("int", "varchar", "numeric", "datetime", "clob");
        }
    }

    /** The same unsigned column in two tables of one schema gets a constraint name of its own in each. */
    @Test
    void unsignedColumnsOfTwoTablesGetDistinctConstraintNames() {
        // Both tables get the same unsigned int column, and the LinkedHashMap keeps a before b.
        String column = "[{\"columnName\":\"id\",\"columnType\":\"int(10) unsigned\"}]";
        Map<String, String> tables = new LinkedHashMap<>();
        tables.put("a", column);
        tables.put("b", column);
        List<HashMap<String, String>> constraints = ProductProviderFactory.newProvider(pool).createMigrationAssessmentMetaDataProvider()
                .getConstraintBySchemas(null, List.of(DB), Map.of(DB, tables)).get(DB);
        // hasSize(2) means one constraint per table, and the two names must differ even though the
        // column definitions are identical.
        assertThat(constraints).extracting(c -> c.get("name")).doesNotHaveDuplicates().hasSize(2);
    }

    /**
     * Runs the statements in order on one Statement; the first one that fails throws, and the rest
     * are skipped.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }
}
