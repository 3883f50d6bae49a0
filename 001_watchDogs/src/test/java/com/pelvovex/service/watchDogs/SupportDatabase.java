/*
 * Gives the program's tests a fresh support database (wd_app_test) and a config/version.properties that
 * asks InitVersionConfig to run the shipped schema (the file a real start left there is put back
 * after), and signs in as the seeded user the way the web front end does.
 */
package com.pelvovex.service.watchDogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;

import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

public final class SupportDatabase {

    public static final String PROPERTIES = "spring.datasource.url=jdbc:xugu://127.0.0.1:5432/wd_app_test?autosave=always";

    private static final Path VERSION_FILE = Paths.get("config", "version.properties");

    private static boolean prepared;

    private SupportDatabase() {
    }

    public static synchronized void prepare() throws Exception {
        if (prepared) {
            return;
        }
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement st = conn.createStatement()) {
            st.execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = 'wd_app_test'");
            st.execute("DROP DATABASE IF EXISTS wd_app_test");
            st.execute("CREATE DATABASE wd_app_test");
        }
        byte[] saved = Files.exists(VERSION_FILE) ? Files.readAllBytes(VERSION_FILE) : null;
        Files.createDirectories(VERSION_FILE.getParent());
        Files.write(VERSION_FILE, "version=1.0.0\ninitsql=false\n".getBytes());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (saved == null) {
                    Files.deleteIfExists(VERSION_FILE);
                } else {
                    Files.write(VERSION_FILE, saved);
                }
            } catch (Exception ignored) {
                // the file only steers the next start
            }
        }));
        prepared = true;
    }

    /**
     * The answer of POST /rabbit/user/login for admin with the given password.
     */
    public static Map<?, ?> login(TestRestTemplate rest, String password) throws Exception {
        Map<String, String> user = new HashMap<>();
        user.put("username", "admin");
        user.put("password", RSAUtilTest.webEncrypt(password));
        return rest.postForObject("/rabbit/user/login", user, Map.class);
    }

    /**
     * Headers carrying the token of a fresh sign-in as admin.
     */
    public static HttpHeaders signIn(TestRestTemplate rest) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("token", (String) ((Map<?, ?>) login(rest, "admin123").get("data")).get("token"));
        return headers;
    }
}
