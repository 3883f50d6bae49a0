/*
 * Job 7: global settings, version, server folders, home page figures, cron help and files.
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
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.pelvovex.service.watchDogs.SupportDatabase;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class SettingsJobTest {

    /**
     * Bound to the random port, so relative paths reach the running application.
     */
    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * New sign-in headers are fetched for every request; replies are read as raw maps.
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Searches only the first page of 100 settings and returns null when the key is not on it.
     */
    private String configValue(String key) throws Exception {
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET, "/rabbit/config/list?pageNum=1&pageSize=100", null).get("data");
        return ((List<Map<?, ?>>) page.get("list")).stream().filter(c -> key.equals(c.get("configKey")))
                .map(c -> (String) c.get("configValue")).findFirst().orElse(null);
    }

    @Test
    void changesASettingAndAnswersVersionFoldersFiguresAndCron() throws Exception {
        // The original value is kept so it can be written back after the check. That restore runs
        // only if the assertion before it passes.
        String ip = configValue("local_IP");
        Map<String, String> change = new HashMap<>();
        change.put("configKey", "local_IP");
        change.put("configValue", "127.0.0.9");
        // update/all takes a list of key/value changes; a single change is sent here.
        assertThat(call(HttpMethod.POST, "/rabbit/config/update/all", List.of(change)).get("code")).isEqualTo(0);
        assertThat(configValue("local_IP")).isEqualTo("127.0.0.9");
        change.put("configValue", ip);
        call(HttpMethod.POST, "/rabbit/config/update/all", List.of(change));

        assertThat(call(HttpMethod.GET, "/rabbit/version/get", null).get("data")).isEqualTo("1.0.0");

        Map<String, String> dir = new HashMap<>();
        // A path relative to the server's working directory, which must hold mysql and postgresql
        // driver folders.
        dir.put("path", "drivers");
        List<Map<?, ?>> children = (List<Map<?, ?>>) call(HttpMethod.POST, "/rabbit/dir/list", dir).get("data");
        assertThat(children).extracting(d -> (Object) d.get("name")).contains("mysql", "postgresql");

        Map<?, ?> figures = null;
        // Polls up to 20 times, with no wait before the first try and 1 s between later ones,
        // until the reply has code 0. If it never does, the last reply is kept and the assertion
        // below fails on it.
        for (int i = 0; i < 20 && (figures == null || !Integer.valueOf(0).equals(figures.get("code"))); i++) {
            Thread.sleep(i == 0 ? 0 : 1000);
            figures = call(HttpMethod.GET, "/rabbit/index/getOsInfo", null);
        }
        int drivers = ((List<?>) call(HttpMethod.GET, "/rabbit/driver/allDriver", null).get("data")).size();
        // The home page driver count must equal the number of entries allDriver lists.
        assertThat(((Map<?, ?>) figures.get("data")).get("drivesNumber")).isEqualTo(drivers);

        Map<String, Object> cron = new HashMap<>();
        // Fires daily at 02:00:00. The window from the 1st to 12:00 on the 3rd holds three
        // firings, since the one on the 4th falls after endTime, so only three come back although
        // the path says five.
        cron.put("crontab", "0 0 2 * * ?");
        cron.put("startTime", "2099-01-01T00:00:00.000+00:00");
        cron.put("endTime", "2099-01-03T12:00:00.000+00:00");
        assertThat((List<Object>) call(HttpMethod.POST, "/rabbit/schedule/last/five", cron).get("data"))
                .containsExactly("2099-01-01 02:00:00", "2099-01-02 02:00:00", "2099-01-03 02:00:00");
    }

    @Test
    void uploadsListsDownloadsAndDeletesAFile() throws Exception {
        HttpHeaders headers = SupportDatabase.signIn(rest);
        // The multipart type replaces the content type of the sign-in headers for the upload.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename of its own. Overriding getFilename makes the part go
        // out as a file named vra.txt.
        form.add("file", new ByteArrayResource("vra file".getBytes()) {
            @Override
            public String getFilename() {
                return "vra.txt";
            }
        });
        // The reply's data describes the stored file; its id drives every later step.
        Map<?, ?> file = (Map<?, ?>) rest.postForObject("/rabbit/file/upload", new HttpEntity<>(form, headers), Map.class).get("data");
        Object id = file.get("id");

        assertThat((List<Map<?, ?>>) call(HttpMethod.POST, "/rabbit/file/list?ids=" + id, null).get("data"))
                .extracting(f -> (Object) f.get("name")).containsExactly("vra.txt");
        ResponseEntity<String> download = rest.exchange("/rabbit/file/download?id=" + id, HttpMethod.POST,
                new HttpEntity<>(SupportDatabase.signIn(rest)), String.class);
        assertThat(download.getBody()).isEqualTo("vra file");

        Map<String, Object> vo = new HashMap<>();
        vo.put("id", id);
        // The id goes in the request body. Afterwards get answers with code 500 because the file
        // no longer exists.
        assertThat(call(HttpMethod.POST, "/rabbit/file/delete", vo).get("message")).isEqualTo("删除成功");
        assertThat(call(HttpMethod.POST, "/rabbit/file/get", vo).get("code")).isEqualTo(500);
    }
}
