/*
 * ClientStatusCheckSchedule: a node whose client last reported long ago, on a server that can't be
 * reached, is marked lost (status 4, client status 6), its one reconnection probe is recorded, the
 * server is marked unreachable, and the finding is logged for the instance as the system.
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
import com.pelvovex.service.watchDogs.service.schedule.ClientStatusCheckSchedule;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class ClientStatusCheckScheduleJobTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * The schedule bean from the running context, so checkStatus works on the same database the
     * REST calls use.
     */
    @Autowired
    private ClientStatusCheckSchedule schedule;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * Sends each request with fresh headers from SupportDatabase.signIn and returns the body as an
     * untyped map, with the payload under data and code and message beside it.
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    @Test
    void marksANodeWhoseClientWentSilentAsLost() throws Exception {
        // ids[0] is the project id and ids[1] the server (resource) id.
        long[] ids = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_sched");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_sched", ids[0], ids[1])).get("data");
        // Puts the node at status 3 and client status 5, with a last report two minutes old
        // truncated to milliseconds, so the check treats it as silent.
        jdbc.update("update mo_db_actual_detail set client_id = 'vmo-sched-1', status = 3, client_status = 5,"
                + " client_status_update_time = date_trunc('milliseconds', now() - interval '2 minutes') where actual_id = ?", actualId);

        schedule.checkStatus();

        Map<String, Object> node = jdbc.queryForMap("select status, client_status, try_reconn_status, resource_status"
                + " from mo_db_actual_detail where actual_id = ?", actualId);
        assertThat(node).containsEntry("status", 4).containsEntry("client_status", 6)
                .containsEntry("try_reconn_status", 1).containsEntry("resource_status", 0);
        // type=15 narrows the log list to the kind of entry the check writes.
        Map<?, ?> logs = (Map<?, ?>) call(HttpMethod.GET, "/monkey/actual/log/list?pageNum=1&pageSize=10&type=15&actualId=" + actualId, null).get("data");
        Map<?, ?> record = ((List<Map<?, ?>>) logs.get("list")).get(0);
        // The entry carries the fixed system name, not the signed-in admin, because no user
        // triggered the check.
        assertThat(record.get("userName")).isEqualTo("系统");
        assertThat((String) ((List<Map<?, ?>>) record.get("itemList")).get(0).get("content")).contains("服务器连接失败");

        // The instance is deleted before its server.
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }

    @Test
    void stillChecksTheNextNodeWhenAnEarlierNodesServerWasDeleted() throws Exception {
        long[] gone = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_sched_gone");
        Number goneId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_sched_gone", gone[0], gone[1])).get("data");
        long[] ids = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_sched_next");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_sched_next", ids[0], ids[1])).get("data");
        // Deleting the server row through SQL skips the API, leaving an instance whose server no
        // longer exists.
        jdbc.update("delete from mo_resource where id = ?", gone[1]);
        jdbc.update("update mo_db_actual_detail set client_id = 'vmo-sched-2', status = 3, client_status = 5,"
                + " client_status_update_time = date_trunc('milliseconds', now() - interval '2 minutes') where actual_id = ?", actualId);
        // the job reads the nodes in table order: lay the table out by id, so the node whose server is gone comes first
        jdbc.execute("cluster mo_db_actual_detail using mo_db_actual_detail_pkey");

        // If the missing server stopped the run, the later node would keep status 3 and the
        // assertion below would fail.
        schedule.checkStatus();

        Map<String, Object> node = jdbc.queryForMap("select status, client_status from mo_db_actual_detail where actual_id = ?", actualId);
        assertThat(node).containsEntry("status", 4).containsEntry("client_status", 6);

        // The orphaned instance is removed directly by SQL: node rows first, then the instance
        // row.
        jdbc.update("delete from mo_db_actual_detail where actual_id = ?", goneId);
        jdbc.update("delete from mo_db_actual where id = ?", goneId);
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }
}
