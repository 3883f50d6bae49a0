/*
 * Job 9: platform users created, listed, signed in, given a new password and deleted with what
 * they own.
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
import org.springframework.jdbc.core.JdbcTemplate;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtilTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class UserJobTest {

    /**
     * Bound to the random port, so relative paths reach the running application.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Used only to read the stored password hash straight from ra_user.
     */
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    /**
     * Always POSTs, with whichever headers the caller passes: the admin's or the user's own token.
     */
    private Map<?, ?> call(HttpHeaders headers, String path, Object body) {
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    /**
     * The password is encrypted with RSAUtilTest.webEncrypt before it is sent. No sign-in headers
     * are used, and the whole reply comes back, with code 0 on success and 500 on failure.
     */
    private Map<?, ?> login(String user, String password) throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("username", user);
        body.put("password", RSAUtilTest.webEncrypt(password));
        return rest.postForObject("/rabbit/user/login", body, Map.class);
    }

    /**
     * The old password, the new one and the confirmation are each encrypted separately, so
     * mismatches are found only after decryption.
     */
    private Map<String, String> passwords(String user, String old, String fresh, String confirm) throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("username", user);
        body.put("password", RSAUtilTest.webEncrypt(old));
        body.put("newPassword", RSAUtilTest.webEncrypt(fresh));
        body.put("confirmPassword", RSAUtilTest.webEncrypt(confirm));
        return body;
    }

    @Test
    void createsListsSignsInChangesPasswordAndDeletesAUser() throws Exception {
        HttpHeaders admin = SupportDatabase.signIn(rest);
        Map<String, String> user = new HashMap<>();
        user.put("username", "vra_user");
        user.put("password", RSAUtilTest.webEncrypt("vra_pw1"));
        // A second create with the same name is refused.
        assertThat(call(admin, "/rabbit/user/create", user).get("data")).isEqualTo("创建成功!");
        assertThat(call(admin, "/rabbit/user/create", user).get("message")).isEqualTo("该用户已存在！");

        // The listing gives the user's createId, which the delete below uses to include the
        // admin's own account.
        Map<?, ?> page = (Map<?, ?>) call(admin, "/rabbit/user/list?pageNum=1&pageSize=50&column=create_time&order=desc", null).get("data");
        Map<?, ?> listed = ((List<Map<?, ?>>) page.get("list")).stream().filter(u -> "vra_user".equals(u.get("username"))).findFirst().orElseThrow();

        HttpHeaders own = new HttpHeaders();
        // The user's own session is the token field of the login reply, sent in a "token" header.
        own.set("token", (String) ((Map<?, ?>) login("vra_user", "vra_pw1").get("data")).get("token"));
        Map<?, ?> me = (Map<?, ?>) call(own, "/rabbit/user/get", null).get("data");
        assertThat(me.get("raUserName")).isEqualTo("vra_user");
        // The account view returns a fixed "identification" value instead of the stored password.
        assertThat(me.get("raPassword")).isEqualTo("identification");

        // These run in order. The wrong old password and the mismatched confirmation must both
        // leave vra_pw1 in place for the third call to succeed.
        assertThat(call(own, "/rabbit/user/change/pwd", passwords("vra_user", "wrong", "vra_pw2", "vra_pw2")).get("message")).isEqualTo("原密码错误!");
        assertThat(call(own, "/rabbit/user/change/pwd", passwords("vra_user", "vra_pw1", "vra_pw2", "other")).get("message")).isEqualTo("确认密码不一致");
        assertThat(call(own, "/rabbit/user/change/pwd", passwords("vra_user", "vra_pw1", "vra_pw2", "vra_pw2")).get("message")).isEqualTo("更新成功");
        // After the change, the old password no longer signs in.
        assertThat(login("vra_user", "vra_pw1").get("code")).isEqualTo(500);
        assertThat(login("vra_user", "vra_pw2").get("code")).isEqualTo(0);
        // kept as a salted one-way hash, not as the reversible encryption of the password
        assertThat(jdbc.queryForObject("SELECT ra_password FROM ra_user WHERE ra_user_name = 'vra_user'", String.class))
                .startsWith("{bcrypt}$2a$").doesNotContain(AESUtils.encrypt("vra_pw2"));

        // A list holding the caller's own id is refused with a message that the own account cannot
        // be deleted.
        assertThat(call(admin, "/rabbit/user/delete?ids=" + me.get("id") + "," + listed.get("createId"), null).get("message")).isEqualTo("不能删除自己账户");
        assertThat(call(admin, "/rabbit/user/delete?ids=" + me.get("id"), null).get("message")).isEqualTo("删除成功");
        // an id whose user is already gone, as from a second request, is no failure
        assertThat(call(admin, "/rabbit/user/delete?ids=" + me.get("id"), null).get("message")).isEqualTo("删除成功");
        // Once the user is deleted, even the current password no longer signs in.
        assertThat(login("vra_user", "vra_pw2").get("code")).isEqualTo(500);
    }
}
