/*
 * Job 22: the licence records kept for an instance (unique project name and serial number), the
 * licence read that needs a reachable node, and the instance's monitoring switch and CM settings.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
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
 * Starts the whole application on a random free port with the support-database properties, and the
 * autowired TestRestTemplate is bound to that port, so every path below is relative to the running
 * server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class LicenseCmConfigJobTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * JUnit runs this once before any test in the class, which is why it must be static, so the
     * support database is prepared before the first request is sent.
     */
    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * Signs in again for every request and sends the body together with the returned headers (the
     * body is null for the GET calls), then reads the JSON reply as a map whose code, message and
     * data entries the assertions inspect.
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Map.of gives an immutable map that rejects null values, so the config is copied into a
     * HashMap: the update step later adds an id to it, and actualId must not be null.
     */
    private static Map<String, Object> cfg(Number actualId, String project, String serial) {
        Map<String, Object> cfg = new HashMap<>(Map.of("actualId", actualId, "project_name", project, "user_name", "vmo corp",
                "serial_number", serial, "license_type", "ENTERPRISE", "license_version", "12"));
        return cfg;
    }

    @Test
    void keepsLicenceRecordsAndTheMonitoringSwitchOfAnInstance() throws Exception {
        // The second id is a server (resource) id, because the cleanup at the end deletes it
        // through resource/delete.
        long[] ids = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_lic");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_lic", ids[0], ids[1])).get("data");

        // Both the project name and the serial are new, so the add is expected to answer code 0.
        assertThat(call(HttpMethod.POST, "/monkey/license/cfg/add", cfg(actualId, "vmo_p1", "VMO-SN-1")).get("code")).isEqualTo(0);
        // This add reuses project vmo_p1 with a fresh serial, so it is rejected on the project
        // name.
        assertThat(call(HttpMethod.POST, "/monkey/license/cfg/add", cfg(actualId, "vmo_p1", "VMO-SN-2")).get("message")).isEqualTo("项目名称重复");
        // This add has a fresh project name but reuses serial VMO-SN-1, so it is rejected on the
        // serial instead.
        assertThat(call(HttpMethod.POST, "/monkey/license/cfg/add", cfg(actualId, "vmo_p2", "VMO-SN-1")).get("message")).isEqualTo("序列号重复");
        assertThat(call(HttpMethod.POST, "/monkey/license/cfg/add", cfg(actualId, "vmo_p2", "VMO-SN-2")).get("code")).isEqualTo(0);
        List<Map<?, ?>> list = (List<Map<?, ?>>) call(HttpMethod.GET, "/monkey/license/cfg/list?actualId=" + actualId, null).get("data");
        // The list is expected newest first, so index 0 is vmo_p2 and index 1 is vmo_p1, and the
        // steps below rely on that order.
        assertThat(list).extracting(c -> (Object) c.get("project_name")).containsExactly("vmo_p2", "vmo_p1");

        // The update keeps serial VMO-SN-2, which the record being updated already holds, so a
        // successful update shows that its own serial is not counted as a duplicate.
        Map<String, Object> changed = cfg(actualId, "vmo_p2b", "VMO-SN-2");
        changed.put("id", list.get(0).get("id"));
        assertThat(call(HttpMethod.POST, "/monkey/license/cfg/update", changed).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/monkey/license/cfg/delete?id=" + list.get(1).get("id"), null).get("code")).isEqualTo(0);
        list = (List<Map<?, ?>>) call(HttpMethod.GET, "/monkey/license/cfg/list?actualId=" + actualId, null).get("data");
        assertThat(list).extracting(c -> (Object) c.get("project_name")).containsExactly("vmo_p2b");
        // the licence itself is read from the instance's database, through a node bound to a connection
        assertThat(call(HttpMethod.GET, "/monkey/license/info?actualId=" + actualId, null).get("message")).isEqualTo("该实例没有可用节点");

        // The monitoring switch is read back straight from mo_db_actual rather than through the
        // API.
        assertThat(call(HttpMethod.POST, "/monkey/cmConfigActual/updMonitor", Map.of("id", actualId, "isMonitor", 1)).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select is_monitor from mo_db_actual where id = ?", Integer.class, actualId)).isEqualTo(1);
        assertThat(call(HttpMethod.GET, "/monkey/cmConfigActual/detail?id=" + actualId, null).get("code")).isEqualTo(0);

        // The replies of these cleanup calls are not asserted, and the instance is removed before
        // the server it was created on.
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }
}
