/*
 * Job 10: monitor settings of a Grafana deployment. The deployment row stands for one made earlier
 * over SSH; the request points it at a small listener on 127.0.0.1 that answers like Grafana's API.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MonitorJobTest {

    @Autowired
    private TestRestTemplate rest;

    private HttpServer grafana;

    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private static void sql(String statement) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wd_app_test", "postgres", "postgres");
             Statement st = conn.createStatement()) {
            st.execute(statement);
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        grafana.stop(0);
        sql("DELETE FROM sys_monitor_pro WHERE de_path = '/opt/vra/grafana'");
        sql("DELETE FROM mo_resource WHERE name = 'vra_grafana_host'");
    }

    private void startGrafana() throws Exception {
        grafana = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        grafana.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            String body = "{}";
            if (path.equals("/api/serviceaccounts")) {
                body = "{\"id\":12}";
            } else if (path.endsWith("/tokens")) {
                body = "{\"id\":1,\"key\":\"vra_token\"}";
            } else if (path.equals("/api/datasources")) {
                body = "[{\"uid\":\"ds1\",\"url\":\"http://127.0.0.1:9090\"}]";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        grafana.start();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    @Test
    void pointsTheGrafanaSettingAtAnAddressThenCreatesItsAccountAndReadsIt() throws Exception {
        startGrafana();
        int port = grafana.getAddress().getPort();
        sql("INSERT INTO mo_resource (name, url, port, user_name, user_password) VALUES ('vra_grafana_host', '127.0.0.1', 22, 'nobody', 'x')");
        // the stored password is admin123 encrypted as the program stores it
        sql("INSERT INTO sys_monitor_pro (resourid, de_type, de_path, system, port, interval_time, user_name, pass_word) "
                + "SELECT id, 2, '/opt/vra/grafana', 2, " + port + ", 15, 'admin', 'O6OlJpWT76vgIuE+zEglQw==' FROM mo_resource WHERE name = 'vra_grafana_host'");
        Object resourceId = ((List<Map<?, ?>>) call(HttpMethod.GET, "/monitor/configSelect", null).get("data")).stream()
                .filter(m -> "/opt/vra/grafana".equals(m.get("dePath"))).findFirst().orElseThrow().get("resourid");

        Map<String, Object> setting = new HashMap<>();
        setting.put("resourid", resourceId);
        setting.put("deType", 2);
        setting.put("dePath", "/opt/vra/grafana");
        setting.put("system", 2);
        setting.put("ip", "127.0.0.1");
        setting.put("port", port);
        setting.put("intervalTime", 30);
        setting.put("userName", "admin");
        setting.put("passWord", "admin123");
        assertThat(call(HttpMethod.POST, "/monitor/configUpdate", setting).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/monitor/selectUrl?deType=2", null).get("data")).isEqualTo("http://127.0.0.1:" + port);

        Map<?, ?> account = call(HttpMethod.GET, "/monitor/createAccount", null);
        assertThat(((Map<?, ?>) account.get("data")).get("key")).isEqualTo("vra_token");
        assertThat(seen).contains("POST /api/serviceaccounts Basic YWRtaW46YWRtaW4xMjM=",
                "POST /api/serviceaccounts/12/tokens Basic YWRtaW46YWRtaW4xMjM=");

        List<Map<?, ?>> sources = (List<Map<?, ?>>) call(HttpMethod.GET, "/monitor/getAllSource", null).get("data");
        assertThat(sources).extracting(s -> (Object) s.get("uid")).containsExactly("ds1");
        call(HttpMethod.GET, "/monitor/delete?uid=7", null);
        assertThat(seen).contains("GET /api/datasources Bearer vra_token", "DELETE /api/folders/7 Bearer vra_token");

        Map<?, ?> stored = ((List<Map<?, ?>>) call(HttpMethod.GET, "/monitor/configSelect", null).get("data")).stream()
                .filter(m -> "/opt/vra/grafana".equals(m.get("dePath"))).findFirst().orElseThrow();
        assertThat(stored.get("intervalTime")).isEqualTo(30);
        assertThat(stored.get("passWord")).isEqualTo("admin123");
        assertThat(stored.get("graToken")).isEqualTo("vra_token");
    }
}
