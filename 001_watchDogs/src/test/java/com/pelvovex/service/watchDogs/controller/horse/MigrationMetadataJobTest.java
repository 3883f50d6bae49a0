/*
 * Job 13: metadata of a job's connections (/horse/metadata): a source table's columns, its source DDL,
 * the generated target DDL and a where condition checked against the source.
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

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.SupportDatabase;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MigrationMetadataJobTest {

    private static final String PG = MigrationCalls.POSTGRESQL + "?user=postgres&password=postgres";

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        // Three rows let the condition id>1 match exactly two of them. NUMERIC(8,2) is used to
        // check that precision and scale carry into the generated DDL.
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vho_meta CASCADE", "CREATE SCHEMA vho_meta",
                "CREATE TABLE vho_meta.item (id INT PRIMARY KEY, label VARCHAR(20), price NUMERIC(8,2))",
                "INSERT INTO vho_meta.item VALUES (1, 'a', 1.5), (2, 'b', 2.5), (3, 'c', 3.5)");
    }

    @AfterAll
    static void dropTables() throws Exception {
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vho_meta CASCADE");
    }

    @Test
    void readsColumnsDdlAndRowsOfASourceTable() throws Exception {
        MigrationCalls calls = new MigrationCalls(rest);
        Number pg = calls.postgresql("vho_meta_pg");
        long[] job = calls.job("vho_meta", pg, pg, "vho_meta", "item", "vho_meta_dst");
        // job[0] and job[1] are the job and template ids that pick out the connections each
        // metadata call reads.
        String query = "&jobId=" + job[0] + "&tmpId=" + job[1];

        Map<?, ?> info = (Map<?, ?>) calls.data(HttpMethod.GET, "/horse/metadata/tableInfo?" + query, null);
        // srcField arrives as a JSON string, so it is parsed again before the column names are
        // compared in table order.
        assertThat(JSON.parseArray((String) info.get("srcField"))).extracting(c -> (Object) ((Map<?, ?>) c).get("columnName"))
                .containsExactly("id", "label", "price");
        // Target names are upper-cased and quoted, and the expected text has two spaces between
        // the column name and its type.
        assertThat((String) info.get("destDdl")).contains("\"vho_meta_dst\".\"ITEM\"", "\"PRICE\"  numeric(8,2)");

        // The source DDL uses PostgreSQL's own type names, so VARCHAR(20) shows up as character
        // varying(20).
        assertThat((String) calls.data(HttpMethod.GET, "/horse/metadata/getSrcDDL?" + query, null))
                .startsWith("CREATE TABLE vho_meta.item").contains("label character varying(20)");
        // type=1 returns the number of rows matching the condition: ids 2 and 3 satisfy id>1,
        // giving 2.
        assertThat(calls.data(HttpMethod.GET, "/horse/metadata/getSqlExecuteRow?sql=id>1&srcSchemaName=vho_meta"
                + "&srcObjectName=item&type=1&jobId=" + job[0], null)).isEqualTo(2);
        // the query runs read-only: a SELECT INTO is refused and makes no table on the source
        calls.call(HttpMethod.GET, "/horse/metadata/getSqlExecute?sql=select * into vho_meta.copy from vho_meta.item"
                + "&srcSchemaName=vho_meta&srcObjectName=item&type=2&jobId=" + job[0], null);
        // The result is read straight from the pg_tables catalogue rather than from the endpoint's
        // response, so the check holds whatever the call returned.
        assertThat(MigrationCalls.number(PG, "SELECT count(*) FROM pg_tables WHERE schemaname = 'vho_meta' AND tablename = 'copy'")).isZero();

        calls.data(HttpMethod.POST, "/horse/job/delete?ids=" + job[0], null);
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(pg));
        calls.call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }
}
