/*
 * Job 14: appraisal counts and a migration assessment of a MariaDB database (through the MySQL
 * product) with a PostgreSQL target, run, read back, exported to Excel, HTML and PDF, and copied.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;

/**
 * Starts the application on a random port. It reaches the MariaDB source through the program's
 * driver pool, and the support database over plain JDBC, to read and force assessment status.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class MigrationAssessmentJobTest {

    /** MariaDB through the program's own driver folder, as MigrationServiceTest reaches it. */
    private static Connection mariadb() throws Exception {
        // Borrows a connection from the program's pool for the driver folder drivers/mysql/8.0.33,
        // logging in as root with the AES-encrypted empty password.
        return DbPoolManager.getDbPool("drivers/mysql/8.0.33", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:3306/test",
                "root", AESUtils.encrypt(""), "MYSQL", "8.0").getConnection();
    }

    @Autowired
    private TestRestTemplate rest;

    /**
     * Rebuilds the vas_assess source with one table and one view, after preparing the support
     * database.
     */
    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        try (Connection conn = mariadb(); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS vas_assess");
            st.execute("CREATE DATABASE vas_assess");
            // The four column types are chosen for the compatibility check below: INT, VARCHAR and
            // DATE must not be listed, while LONGTEXT must be.
            st.execute("CREATE TABLE vas_assess.t1 (id INT PRIMARY KEY, name VARCHAR(20), note LONGTEXT, born DATE)");
            st.execute("INSERT INTO vas_assess.t1 VALUES (1, 'a', 'x', '2020-01-02'), (2, 'b', 'y', '2021-03-04')");
            // A view over t1, which must stay out of the not-compatible list.
            st.execute("CREATE VIEW vas_assess.v1 AS SELECT id, name FROM vas_assess.t1");
        }
    }

    /**
     * Drops only the source database; the assessments and connections are deleted at the end of
     * the test.
     */
    @AfterAll
    static void dropSource() throws Exception {
        try (Connection conn = mariadb(); Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS vas_assess");
        }
    }

    /**
     * Signs in on each call and reads the body as the requested type: a Map for JSON, a String for
     * raw text or HTML, or byte[] for files.
     */
    private <T> T call(HttpMethod method, String path, Object body, Class<T> type) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), type).getBody();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return call(method, path, body, Map.class);
    }

    private Number connection(String name, String type, String version, String driver, String driverVersion,
                              String url, String user, String password) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("connectionName", name);
        body.put("databaseType", type);
        body.put("version", version);
        body.put("driver", driver);
        body.put("driverVersion", driverVersion);
        body.put("databaseName", url.substring(url.lastIndexOf('/') + 1));
        body.put("url", url);
        body.put("userName", user);
        body.put("userPassword", RSAUtilTest.webEncrypt(password));
        return (Number) call(HttpMethod.POST, "/rabbit/connection/create", body).get("data");
    }

    /**
     * Connects directly to the program's support database, so status can be read and written
     * without the API.
     */
    private static Connection support() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wd_app_test", "postgres", "postgres");
    }

    /** Waits while the assessment runs (status 2) and gives the status it ends in. */
    private static int finished(Number id) throws Exception {
        try (Connection conn = support(); Statement st = conn.createStatement()) {
            // Status starts at 2 so the loop polls at least once. It runs at most 60 polls one
            // second apart and returns 2 if the run is still going after about a minute. The row
            // must exist, because rs.next() is not checked.
            int status = 2;
            for (int i = 0; i < 60 && status == 2; i++) {
                Thread.sleep(1000);
                try (ResultSet rs = st.executeQuery("SELECT assessment_status FROM migration_assessment WHERE id = " + id)) {
                    rs.next();
                    status = rs.getInt(1);
                }
            }
            return status;
        }
    }

    /**
     * Writes assessment_status directly, which lets the test put a finished assessment back into
     * the running state and out again.
     */
    private static void setStatus(Number id, int status) throws Exception {
        try (Connection conn = support(); PreparedStatement ps = conn.prepareStatement("UPDATE migration_assessment SET assessment_status = ? WHERE id = ?")) {
            ps.setInt(1, status);
            ps.setLong(2, id.longValue());
            ps.executeUpdate();
        }
    }

    /**
     * Reads the first page of at most 10 TABLE objects filtered by the name "t" under the given
     * schema id, and keeps only their source names.
     */
    private List<Object> tableNames(Number id, Object schemaId) throws Exception {
        Map<?, ?> objects = (Map<?, ?>) call(HttpMethod.GET, "/horse/assessment/getAssessmentObjectInfo?pageNum=1&pageSize=10"
                + "&assessmentId=" + id + "&schemaId=" + schemaId + "&objectType=TABLE&objectName=t", null).get("data");
        return ((List<Map<?, ?>>) objects.get("list")).stream().map(o -> (Object) o.get("srcObjectName")).collect(Collectors.toList());
    }

    @Test
    void appraisesAssessesAndExportsAMariadbSource() throws Exception {
        // The MariaDB source is registered under the MYSQL type with the 8.0.33 driver, and the
        // PostgreSQL database is the target.
        Number src = connection("vas_assess_my", "MYSQL", "8.0", "com.mysql.cj.jdbc.Driver", "8.0.33",
                "jdbc:mysql://127.0.0.1:3306/vas_assess", "root", "");
        Number dst = connection("vas_assess_pg", "POSTGRESQL", "16", "org.postgresql.Driver", "42.3.8",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "postgres");

        // The table count must be positive; the space size answer is only checked for code 0.
        Map<?, ?> tables = call(HttpMethod.GET, "/horse/appraise/table/count?dataSourceId=" + src, null);
        assertThat(tables.get("code")).isEqualTo(0);
        assertThat((Integer) tables.get("data")).isPositive();
        assertThat(call(HttpMethod.GET, "/horse/appraise/table/space/size?dataSourceId=" + src, null).get("code")).isEqualTo(0);

        Map<String, Object> assessment = new HashMap<>();
        assessment.put("assessmentName", "vas_assess");
        assessment.put("sourceDbType", "MYSQL");
        assessment.put("raDataSourceId", src);
        assessment.put("targetRaDataSourceId", dst);
        // The first add returns the new id; a second add with the same name is refused with a
        // message instead of creating a duplicate.
        Number id = (Number) call(HttpMethod.POST, "/horse/assessment/addAssessment", assessment).get("data");
        assertThat(call(HttpMethod.POST, "/horse/assessment/addAssessment", assessment).get("message")).isEqualTo("评估名称已存在");
        assertThat((List<Object>) call(HttpMethod.GET, "/horse/assessment/getSourceSchema?id=" + id, null).get("data")).contains("vas_assess");

        Map<String, Object> schemas = new HashMap<>();
        schemas.put("id", id);
        schemas.put("schemaList", List.of("vas_assess"));
        // The chosen schema list is saved before loadAssessment starts the run, and finished()
        // then waits for status 3.
        assertThat(call(HttpMethod.POST, "/horse/assessment/addSchemaList", schemas).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, "/horse/assessment/loadAssessment?assessmentId=" + id, null).get("code")).isEqualTo(0);

        // what is read back below is only what the run itself saved
        assertThat(finished(id)).isEqualTo(3);

        Map<?, ?> info = (Map<?, ?>) call(HttpMethod.GET, "/horse/assessment/getAssessmentInfo?id=" + id, null).get("data");
        assertThat(info.get("schemaName")).isEqualTo(List.of("vas_assess"));
        assertThat(info.get("sourceDbOverview")).isNotNull();
        // The original assessment's tables are read under schema id 1; the copy's schema id is
        // looked up from its info further down.
        assertThat(tableNames(id, 1)).contains("t1");
        // INT, VARCHAR and DATE have compatible constants for a MySQL source, so of the columns only LONGTEXT (to clob) is
        // listed; the view's backtick-quoted DDL passes the support database's check, as on XuguDB
        String notCompatible = call(HttpMethod.GET, "/horse/assessment/getAssessmentNotCompatibleObjectInfo?pageNum=1&pageSize=10"
                + "&assessmentId=" + id, null, String.class);
        assertThat(notCompatible).startsWith("{\"code\":0").contains("类型:LONGTEXT ").doesNotContain("类型:INT ", "类型:VARCHAR ", "类型:DATE ", "视图:v1");

        // the export streams the workbook and then still returns its ResultResponse, so this connection is not reused
        HttpHeaders once = SupportDatabase.signIn(rest);
        once.set(HttpHeaders.CONNECTION, "close");
        byte[] excel = rest.exchange("/horse/assessment/exportExcel?assessmentId=" + id, HttpMethod.GET,
                new HttpEntity<>(once), byte[].class).getBody();
        // An xlsx workbook is a zip archive, so the bytes must begin with the zip signature "PK".
        assertThat(new String(excel, 0, 2)).isEqualTo("PK");
        String html = call(HttpMethod.GET, "/horse/assessment/preview?assessmentId=" + id, null, String.class);
        assertThat(html).contains("vas_assess").contains("</html>");
        // The PDF must begin with "%PDF", and PDFBox must find the report title in its text layer.
        byte[] pdf = call(HttpMethod.GET, "/horse/assessment/generate?assessmentId=" + id, null, byte[].class);
        assertThat(new String(pdf, 0, 4)).isEqualTo("%PDF");
        try (PDDocument document = PDDocument.load(pdf)) {
            assertThat(new PDFTextStripper().getText(document)).contains("源数据库画像报告");
        }

        // while it is marked running, a reload is refused and keeps the results, and a refused copy leaves no copy behind
        setStatus(id, 2);
        assertThat(call(HttpMethod.POST, "/horse/assessment/reloadAssessment?assessmentId=" + id, null).get("code")).isNotEqualTo(0);
        assertThat(tableNames(id, 1)).contains("t1");
        assertThat(call(HttpMethod.POST, "/horse/assessment/copyAssessment?id=" + id, null).get("code")).isNotEqualTo(0);
        // Putting status back to 3 makes the second copy attempt allowed.
        setStatus(id, 3);

        // the copy starts at schema selection with the source's schemas; run, it lists the same tables
        Number copy = (Number) call(HttpMethod.POST, "/horse/assessment/copyAssessment?id=" + id, null).get("data");
        assertThat(call(HttpMethod.POST, "/horse/assessment/loadAssessment?assessmentId=" + copy, null).get("code")).isEqualTo(0);
        assertThat(finished(copy)).isEqualTo(3);
        // Takes data.sourceDbInfoList[0].schemaId from the copy's info, because the copy's schema
        // id is not known in advance.
        Object copySchema = ((Map<?, ?>) ((List<?>) ((Map<?, ?>) call(HttpMethod.GET, "/horse/assessment/getAssessmentInfo?id=" + copy, null)
                .get("data")).get("sourceDbInfoList")).get(0)).get("schemaId");
        // Both assessments must list the same names, and the list must be exactly t1, so the copy
        // assessed the same source schema.
        assertThat(tableNames(copy, copySchema)).isEqualTo(tableNames(id, 1)).containsExactly("t1");

        // Deletes both assessments with a GET and comma-separated ids, then removes both
        // connections through a body holding the ids list.
        assertThat(call(HttpMethod.GET, "/horse/assessment/del?ids=" + id + "," + copy, null).get("code")).isEqualTo(0);
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(src, dst));
        call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }
}
