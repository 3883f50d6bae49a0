/*
 * Job 19: an instance with one node on a server, created, listed under its project, renamed (the
 * rename is logged per instance through LogMoUtil), its node made the current one, and deleted. The
 * server is unreachable here, so the node's live status reports the failed connection.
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
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

/**
 * Creates database instances through /monkey/actual on servers that don't answer. It checks
 * listing, renaming and the rename's log, node numbering, choosing the current node, a state push
 * and deletion. Two static helpers, projectAndServer and instance, build the prerequisites and the
 * create body, and other tests in the package call them. Each test creates its own department,
 * project and server under a name of its own, signs in for every request, and at the end deletes
 * the instance before the server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class InstanceJobTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * Returns the response body as an untyped map, with the payload under data and code and
     * message beside it.
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /** A project of a new department and a server that nothing answers on; returns {projectId, resourceId}. */
    static long[] projectAndServer(TestRestTemplate rest, JdbcTemplate jdbc, String name) throws Exception {
        // Every request here carries headers from a new sign-in.
        HttpEntity<Object> dep = new HttpEntity<>(Map.of("departmentName", name), SupportDatabase.signIn(rest));
        rest.exchange("/monkey/department/create", HttpMethod.POST, dep, Map.class);
        // The create responses aren't read, so ids are looked up by the name just used, which must
        // be unique in the table.
        long depId = jdbc.queryForObject("select id from mo_department where department_name = ?", Long.class, name);
        HttpEntity<Object> prj = new HttpEntity<>(Map.of("departmentId", depId, "projectName", name), SupportDatabase.signIn(rest));
        rest.exchange("/monkey/project/create", HttpMethod.POST, prj, Map.class);
        Map<String, Object> res = new HashMap<>(Map.of("name", name, "url", "127.0.0.1", "port", 1, "userName", "nobody",
                "auth", 1, "operatSystem", 2, "cpuType", 1));
        // The password is sent encrypted with RSAUtilTest.webEncrypt rather than in plain text.
        res.put("userPassword", RSAUtilTest.webEncrypt("secret"));
        rest.exchange("/monkey/resource/create", HttpMethod.POST, new HttpEntity<>(res, SupportDatabase.signIn(rest)), Map.class);
        // Returned order is project id first, resource id second, which callers read as ids[0] and
        // ids[1].
        return new long[]{
                jdbc.queryForObject("select id from mo_project where project_name = ?", Long.class, name),
                jdbc.queryForObject("select id from mo_resource where name = ?", Long.class, name)};
    }

    /**
     * Builds a create body for an instance of type 1 with a single node on the given server. The
     * node's ports are passed as strings and myNid is 1.
     */
    static Map<String, Object> instance(String name, long projectId, long resourceId) {
        Map<String, Object> node = Map.of("resourceId", resourceId, "address", "/opt/" + name + "/XuguDB/Server", "port", "5138",
                "clientPort", "9100", "exporterPort", "9101", "myNid", "1");
        return Map.of("name", name, "type", 1, "projectId", projectId, "detailVoList", List.of(node));
    }

    @Test
    void createsListsRenamesWithALogAndDeletesAnInstance() throws Exception {
        long[] ids = projectAndServer(rest, jdbc, "vmo_inst");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", instance("vmo_inst", ids[0], ids[1])).get("data");
        // Filtering by project means only this test's instance is listed.
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET,
                "/monkey/actual/list?pageNum=1&pageSize=10&column=id&order=desc&projectId=" + ids[0], null).get("data");
        List<Map<?, ?>> rows = (List<Map<?, ?>>) page.get("list");
        assertThat(rows).extracting(r -> (Object) r.get("name")).containsExactly("vmo_inst");
        // The creator shown is the signed-in user, admin.
        assertThat(rows.get(0).get("userName")).isEqualTo("admin");

        assertThat(call(HttpMethod.POST, "/monkey/actual/update/name", Map.of("id", actualId, "name", "vmo_inst2")).get("code")).isEqualTo(0);
        Map<?, ?> logs = (Map<?, ?>) call(HttpMethod.GET, "/monkey/actual/log/list?pageNum=1&pageSize=10&actualId=" + actualId, null).get("data");
        // The first log record is expected to be the rename. Its items are the start line and the
        // end line, in that order.
        Map<?, ?> record = ((List<Map<?, ?>>) logs.get("list")).get(0);
        assertThat(record.get("typeName")).isEqualTo("修改实例名称");
        assertThat(record.get("userName")).isEqualTo("admin");
        assertThat((List<Map<?, ?>>) record.get("itemList")).extracting(i -> (Object) i.get("content"))
                .containsExactly("[INFO] 准备修改实例名称", "[INFO] 修改实例名称完成");

        List<Map<?, ?>> nodes = (List<Map<?, ?>>) call(HttpMethod.GET, "/monkey/actual/detail/list?id=" + actualId, null).get("data");
        Number nodeId = (Number) nodes.get(0).get("actualDetailId");
        // The status call tries the server, which can't be reached, so the message is the
        // connection-failure text.
        assertThat(call(HttpMethod.GET, "/monkey/actual/detail/status?id=" + nodeId, null).get("message")).isEqualTo("服务器连接失败");
        // Makes this node the current one, which detailList then reports as currentNodeVO.
        assertThat(call(HttpMethod.GET, "/monkey/actual/detail/current/update?id=" + nodeId, null).get("code")).isEqualTo(0);
        Map<?, ?> detail = (Map<?, ?>) call(HttpMethod.GET, "/monkey/actual/detailList?id=" + actualId, null).get("data");
        assertThat(detail.get("name")).isEqualTo("vmo_inst2");
        assertThat(((Map<?, ?>) detail.get("currentNodeVO")).get("id")).isEqualTo(nodeId);

        assertThat(call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null).get("code")).isEqualTo(0);
        // Deleting the instance also removes its node rows.
        assertThat(jdbc.queryForObject("select count(*) from mo_db_actual_detail where actual_id = ?", Integer.class, actualId)).isZero();
        // The server is deleted only after the instance that used it is gone.
        assertThat(call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null).get("code")).isEqualTo(0);
    }

    @Test
    void numbersTheNodesOfAnUpdatedInstance() throws Exception {
        long[] ids = projectAndServer(rest, jdbc, "vmo_instupd");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", instance("vmo_instupd", ids[0], ids[1])).get("data");
        // The update body is the create body plus the instance id. It is copied because the map
        // from instance is immutable.
        Map<String, Object> co = new HashMap<>(instance("vmo_instupd", ids[0], ids[1]));
        co.put("id", actualId);
        assertThat(call(HttpMethod.POST, "/monkey/actual/update", co).get("code")).isEqualTo(0);
        // After the update, the single node is numbered 1.
        assertThat(jdbc.queryForList("select node_num from mo_db_actual_detail where actual_id = ?", Integer.class, actualId)).containsExactly(1);
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }

    @Test
    void pushesANodesStateWithoutStoppingIt() throws Exception {
        long[] ids = projectAndServer(rest, jdbc, "vmo_instpush");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", instance("vmo_instpush", ids[0], ids[1])).get("data");
        Number nodeId = jdbc.queryForObject("select id from mo_db_actual_detail where actual_id = ?", Long.class, actualId);
        // The body is the bare node id. The push tries the unreachable server and reports the
        // connection failure.
        assertThat(call(HttpMethod.POST, "/monkey/actual/detail/pushState", nodeId).get("message")).isEqualTo("服务器连接失败");
        Map<?, ?> logs = (Map<?, ?>) call(HttpMethod.GET, "/monkey/actual/log/list?pageNum=1&pageSize=10&actualId=" + actualId, null).get("data");
        // No logged type name may be the stop entry named here, which shows the push didn't try to
        // stop the node.
        assertThat((List<Map<?, ?>>) logs.get("list")).extracting(r -> (Object) r.get("typeName")).doesNotContain("停止数据库");
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }
}
