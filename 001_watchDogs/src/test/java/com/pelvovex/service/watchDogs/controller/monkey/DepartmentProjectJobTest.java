/*
 * Job 21: departments and their projects, kept unique by name, shown as a tree, and deleted only
 * when nothing hangs below them.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelvovex.service.watchDogs.SupportDatabase;

/**
 * Exercises the department and project endpoints of the running application through
 * TestRestTemplate, looking generated ids up by name with JdbcTemplate. The first test creates,
 * duplicates, renames and reads the tree. It then deletes in the order the server accepts: the
 * instance, then the projects, then the department. The second test checks that saving a record
 * under its own unchanged name isn't refused as a duplicate. Names carry a vmo_ prefix that no
 * other test here uses, because the prepared database is shared across the tests.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class DepartmentProjectJobTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private Map<?, ?> call(HttpMethod method, String path, Object body) throws Exception {
        // Signs in again for every request and returns the response body as an untyped map.
        return rest.exchange(path, method, new HttpEntity<>(body, SupportDatabase.signIn(rest)), Map.class).getBody();
    }

    @Test
    void buildsTheTreeAndRefusesToDeleteWhatIsStillUsed() throws Exception {
        assertThat(call(HttpMethod.POST, "/monkey/department/create", Map.of("departmentName", "vmo_dep")).get("code")).isEqualTo(0);
        // A second create with the same name is refused with a message instead of code 0.
        assertThat(call(HttpMethod.POST, "/monkey/department/create", Map.of("departmentName", "vmo_dep")).get("message")).isEqualTo("该部门名称已存在");
        // The lookup by name returns one row because the duplicate above was refused.
        long depId = jdbc.queryForObject("select id from mo_department where department_name = 'vmo_dep'", Long.class);
        assertThat(call(HttpMethod.POST, "/monkey/project/create", Map.of("departmentId", depId, "projectName", "vmo_prj")).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, "/monkey/project/create", Map.of("departmentId", depId, "projectName", "vmo_prj")).get("message")).isEqualTo("该项目名称已存在");
        long prjId = jdbc.queryForObject("select id from mo_project where project_name = 'vmo_prj'", Long.class);
        // Renames the project with a body that holds no departmentId, then renames the department.
        assertThat(call(HttpMethod.POST, "/monkey/project/update", Map.of("id", prjId, "projectName", "vmo_prj2")).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, "/monkey/department/update", Map.of("id", depId, "departmentName", "vmo_dep2")).get("code")).isEqualTo(0);

        List<Map<?, ?>> tree = (List<Map<?, ?>>) call(HttpMethod.GET, "/monkey/department/tree", null).get("data");
        // Filters by name because departments from other tests appear in the same tree.
        Map<?, ?> dep = tree.stream().filter(d -> "vmo_dep2".equals(d.get("departmentName"))).findFirst().get();
        // uniSign joins ids with leading dashes: department 5 gives -5, and its project 9 gives
        // -5-9.
        assertThat(dep.get("uniSign")).isEqualTo("-" + depId);
        Map<?, ?> prj = ((List<Map<?, ?>>) dep.get("projectList")).get(0);
        assertThat(prj.get("projectName")).isEqualTo("vmo_prj2");
        assertThat(prj.get("uniSign")).isEqualTo("-" + depId + "-" + prjId);

        // projectAndServer makes its own department and project named vmo_prjuse, plus a server,
        // for an instance to use.
        long[] ids = InstanceJobTest.projectAndServer(rest, jdbc, "vmo_prjuse");
        Number actualId = (Number) call(HttpMethod.POST, "/monkey/actual/create", InstanceJobTest.instance("vmo_prjuse", ids[0], ids[1])).get("data");
        // Refused while an instance still belongs to the project. The instance and server are
        // removed right after.
        assertThat(call(HttpMethod.POST, "/monkey/project/delete", List.of(ids[0])).get("message")).isEqualTo("删除失败，该项目下存在实例！");
        call(HttpMethod.POST, "/monkey/actual/delete?ids=" + actualId, null);
        call(HttpMethod.GET, "/monkey/resource/delete?id=" + ids[1], null);

        // Refused because vmo_prj2 still sits under the department.
        assertThat(call(HttpMethod.POST, "/monkey/department/delete", List.of(depId)).get("message")).isEqualTo("删除失败，该部门下存在项目！");
        // A single call deletes both projects: the renamed one and the now-empty one made for the
        // instance.
        assertThat(call(HttpMethod.POST, "/monkey/project/delete", List.of(prjId, ids[0])).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.POST, "/monkey/department/delete", List.of(depId)).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from mo_department where id = ?", Integer.class, depId)).isZero();
    }

    @Test
    void savesADepartmentAndAProjectUnderTheirOwnNames() throws Exception {
        call(HttpMethod.POST, "/monkey/department/create", Map.of("departmentName", "vmo_depkeep"));
        long depId = jdbc.queryForObject("select id from mo_department where department_name = 'vmo_depkeep'", Long.class);
        // The department keeps its stored name, so the uniqueness check must exclude the record
        // itself for code 0 to come back. The same applies to the project update below.
        assertThat(call(HttpMethod.POST, "/monkey/department/update", Map.of("id", depId, "departmentName", "vmo_depkeep")).get("code")).isEqualTo(0);
        call(HttpMethod.POST, "/monkey/project/create", Map.of("departmentId", depId, "projectName", "vmo_prjkeep"));
        long prjId = jdbc.queryForObject("select id from mo_project where project_name = 'vmo_prjkeep'", Long.class);
        assertThat(call(HttpMethod.POST, "/monkey/project/update", Map.of("id", prjId, "departmentId", depId, "projectName", "vmo_prjkeep")).get("code")).isEqualTo(0);
        // Cleanup removes the project first, since a department with a project can't be deleted.
        call(HttpMethod.POST, "/monkey/project/delete", List.of(prjId));
        call(HttpMethod.POST, "/monkey/department/delete", List.of(depId));
    }
}
