/*
 * Job 10: monitor settings of a Grafana deployment, and an instance's dashboards uploaded to it. The
 * deployment rows stand for ones made earlier over SSH; the request points them at a small listener
 * on 127.0.0.1 that answers like Grafana's API.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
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
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MonitorJobTest {

    /**
     * Bound to the random port the application started on, so relative paths such as
     * "/monitor/status" reach it.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Reads generated ids. The sql helper below writes over its own JDBC connection instead.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * A fake Grafana server created by startGrafana in each test and stopped in cleanUp. Every
     * test must start it first, because cleanUp stops it unconditionally.
     */
    private HttpServer grafana;

    /**
     * Records each request the fake server receives as "METHOD path-with-query Authorization". It
     * is a CopyOnWriteArrayList because the server's handler thread writes to it while the test
     * thread reads it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Holds the bodies posted to /api/dashboards/db, in the order they arrived.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * Opens a new connection for each statement with default auto-commit, so every row is visible
     * to the application as soon as the call returns.
     */
    private static void sql(String statement) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wd_app_test", "postgres", "postgres");
             Statement st = conn.createStatement()) {
            st.execute(statement);
        }
    }

    /**
     * Runs after each test and removes only the rows marked by the test names and by paths under
     * /opt/vra/. Instance details are deleted before their instance because the subquery that
     * finds them needs the instance row to still exist.
     */
    @AfterEach
    void cleanUp() throws Exception {
        grafana.stop(0);
        sql("DELETE FROM sys_monitor_pro WHERE de_path LIKE '/opt/vra/%'");
        sql("DELETE FROM mo_db_actual_detail WHERE actual_id IN (SELECT id FROM mo_db_actual WHERE name = 'vra_inst')");
        sql("DELETE FROM mo_db_actual WHERE name = 'vra_inst'");
        sql("DELETE FROM mo_resource WHERE name = 'vra_grafana_host'");
    }

    private void startGrafana() throws Exception {
        // Port 0 lets the system choose a free port, which tests read back with
        // getAddress().getPort(); a backlog of 0 uses the system default.
        grafana = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" catches every path. The path string includes the query, which the
        // search branch relies on.
        grafana.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // getFirst returns null when no Authorization header is sent, and that is recorded as
            // "null".
            seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/api/dashboards/db")) {
                uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Any path without its own branch, such as DELETE /api/folders/7 or a dashboard
            // upload, gets an empty JSON object.
            String body = "{}";
            if (path.equals("/api/serviceaccounts")) {
                body = "{\"id\":12}";
            } else if (path.endsWith("/tokens")) {
                body = "{\"id\":1,\"key\":\"vra_token\"}";
            } else if (path.equals("/api/datasources")) {
                body = "[{\"uid\":\"ds1\",\"url\":\"http://127.0.0.1:9090\"}]";
            } else if (path.startsWith("/api/search?folderUids=f1")) {
                body = "[{\"id\":41,\"folderUid\":\"f1\",\"title\":\"xugu_exporter\"},{\"id\":42,\"folderUid\":\"f1\",\"title\":\"node_exporter\"}]";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The content length is the exact UTF-8 byte count of the body written next.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        grafana.start();
    }

    /**
     * The Grafana setting at /opt/vra/grafana on the given resource and port, as the settings screen sends it.
     */
    private static Map<String, Object> grafanaSetting(Object resourceId, int port, String password) {
        // The keys are spelled as the endpoint reads them ("resourid", "passWord"). deType 2 is
        // the kind that selectUrl?deType=2 asks for. intervalTime 30 differs from the 15 stored by
        // the tests, so a saved update shows as 30.
        Map<String, Object> setting = new HashMap<>();
        setting.put("resourid", resourceId);
        setting.put("deType", 2);
        setting.put("dePath", "/opt/vra/grafana");
        setting.put("system", 2);
        setting.put("ip", "127.0.0.1");
        setting.put("port", port);
        setting.put("intervalTime", 30);
        setting.put("userName", "admin");
        setting.put("passWord", password);
        return setting;
    }

    /**
     * The stored Grafana setting at /opt/vra/grafana, as /monitor/configSelect lists it.
     */
    @SuppressWarnings("unchecked")
    private Map<?, ?> storedGrafana() throws Exception {
        // Throws NoSuchElementException if no setting under /opt/vra/grafana is listed.
        return ((List<Map<?, ?>>) call(HttpMethod.GET, "/monitor/configSelect", null).get("data")).stream()
                .filter(m -> "/opt/vra/grafana".equals(m.get("dePath"))).findFirst().orElseThrow();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    @Test
    void pointsTheGrafanaSettingAtAnAddressThenCreatesItsAccountAndReadsIt() throws Exception {
        startGrafana();
        int port = grafana.getAddress().getPort();
        // The host resource only needs to exist. Its SSH port and credentials are never used,
        // because the settings row below points straight at the fake server.
        sql("INSERT INTO mo_resource (name, url, port, user_name, user_password) VALUES ('vra_grafana_host', '127.0.0.1', 22, 'nobody', 'x')");
        // the stored password is admin123 encrypted as the program stores it
        sql("INSERT INTO sys_monitor_pro (resourid, de_type, de_path, system, port, interval_time, user_name, pass_word) "
                + "SELECT id, 2, '/opt/vra/grafana', 2, " + port + ", 15, 'admin', 'O6OlJpWT76vgIuE+zEglQw==' FROM mo_resource WHERE name = 'vra_grafana_host'");
        // The resource id is read back through configSelect so the update below targets the same
        // setting.
        Object resourceId = storedGrafana().get("resourid");

        // configUpdate takes the password as plain text and the new interval of 30.
        assertThat(call(HttpMethod.POST, "/monitor/configUpdate", grafanaSetting(resourceId, port, "admin123")).get("code")).isEqualTo(0);
        // The URL is built from the ip and port of the deType 2 setting, i.e. the fake server.
        assertThat(call(HttpMethod.GET, "/monitor/selectUrl?deType=2", null).get("data")).isEqualTo("http://127.0.0.1:" + port);

        // Creates a service account and then a token for it. The reply's data.key is the token the
        // fake server returned.
        Map<?, ?> account = call(HttpMethod.GET, "/monitor/createAccount", null);
        assertThat(((Map<?, ?>) account.get("data")).get("key")).isEqualTo("vra_token");
        // Both steps use the same Basic credentials, built from the admin user and the password
        // saved above.
        assertThat(seen).contains("POST /api/serviceaccounts Basic YWRtaW46YWRtaW4xMjM=",
                "POST /api/serviceaccounts/12/tokens Basic YWRtaW46YWRtaW4xMjM=");

        // After createAccount, calls to the server carry the saved token as a Bearer value instead
        // of Basic credentials, as the seen list shows.
        List<Map<?, ?>> sources = (List<Map<?, ?>>) call(HttpMethod.GET, "/monitor/getAllSource", null).get("data");
        assertThat(sources).extracting(s -> (Object) s.get("uid")).containsExactly("ds1");
        // Deleting uid 7 becomes DELETE /api/folders/7 on the server.
        call(HttpMethod.GET, "/monitor/delete?uid=7", null);
        assertThat(seen).contains("GET /api/datasources Bearer vra_token", "DELETE /api/folders/7 Bearer vra_token");

        // configSelect returns the password in readable form, the new interval, and the token
        // saved by createAccount.
        Map<?, ?> stored = storedGrafana();
        assertThat(stored.get("intervalTime")).isEqualTo(30);
        assertThat(stored.get("passWord")).isEqualTo("admin123");
        assertThat(stored.get("graToken")).isEqualTo("vra_token");
    }

    @Test
    void signsTheGrafanaSignInTokenWithTheKeyOfTheDeployedJwksFile() throws Exception {
        // The server is not called here, but cleanUp stops it, so it must be started.
        startGrafana();
        // The string is exactly 32 bytes, the 256 bits an HS256 key needs.
        byte[] key = "a key of thirty-two bytes, test!".getBytes(StandardCharsets.UTF_8);
        // A relative path, resolved against the working directory the application also runs in.
        Path jwks = Paths.get("clienthub", "jwks.json");
        Files.createDirectories(jwks.getParent());
        // A JWK set with one symmetric ("oct") key; per the JWK format, k is the key in base64url
        // without padding.
        Files.writeString(jwks, "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"Fq8vuGbzQOx3W9lH0oJYV1QyKV6VbmZa9L-BcrkQvmU\",\"k\":\""
                + Base64.getUrlEncoder().withoutPadding().encodeToString(key) + "\"}]}");
        // The finally block deletes the file even when an assertion fails, so later tests never
        // see it.
        try {
            // Asked for as a String because the reply body is the bare token, not the usual JSON
            // envelope.
            String jwt = rest.exchange("/monitor/getJwt", HttpMethod.GET, new HttpEntity<>(null, SupportDatabase.signIn(rest)), String.class).getBody();
            // parseClaimsJws checks the signature against the same key and throws if the token was
            // signed with any other key.
            assertThat(Jwts.parser().setSigningKey(key).parseClaimsJws(jwt).getBody().getSubject()).isEqualTo("admin");
        } finally {
            Files.delete(jwks);
        }
    }

    @Test
    void savesANewGrafanaPasswordAndItsTokenWhenThePortStaysTheSame() throws Exception {
        startGrafana();
        int port = grafana.getAddress().getPort();
        sql("INSERT INTO mo_resource (name, url, port, user_name, user_password) VALUES ('vra_grafana_host', '127.0.0.1', 22, 'nobody', 'x')");
        // This time the ip column is filled and the port matches the one the update sends, so the
        // port stays the same.
        sql("INSERT INTO sys_monitor_pro (resourid, de_type, de_path, system, ip, port, interval_time, user_name, pass_word) "
                + "SELECT id, 2, '/opt/vra/grafana', 2, '127.0.0.1', " + port + ", 15, 'admin', 'O6OlJpWT76vgIuE+zEglQw==' FROM mo_resource WHERE name = 'vra_grafana_host'");
        // The resource id is read straight from the table, since the update below needs it before
        // anything is listed.
        Object resourceId = jdbc.queryForObject("SELECT id FROM mo_resource WHERE name = 'vra_grafana_host'", Long.class);

        // Unlike configUpdate, /monitor/update is sent a password already encrypted with AESUtils.
        assertThat(call(HttpMethod.POST, "/monitor/update", grafanaSetting(resourceId, port, AESUtils.encrypt("admin456"))).get("code")).isEqualTo(0);

        Map<?, ?> stored = storedGrafana();
        // The new password is saved, and a token was fetched again from the fake server and stored
        // along with it.
        assertThat(stored.get("passWord")).isEqualTo("admin456");
        assertThat(stored.get("graToken")).isEqualTo("vra_token");
        assertThat(stored.get("intervalTime")).isEqualTo(30);
    }

    @Test
    void uploadsAnInstancesDashboardsToGrafanaThenTellsTheyAreCurrentAndOverwritesThem() throws Exception {
        startGrafana();
        int port = grafana.getAddress().getPort();
        // The resource is given operat_system 2, unlike the other tests.
        sql("INSERT INTO mo_resource (name, url, port, user_name, user_password, operat_system) VALUES ('vra_grafana_host', '127.0.0.1', 22, 'nobody', 'x', 2)");
        // The Grafana row already holds a token, so the dashboard calls need no account to be
        // created.
        sql("INSERT INTO sys_monitor_pro (resourid, de_type, de_path, ip, port, gra_token) SELECT id, 2, '/opt/vra/grafana', '127.0.0.1', " + port
                + ", 'vra_token' FROM mo_resource WHERE name = 'vra_grafana_host'");
        // A Prometheus row (deType 1) on the same resource. The uploads are checked for the uid of
        // the source whose URL matches it.
        sql("INSERT INTO sys_monitor_pro (resourid, de_type, de_path, ip, port) SELECT id, 1, '/opt/vra/prometheus', '127.0.0.1', 9090 FROM mo_resource WHERE name = 'vra_grafana_host'");
        // The instance, linked through its detail row to the resource that carries both settings.
        sql("INSERT INTO mo_db_actual (name, type) VALUES ('vra_inst', 1)");
        sql("INSERT INTO mo_db_actual_detail (actual_id, resource_id) SELECT a.id, r.id FROM mo_db_actual a, mo_resource r WHERE a.name = 'vra_inst' AND r.name = 'vra_grafana_host'");
        long actualId = jdbc.queryForObject("SELECT id FROM mo_db_actual WHERE name = 'vra_inst'", Long.class);

        // Status is 1 before anything is uploaded and 3 after the export below.
        assertThat(call(HttpMethod.GET, "/monitor/status?actualId=" + actualId, null).get("data")).isEqualTo(1);
        assertThat(call(HttpMethod.GET, "/monitor/export?actualId=" + actualId + "&uid=f1", null).get("data")).isEqualTo(true);
        // the node and xugu dashboards, with the Prometheus source's uid and the instance's id put in
        assertThat(uploads).hasSize(2).allSatisfy(u -> assertThat(u).contains("\"uid\":\"ds1\"", "clientId=\\\"" + actualId + "\\\"", "\"folderUid\":\"f1\"")
                .doesNotContain("{DS__", "{ACTUAL_ID}"));
        // The node dashboard is uploaded first, then the xugu one.
        assertThat(uploads.get(0)).contains("\"title\":\"node_exporter\"");
        assertThat(uploads.get(1)).contains("\"title\":\"xugu_exporter\"");
        assertThat(call(HttpMethod.GET, "/monitor/status?actualId=" + actualId, null).get("data")).isEqualTo(3);

        // Cleared so that only the uploads made by updateDashboard are checked below.
        uploads.clear();
        assertThat(call(HttpMethod.GET, "/monitor/updateDashboard?actualId=" + actualId + "&uid=f1", null).get("code")).isEqualTo(0);
        // each overwrites the dashboard of its title that the folder already holds
        assertThat(uploads.get(0)).contains("\"overwrite\":true", "\"id\":42");
        // Dashboards are matched to ids by title from the search reply, not by position: the first
        // upload (node) gets 42 and the second (xugu) gets 41, although the reply lists 41 first.
        assertThat(uploads.get(1)).contains("\"overwrite\":true", "\"id\":41");
    }
}
