/*
 * Job 20: servers (created with an RSA-encrypted password, stored AES-encrypted, listed with the
 * password masked, checked, renamed, deleted), the calls a node's client makes (status push,
 * NODE_EXPORTER heartbeat, unbinding, asking for its instance), the Grafana template a client
 * downloads, and database packages.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

/**
 * Starts the whole application on a random port against the support database.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class ServerClientDbHubJobTest {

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
    void createsListsChecksRenamesAndDeletesAServer() throws Exception {
        // Kept mutable because the update step later puts the id, a new name and another password
        // into the same map.
        Map<String, Object> res = new HashMap<>(Map.of("name", "vmo_srv", "url", "127.0.0.1", "port", 1, "userName", "nobody",
                "auth", 1, "operatSystem", 2, "cpuType", 1));
        // The password is RSA-encrypted the way the web front end sends it, so the server has to
        // decrypt it before storing it.
        res.put("userPassword", RSAUtilTest.webEncrypt("s3cret"));
        assertThat(call(HttpMethod.POST, "/monkey/resource/create", res).get("code")).isEqualTo(0);
        // Posting the same map a second time is rejected with the duplicate resource-name message.
        assertThat(call(HttpMethod.POST, "/monkey/resource/create", res).get("message")).isEqualTo("资源名称重复");
        long id = jdbc.queryForObject("select id from mo_resource where name = 'vmo_srv'", Long.class);
        // The stored column decrypts with AESUtils back to the plain password, which shows the
        // server re-encrypts what it received.
        assertThat(AESUtils.decrypt(jdbc.queryForObject("select user_password from mo_resource where id = ?", String.class, id)))
                .isEqualTo("s3cret");

        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET, "/monkey/resource/list?pageNum=1&pageSize=10&selectName=vmo_srv", null).get("data");
        Map<?, ?> row = ((List<Map<?, ?>>) page.get("list")).get(0);
        // The list masks the password with the placeholder "identification" and records admin as
        // the creator.
        assertThat(row.get("userPassword")).isEqualTo("identification");
        assertThat(row.get("createName")).isEqualTo("admin");
        assertThat(call(HttpMethod.GET, "/monkey/resource/check/id?id=" + id, null).get("message")).isEqualTo("资源服务器连接失败");

        res.put("id", id);
        res.put("name", "vmo_srv2");
        // The masked placeholder is sent back encrypted as the password, and the check that
        // follows shows the stored "s3cret" is kept rather than overwritten.
        res.put("userPassword", RSAUtilTest.webEncrypt("identification"));
        assertThat(call(HttpMethod.POST, "/monkey/resource/update", res).get("code")).isEqualTo(0);
        assertThat(AESUtils.decrypt(jdbc.queryForObject("select user_password from mo_resource where name = 'vmo_srv2'", String.class)))
                .isEqualTo("s3cret");
        // Deletion goes through the multi-id endpoint with a single id, and the count that follows
        // confirms the row is gone.
        assertThat(call(HttpMethod.POST, "/monkey/resource/delete/selected?ids=" + id, null).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from mo_resource where id = ?", Integer.class, id)).isZero();
    }

    @Test
    void takesTheClientsStatusPushHeartbeatAndUnbinding() throws Exception {
        long[] ids = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_cli");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_cli", ids[0], ids[1])).get("data");
        // the client's id, which binding a node to its xg-exporter stores on the node
        jdbc.update("update mo_db_actual_detail set client_id = 'vmo-client-1' where actual_id = ?", actualId);
        // The instance is given status 1 before the client asks which instance it belongs to.
        jdbc.update("update mo_db_actual set status = 1 where id = ?", actualId);

        // getActual answers the bare instance id as text, so the id is compared as a string.
        assertThat(rest.getForObject("/monkey/client/getActual?clientId=vmo-client-1", String.class)).isEqualTo(String.valueOf(actualId));
        // a new node has never had a NODE_EXPORTER status; its first heartbeat marks it online
        assertThat(rest.getForEntity("/monkey/client/status?clientId=vmo-client-1", String.class).getStatusCode().is2xxSuccessful()).isTrue();
        // The client calls use no sign-in headers; this push carries the node's status under the
        // client's appId.
        assertThat(rest.postForObject("/monkey/client/status", Map.of("appId", "vmo-client-1", "status", 3), Map.class).get("code")).isEqualTo(0);
        Map<String, Object> node = jdbc.queryForMap("select status, client_status, exporter_status from mo_db_actual_detail where actual_id = ?", actualId);
        // After the heartbeat and the push, the node holds the pushed status 3, and both
        // client_status and exporter_status are 5.
        assertThat(node).containsEntry("status", 3).containsEntry("client_status", 5).containsEntry("exporter_status", 5);

        // Unbinding clears client_id to an empty string, not null, and sets client_status to 4.
        assertThat(rest.postForObject("/monkey/client/bond/del", Map.of("appId", "vmo-client-1"), Map.class).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForMap("select client_id, client_status from mo_db_actual_detail where actual_id = ?", actualId))
                .containsEntry("client_id", "").containsEntry("client_status", 4);
        // Cleanup runs without assertions: the instance first, then its server.
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);
    }

    @Test
    void downloadsTheGrafanaTemplateOfALinuxClient() throws Exception {
        // The raw bytes and headers are needed here, so exchange is typed to byte[] instead of
        // using the map helper.
        ResponseEntity<byte[]> file = rest.exchange("/monkey/client/download?fileType=linux", HttpMethod.POST,
                new HttpEntity<>(null, SupportDatabase.signIn(rest)), byte[].class);
        assertThat(file.getHeaders().getFirst("Content-Disposition")).isEqualTo("attachment; filename=\"node_exporter.json\"");
        // The body must match, byte for byte, the template file read relative to the working
        // directory.
        assertThat(file.getBody()).isEqualTo(Files.readAllBytes(Paths.get("MONITOR/GrafanaTemplate/node_exporter.json")));
        // Any fileType other than linux gets a JSON error reply rather than a file, so the map
        // helper can read it.
        assertThat(call(HttpMethod.POST, "/monkey/client/download?fileType=mac", null).get("message")).isEqualTo("文件类型错误");
    }

    @Test
    void createsListsUpdatesAndDeletesADatabasePackage() throws Exception {
        HttpHeaders headers = SupportDatabase.signIn(rest);
        // Database packages are created from multipart form fields, so the sign-in headers get a
        // multipart content type instead of JSON.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("name", "vmo_hub");
        form.add("dbVersion", "V11");
        form.add("coreVersion", "11.0.0");
        form.add("operatSystem", "2");
        form.add("cpuType", "1");
        assertThat(rest.postForObject("/monkey/dbHub/create", new HttpEntity<>(form, headers), Map.class).get("code")).isEqualTo(0);
        // The same form posted again is rejected because the name already exists.
        assertThat(rest.postForObject("/monkey/dbHub/create", new HttpEntity<>(form, headers), Map.class).get("message")).isEqualTo("该名称已存在");

        // Other packages may be listed too, so the page is filtered by operating system and the
        // new package is then picked out by name.
        List<Map<?, ?>> hubs = (List<Map<?, ?>>) ((Map<?, ?>) call(HttpMethod.GET,
                "/monkey/dbHub/list?pageNum=1&pageSize=50&operatSystem=2", null).get("data")).get("list");
        Map<?, ?> hub = hubs.stream().filter(h -> "vmo_hub".equals(h.get("name"))).findFirst().get();
        // The list adds a readable cpuTypeName for the cpuType sent, together with a configureTags
        // flag.
        assertThat(hub.get("cpuTypeName")).isEqualTo("x86_64");
        assertThat(hub.get("configureTags")).isEqualTo(1);

        // The id is added to the same form, and set replaces the name, because add would append a
        // second name value.
        form.add("id", String.valueOf(hub.get("id")));
        form.set("name", "vmo_hub2");
        assertThat(rest.postForObject("/monkey/dbHub/update", new HttpEntity<>(form, headers), Map.class).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select name from mo_db_hub where id = ?", String.class, hub.get("id"))).isEqualTo("vmo_hub2");
        // Delete takes the id as a query parameter, and the count that follows confirms the row is
        // gone.
        assertThat(call(HttpMethod.POST, "/monkey/dbHub/delete?id=" + hub.get("id"), null).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from mo_db_hub where id = ?", Integer.class, hub.get("id"))).isZero();
    }
}
