/*
 * The start-up runners as the started program leaves them: AppId and local IP settings stored, file
 * folders made, the system-info cache serving the home page, and the database log appenders writing
 * the instance and export log lines into their tables.
 */
package com.pelvovex.service.watchDogs.controller.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;

/**
 * Starts the full application on the shared support database and inspects what its start-up left
 * in tables, folders and answers.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class StartJobTest {

    /**
     * User and password ride in the URL, so count() opens a connection with a single argument.
     */
    private static final String SUPPORT = "jdbc:postgresql://127.0.0.1:5432/wd_app_test?user=postgres&password=postgres";

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private static long count(String sql) throws Exception {
        // Reads the first column of the first row; COUNT(*) always gives one row, so next() is not
        // checked.
        try (Connection conn = DriverManager.getConnection(SUPPORT); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void runnersLeaveTheirSettingsFoldersAndSystemInfo() throws Exception {
        // Exactly two rows across app_id and local_IP.
        assertThat(count("SELECT COUNT(*) FROM ra_config WHERE config_key IN ('app_id', 'local_IP')")).isEqualTo(2);
        assertThat(Files.isDirectory(Paths.get(System.getProperty("user.dir"), "file"))).isTrue();
        assertThat(Files.isDirectory(Paths.get(System.getProperty("user.dir"), "clienthub"))).isTrue();

        Map<?, ?> answer = null;
        // Polls up to 40 times, 500 ms apart, stopping at the first answer with code 0.
        for (int i = 0; i < 40; i++) {
            answer = rest.exchange("/rabbit/index/getOsInfo", HttpMethod.GET, new HttpEntity<>(SupportDatabase.signIn(rest)), Map.class).getBody();
            if (Integer.valueOf(0).equals(answer.get("code"))) {
                break;
            }
            Thread.sleep(500);
        }
        assertThat(answer.get("code")).isEqualTo(0);
        // The system info must include a JVM version.
        assertThat(((Map<?, ?>) ((Map<?, ?>) answer.get("data")).get("jvmInfo")).get("version")).isNotNull();
    }

    @Test
    void databaseAppendersWriteInstanceAndExportLogLines() throws Exception {
        // Counts are taken before the call, so the asserts need exactly one new row each, whatever
        // earlier runs left.
        long items = count("SELECT COUNT(*) FROM mo_log_record_item WHERE content = '[ERROR] xxx'");
        long exp = count("SELECT COUNT(*) FROM exp_log WHERE job_id = 123 AND job_obj_id = 4 AND level = 'DEBUG'");

        // The endpoint's own answer is fetched as a String and not checked, only the rows it adds.
        rest.exchange("/monkey/client/test", HttpMethod.GET, new HttpEntity<>(SupportDatabase.signIn(rest)), String.class);

        assertThat(count("SELECT COUNT(*) FROM mo_log_record_item WHERE content = '[ERROR] xxx'")).isEqualTo(items + 1);
        assertThat(count("SELECT COUNT(*) FROM exp_log WHERE job_id = 123 AND job_obj_id = 4 AND level = 'DEBUG'")).isEqualTo(exp + 1);
    }
}
