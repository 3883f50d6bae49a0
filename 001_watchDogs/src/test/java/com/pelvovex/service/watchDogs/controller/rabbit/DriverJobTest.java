/*
 * Job 6: a JDBC driver jar uploaded as a file, registered as a new version of a product, listed,
 * used by a connection test and deleted again.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

/**
 * Starts the whole application on a random port; driver folders are read and written relative to
 * the working directory.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class DriverJobTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    @Test
    void uploadsRegistersUsesAndDeletesADriverVersion() throws Exception {
        // Uploads go as multipart, so the sign-in headers get a multipart content type.
        HttpHeaders headers = SupportDatabase.signIn(rest);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The jar that already sits in the 42.3.8 folder is uploaded again as the new driver's
        // file.
        form.add("file", new FileSystemResource(new File("drivers/postgresql/42.3.8/postgresql-42.3.8.jar")));
        // The upload answers the stored file's id and its name, and the id is what the driver
        // create refers to.
        Map<?, ?> uploaded = (Map<?, ?>) rest.postForObject("/rabbit/file/upload", new HttpEntity<>(form, headers), Map.class).get("data");
        assertThat(uploaded.get("name")).isEqualTo("postgresql-42.3.8.jar");

        Map<String, Object> driver = new HashMap<>();
        driver.put("driverType", "POSTGRESQL");
        driver.put("driverVersion", "vra-42");
        // The driver lists its files both by uploaded id and by name.
        driver.put("fileIdList", List.of(uploaded.get("id")));
        driver.put("fileName", List.of("postgresql-42.3.8.jar"));
        assertThat(call(HttpMethod.POST, "/rabbit/driver/create", driver).get("code")).isEqualTo(0);
        // Registering copies the jar into a folder named by the lower-cased type and the version,
        // here drivers/postgresql/vra-42.
        assertThat(new File("drivers/postgresql/vra-42/postgresql-42.3.8.jar")).exists();

        // Other PostgreSQL versions are listed too, so the new one is picked out by version, and
        // orElseThrow fails the test if it is missing.
        List<Map<?, ?>> drivers = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/driver/drivers?type=POSTGRESQL", null).get("data");
        Map<?, ?> added = drivers.stream().filter(d -> "vra-42".equals(d.get("driverVersion"))).findFirst().orElseThrow();
        // The entry reports org.postgresql.Driver as its class and lists the uploaded jar.
        assertThat(added.get("driverClass")).isEqualTo("org.postgresql.Driver");
        assertThat((List<Object>) added.get("jarFiles")).containsExactly("postgresql-42.3.8.jar");
        // The paged list is queried with the lower-case type and still contains the new version.
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET, "/rabbit/driver/list?pageNum=1&pageSize=50&type=postgresql", null).get("data");
        assertThat((List<Map<?, ?>>) page.get("list")).extracting(d -> (Object) d.get("driverVersion")).contains("vra-42");

        Map<String, Object> test = new HashMap<>();
        test.put("databaseType", "POSTGRESQL");
        test.put("version", "15");
        test.put("driver", "org.postgresql.Driver");
        test.put("driverVersion", "vra-42");
        test.put("url", "jdbc:postgresql://127.0.0.1:5432/test");
        test.put("userName", "postgres");
        test.put("userPassword", RSAUtilTest.webEncrypt("postgres"));
        // preTest with driverVersion vra-42 connects through the jar in the new folder.
        assertThat(call(HttpMethod.POST, "/rabbit/connection/preTest", test).get("code")).isEqualTo(0);
        // the same folder named with a driver class it does not hold fails, not connects with the first class
        test.put("driver", "com.mysql.cj.jdbc.Driver");
        assertThat(call(HttpMethod.POST, "/rabbit/connection/preTest", test).get("code")).isEqualTo(500);
        // The driver class is restored so the preTest after the delete can fail only because the
        // version's folder is gone.
        test.put("driver", "org.postgresql.Driver");

        // Deleting the version removes both its row and its folder.
        assertThat(call(HttpMethod.POST, "/rabbit/driver/delete?ids=" + added.get("id"), null).get("code")).isEqualTo(0);
        assertThat(new File("drivers/postgresql/vra-42")).doesNotExist();
        // The same settings that connected before now answer 500, since the version's folder no
        // longer exists.
        assertThat(call(HttpMethod.POST, "/rabbit/connection/preTest", test).get("code")).isEqualTo(500);
    }

    /** A delete that fails on a later id leaves no row for a version whose folder it removed. */
    @Test
    void failedDeleteKeepsNoRowOfARemovedFolder() throws Exception {
        Object first = register("vra-43");
        Object second = register("vra-44");
        // The second version's folder is removed directly on disk, so the delete below fails when
        // it reaches that id.
        FileSystemUtils.deleteRecursively(new File("drivers/postgresql/vra-44"));

        // The ids are sent comma-separated with vra-43 first; the request as a whole answers 500
        // because of vra-44.
        assertThat(call(HttpMethod.POST, "/rabbit/driver/delete?ids=" + first + "," + second, null).get("code")).isEqualTo(500);
        // vra-43 was handled before the failure, so its folder is already gone.
        assertThat(new File("drivers/postgresql/vra-43")).doesNotExist();
        List<Map<?, ?>> drivers = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/driver/drivers?type=POSTGRESQL", null).get("data");
        // vra-43's row is gone along with its folder, while vra-44 keeps its row, so the earlier
        // id's removal is not undone by the later failure.
        assertThat(drivers).extracting(d -> (Object) d.get("driverVersion")).doesNotContain("vra-43").contains("vra-44");
    }

    /** Uploads the PostgreSQL jar as the given version and answers the new driver's id. */
    private Object register(String version) throws Exception {
        HttpHeaders headers = SupportDatabase.signIn(rest);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The same jar is uploaded on every call, so each registered version gets its own file id.
        form.add("file", new FileSystemResource(new File("drivers/postgresql/42.3.8/postgresql-42.3.8.jar")));
        Map<?, ?> uploaded = (Map<?, ?>) rest.postForObject("/rabbit/file/upload", new HttpEntity<>(form, headers), Map.class).get("data");
        Map<String, Object> driver = new HashMap<>();
        driver.put("driverType", "POSTGRESQL");
        driver.put("driverVersion", version);
        driver.put("fileIdList", List.of(uploaded.get("id")));
        driver.put("fileName", List.of("postgresql-42.3.8.jar"));
        // Registration must succeed here, otherwise the lookup below finds no entry for the
        // version.
        assertThat(call(HttpMethod.POST, "/rabbit/driver/create", driver).get("code")).isEqualTo(0);
        List<Map<?, ?>> drivers = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/driver/drivers?type=POSTGRESQL", null).get("data");
        // Create's reply is not used for the id; it is found by matching the version in the driver
        // list, and orElseThrow fails if it is absent.
        return drivers.stream().filter(d -> version.equals(d.get("driverVersion"))).findFirst().orElseThrow().get("id");
    }
}
