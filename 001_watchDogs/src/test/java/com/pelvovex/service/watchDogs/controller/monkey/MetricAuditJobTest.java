/*
 * Job 23: the storage and datafile series of an instance drawn from the samples its metric job
 * stores, the metric definitions handed to the clients (stored under a generated id), and the
 * audit templates. Audit and security work on the instance's XuguDB and are not run here.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelvovex.service.watchDogs.SupportDatabase;

/**
 * Starts the whole application on a random port against the support database, the same setup the
 * other job tests use.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MetricAuditJobTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    @Test
    void drawsTheStoredSeriesOfAnInstance() throws Exception {
        // No instance is created for this test: the samples are written straight into mo_metric
        // under this fixed id, and the endpoints are queried by that id alone.
        long actualId = 990001L;
        // Each sample is back-dated by an interval parameter cast with the PostgreSQL ::interval
        // syntax, so create_time is now minus that interval.
        String insert = "insert into mo_metric(actual_id, actual_detail_id, metric_key, metric_value, data_type, create_time) values (?, ?, ?, ?, ?, now() - ?::interval)";
        jdbc.update(insert, actualId, null, "storage_capacity_total", "800", 1, "2 days");
        jdbc.update(insert, actualId, null, "storage_capacity_total", "880", 1, "0 days");
        // The 40-day-old sample falls outside the window the total endpoint reads, so the series
        // is 800 (2 days ago) then 880 (today), oldest first.
        jdbc.update(insert, actualId, null, "storage_capacity_total", "1", 1, "40 days");
        // This sample belongs to node 7, which the add query selects through detailId.
        jdbc.update(insert, actualId, 7L, "storage_capacity_add", "16", 2, "0 days");
        jdbc.update(insert, actualId, null, "space_datafile_total_data", "3", 1, "0 days");

        Map<?, ?> total = (Map<?, ?>) call(HttpMethod.GET, "/monkey/metric/storage/total?actualId=" + actualId, null).get("data");
        // The values were stored as the strings "800" and "880" but come back as JSON numbers, and
        // there is one timestamp for each value.
        assertThat((List<Object>) total.get("dataList")).containsExactly(800, 880);
        assertThat((List<Object>) total.get("timeList")).hasSize(2);
        Map<?, ?> add = (Map<?, ?>) call(HttpMethod.GET, "/monkey/metric/storage/add?detailId=7&actualId=" + actualId, null).get("data");
        assertThat((List<Object>) add.get("dataList")).containsExactly(16);
        // A startTime in 2020 covers every sample, and since only a data-space datafile sample
        // exists, spacedata is filled and spaceUndo stays null.
        Map<?, ?> space = (Map<?, ?>) call(HttpMethod.GET, "/monkey/metric/space/datafile/total?startTime=2020-01-01&actualId=" + actualId, null).get("data");
        assertThat(((Map<?, ?>) space.get("spacedata")).get("name")).isEqualTo("DATA_SPACE");
        assertThat(space.get("spaceUndo")).isNull();
        // Removes the inserted samples, but this only runs when all the assertions above pass.
        jdbc.update("delete from mo_metric where actual_id = ?", actualId);
    }

    @Test
    void storesTheClientsMetricDefinitionsUnderAGeneratedId() throws Exception {
        long[] ids = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_met");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_met", ids[0], ids[1])).get("data");
        Map<String, Object> metric = Map.of("indexName", "vmo_metric", "indexHelp", "rows", "indexLabel", "db",
                "indexType", 1, "indexClassify", 1, "sql", "select 1");
        assertThat(call(HttpMethod.POST, "/monkey/client/metric/create", metric).get("code")).isEqualTo(0);
        // The generated id is read from mo_index_metric by the index name, and the create reply's
        // data is not used.
        String id = jdbc.queryForObject("select id from mo_index_metric where index_name = 'vmo_metric'", String.class);
        assertThat(id).isNotBlank();
        // The index list is fetched without sign-in headers, as a client would fetch it.
        List<Map<?, ?>> all = (List<Map<?, ?>>) rest.postForObject("/monkey/client/metric/index", null, Map.class).get("data");
        assertThat(all).extracting(m -> (Object) m.get("id")).contains(id);
        // Remove takes a JSON list of ids, and the count that follows confirms the row is gone.
        assertThat(call(HttpMethod.POST, "/monkey/client/metric/remove", List.of(id)).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from mo_index_metric where id = ?", Integer.class, id)).isZero();
        assertThat(call(HttpMethod.GET, "/monkey/audit/option/list?level=1", null).get("code")).isEqualTo(0);
        // Cleanup runs without assertions: the instance first, then its server.
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }
}
