/*
 * Job 5: source and target connections to the real PostgreSQL and MariaDB servers, created, tested,
 * listed, changed and deleted the way the web front end does (passwords RSA-encrypted).
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

/**
 * Starts the whole application on a random port against the support database, whose PostgreSQL and
 * MariaDB servers the connections reach.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class ConnectionJobTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Builds the JSON body the front end sends; only the password is transformed, being
     * RSA-encrypted with the test helper.
     */
    private Map<String, Object> connection(String name, String type, String version, String driver, String driverVersion,
                                           String url, String user, String password) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("connectionName", name);
        body.put("databaseType", type);
        body.put("version", version);
        body.put("driver", driver);
        body.put("driverVersion", driverVersion);
        body.put("url", url);
        body.put("userName", user);
        body.put("userPassword", RSAUtilTest.webEncrypt(password));
        return body;
    }

    @Test
    void createsTestsListsUpdatesAndDeletesPostgresqlAndMariadbConnections() throws Exception {
        Map<String, Object> pg = connection("vra_pg", "POSTGRESQL", "15", "org.postgresql.Driver", "42.3.8",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "postgres");
        // The type is MYSQL with the MySQL driver, but the server on port 3306 is MariaDB, which
        // the preTest reply later names; the empty root password is still encrypted.
        Map<String, Object> my = connection("vra_my", "MYSQL", "8.0", "com.mysql.cj.jdbc.Driver", "8.0.33",
                "jdbc:mysql://127.0.0.1:3306/test", "root", "");

        // preTest connects with the submitted settings without saving anything.
        assertThat(call(HttpMethod.POST, "/rabbit/connection/preTest", pg).get("code")).isEqualTo(0);
        Map<?, ?> preTestMy = call(HttpMethod.POST, "/rabbit/connection/preTest", my);
        assertThat(preTestMy.get("code")).isEqualTo(0);
        // The reply data holds the product name the server reports, so MariaDB shows up here even
        // though the type sent was MYSQL.
        assertThat((String) preTestMy.get("data")).contains("MariaDB");

        // Create answers the new connection's id in data, and the later test, update and delete
        // calls use these ids.
        Number pgId = (Number) call(HttpMethod.POST, "/rabbit/connection/create", pg).get("data");
        Number myId = (Number) call(HttpMethod.POST, "/rabbit/connection/create", my).get("data");
        Map<?, ?> twice = call(HttpMethod.POST, "/rabbit/connection/create", pg);
        // A repeated connection name comes back as code 500 together with the duplicate-name
        // message, not as an HTTP error.
        assertThat(twice.get("code")).isEqualTo(500);
        assertThat(twice.get("message")).isEqualTo("连接名称重复");
        // Testing by id connects with the stored settings, so the stored password must decrypt
        // correctly.
        assertThat((String) call(HttpMethod.GET, "/rabbit/connection/test/" + pgId, null).get("data")).contains("PostgreSQL");
        assertThat((String) call(HttpMethod.GET, "/rabbit/connection/test/" + myId, null).get("data")).contains("MariaDB");

        // Both connections start with vra_, so it is the MYSQL type filter that leaves only vra_my
        // on the page.
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET,
                "/rabbit/connection/list?pageNum=1&pageSize=10&selectType=MYSQL&selectName=vra_", null).get("data");
        List<Map<?, ?>> rows = (List<Map<?, ?>>) page.get("list");
        assertThat(rows).extracting(r -> (Object) r.get("connectionName")).containsExactly("vra_my");
        // The list masks the stored password with the placeholder and records admin as the
        // creator.
        assertThat(rows.get(0).get("userPassword")).isEqualTo("identification");
        assertThat(rows.get(0).get("createName")).isEqualTo("admin");

        // the placeholder password keeps the stored one, so the renamed connection still connects
        Map<String, Object> changed = connection("vra_pg2", "POSTGRESQL", "16", "org.postgresql.Driver", "42.3.8",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "identification");
        // The id turns the body into an update of the PostgreSQL connection, which is renamed and
        // moved to version 16.
        changed.put("id", pgId);
        assertThat(call(HttpMethod.POST, "/rabbit/connection/update", changed).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.GET, "/rabbit/connection/test/" + pgId, null).get("code")).isEqualTo(0);
        // Other PostgreSQL connections may exist, so anySatisfy only requires one of them to be
        // the renamed one.
        List<Map<?, ?>> found = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/connection/find?databaseType=POSTGRESQL", null).get("data");
        assertThat(found).anySatisfy(r -> {
            assertThat(r.get("connectionName")).isEqualTo("vra_pg2");
            assertThat(r.get("version")).isEqualTo("16");
        });

        // Both endpoints take the ids in a JSON body, and the check is called before the actual
        // delete.
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(pgId, myId));
        assertThat(call(HttpMethod.POST, "/rabbit/connection/delete/check", ids).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, "/rabbit/connection/delete", ids).get("code")).isEqualTo(0);
        // Once the connection is deleted, testing its id answers code 500.
        assertThat(call(HttpMethod.GET, "/rabbit/connection/test/" + pgId, null).get("code")).isEqualTo(500);
    }
}
