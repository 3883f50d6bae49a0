/*
 * Job 8: field-type mapping configurations with their type mappings, default values and the
 * field types offered for a database type.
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
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class FieldMappingJobTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Runs once before any test in the class, so all three tests share one database; each test
     * uses its own "vra_" names and deletes what it creates, which keeps the tests independent of
     * their order.
     */
    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * Fetches the sign-in headers again for every request and sends them with the body. The reply
     * comes back as a raw Map, so tests read "code", "message" and "data" by key; code 0 marks
     * success.
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    /**
     * Turns alternating key/value arguments into a map, e.g. map("id", 5, "enabled", true) gives
     * {id=5, enabled=true}. Keys must be Strings at even positions, a repeated key keeps its last
     * value, and an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /**
     * Reads only the first page of up to 50 MYSQL configurations, newest first; a configuration
     * beyond that page would not be found by the lookups below.
     */
    private List<Map<?, ?>> configs() throws Exception {
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET,
                "/rabbit/field/list?pageNum=1&pageSize=50&column=create_time&order=desc&dataBaseType=MYSQL", null).get("data");
        return (List<Map<?, ?>>) page.get("list");
    }

    @Test
    void keepsConfigurationsWithTheirMappingsAndDefaultValues() throws Exception {
        // The first create succeeds. The second uses the same name and is refused with the
        // duplicate-name message, so names must be unique.
        assertThat(call(HttpMethod.POST, "/rabbit/field/create", map("fieldName", "vra_a", "databaseType", "MYSQL")).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, "/rabbit/field/create", map("fieldName", "vra_a", "databaseType", "MYSQL")).get("message"))
                .isEqualTo("具有相同名称数据");
        // vra_b has no assertion of its own; it exists only to test the rule that one
        // configuration may be enabled per type.
        call(HttpMethod.POST, "/rabbit/field/create", map("fieldName", "vra_b", "databaseType", "MYSQL"));
        // Each lookup throws NoSuchElementException if the name is missing from the page. A new
        // configuration starts disabled and records the signed-in admin as its creator.
        Map<?, ?> a = configs().stream().filter(c -> "vra_a".equals(c.get("fieldName"))).findFirst().orElseThrow();
        Map<?, ?> b = configs().stream().filter(c -> "vra_b".equals(c.get("fieldName"))).findFirst().orElseThrow();
        assertThat(a.get("enabled")).isEqualTo(false);
        assertThat(a.get("createName")).isEqualTo("admin");

        // one enabled configuration per database type and creator
        assertThat(call(HttpMethod.POST, "/rabbit/field/enabled", map("id", a.get("id"), "enabled", true)).get("data")).isEqualTo("启用配置完成！");
        // This fails because a is already enabled for MYSQL by the same creator. That is why a is
        // enabled before b.
        assertThat(call(HttpMethod.POST, "/rabbit/field/enabled", map("id", b.get("id"), "enabled", true)).get("message"))
                .isEqualTo("相同数据类型配置只能启动一个！");
        // Sends only the id and the new name; the rename is then confirmed through the list.
        call(HttpMethod.POST, "/rabbit/field/update", map("id", b.get("id"), "fieldName", "vra_b2"));
        assertThat(configs()).extracting(c -> (Object) c.get("fieldName")).contains("vra_b2");

        // Type mappings and default values hang off a's id. They are deleted together with a at
        // the end of this test.
        Object fieldId = a.get("id");
        call(HttpMethod.POST, "/rabbit/field/detail/create", map("fieldId", fieldId, "sourceFieldType", "int", "targetFieldType", "integer"));
        call(HttpMethod.POST, "/rabbit/field/detail/create", map("fieldId", fieldId, "sourceFieldType", "varchar",
                "targetFieldType", "varchar", "targetFieldLength", 200));
        // The list comes back in creation order, int then varchar; containsExactly also checks
        // that order, which is why index 1 is taken as the varchar row.
        List<Map<?, ?>> details = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/field/detail/list?fieldId=" + fieldId + "&databaseType=MYSQL", null).get("data");
        assertThat(details).extracting(d -> (Object) d.get("sourceFieldType")).containsExactly("int", "varchar");
        Object varcharId = details.get(1).get("id");
        // The update resends the whole row and points varchar at text; the length 200 is not sent
        // again.
        call(HttpMethod.POST, "/rabbit/field/detail/update", map("id", varcharId, "fieldId", fieldId, "sourceFieldType", "varchar",
                "targetFieldType", "text"));
        // Despite its name, srcDatabaseType filters by the source field type here. Only the
        // varchar row matches, and it now shows the updated target.
        List<Map<?, ?>> searched = (List<Map<?, ?>>) call(HttpMethod.GET,
                "/rabbit/field/detail/list/get?srcDatabaseType=varchar&fieldId=" + fieldId + "&databaseType=MYSQL", null).get("data");
        assertThat(searched).extracting(d -> (Object) d.get("targetFieldType")).containsExactly("text");
        // Ids are comma-separated. The reply reports the number of rows deleted, here [1].
        assertThat(call(HttpMethod.POST, "/rabbit/field/detail/delete?ids=" + varcharId, null).get("data")).isEqualTo("删除数据条数 [1]");

        call(HttpMethod.POST, "/rabbit/field/default/value/create", map("fieldId", fieldId, "sourceFieldDefaultValue", "now()",
                "targetFieldDefaultValue", "sysdate", "addMarks", false));
        List<Map<?, ?>> values = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/field/default/value/list?fieldId=" + fieldId, null).get("data");
        assertThat(values).extracting(v -> (Object) v.get("targetFieldDefaultValue")).containsExactly("sysdate");
        call(HttpMethod.POST, "/rabbit/field/default/value/update", map("id", values.get(0).get("id"), "fieldId", fieldId,
                "sourceFieldDefaultValue", "now()", "targetFieldDefaultValue", "current_timestamp"));
        values = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/field/default/value/list?fieldId=" + fieldId, null).get("data");
        assertThat(values).extracting(v -> (Object) v.get("targetFieldDefaultValue")).containsExactly("current_timestamp");
        call(HttpMethod.POST, "/rabbit/field/default/value/delete?ids=" + values.get(0).get("id"), null);

        // Deletes both configurations in one call, so the count is [2]. The int mapping of a still
        // existed at this point, so the empty detail list below shows that deleting a
        // configuration also removes its mappings.
        assertThat(call(HttpMethod.POST, "/rabbit/field/delete?ids=" + fieldId + "," + b.get("id"), null).get("data"))
                .isEqualTo("删除数据条数 [2]");
        assertThat((List<?>) call(HttpMethod.GET, "/rabbit/field/detail/list?fieldId=" + fieldId + "&databaseType=MYSQL", null).get("data")).isEmpty();
    }

    @Test
    void countsOnlyTheConfigurationsOfTheListedDatabaseType() throws Exception {
        // A POSTGRESQL configuration gives the MYSQL listing a row of another type that it must
        // leave out of its count.
        call(HttpMethod.POST, "/rabbit/field/create", map("fieldName", "vra_pg_total", "databaseType", "POSTGRESQL"));
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET,
                "/rabbit/field/list?pageNum=1&pageSize=50&column=create_time&order=desc&dataBaseType=POSTGRESQL", null).get("data");
        // The PostgreSQL row's id is needed only to delete it at the end.
        Map<?, ?> pg = ((List<Map<?, ?>>) page.get("list")).stream().filter(c -> "vra_pg_total".equals(c.get("fieldName"))).findFirst().orElseThrow();
        page = (Map<?, ?>) call(HttpMethod.GET,
                "/rabbit/field/list?pageNum=1&pageSize=50&column=create_time&order=desc&dataBaseType=MYSQL", null).get("data");
        // With page size 50, total equals the list size only if the count covers MYSQL rows alone.
        // Counting every type would include the PostgreSQL row and exceed the list by at least
        // one.
        assertThat(page.get("total")).isEqualTo(((List<?>) page.get("list")).size());
        call(HttpMethod.POST, "/rabbit/field/delete?ids=" + pg.get("id"), null);
    }

    @Test
    void keepsTheFieldTypesOfADatabaseType() throws Exception {
        // VRA_DB is a database type no other data uses, so the list below holds exactly this one
        // type.
        call(HttpMethod.POST, "/rabbit/field/type/create", map("databaseType", "VRA_DB", "typeName", "vra_int",
                "askLength", false, "askAccuracy", true, "askScale", false));
        List<Map<?, ?>> types = (List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/field/type/list?databaseType=VRA_DB", null).get("data");
        assertThat(types).hasSize(1);
        // The type is stored from typeName but comes back under the key "name".
        assertThat(types.get(0).get("name")).isEqualTo("vra_int");
        assertThat(types.get(0).get("askAccuracy")).isEqualTo(true);

        // The paged view is used here only to read the type's id; it is sorted by type_name
        // ascending.
        Map<?, ?> page = (Map<?, ?>) call(HttpMethod.GET, "/rabbit/field/type/page?pageNum=1&pageSize=5&column=type_name&order=asc&databaseType=VRA_DB", null).get("data");
        Object id = ((List<Map<?, ?>>) page.get("list")).get(0).get("id");
        // The rename must also show through the separate detail/list/type endpoint.
        call(HttpMethod.POST, "/rabbit/field/type/update", map("id", id, "typeName", "vra_bigint"));
        assertThat((List<Map<?, ?>>) call(HttpMethod.GET, "/rabbit/field/detail/list/type?databaseType=VRA_DB", null).get("data"))
                .extracting(t -> (Object) t.get("name")).containsExactly("vra_bigint");
        assertThat(call(HttpMethod.POST, "/rabbit/field/type/delete?ids=" + id, null).get("data")).isEqualTo("删除数据条数 [1]");
    }
}
