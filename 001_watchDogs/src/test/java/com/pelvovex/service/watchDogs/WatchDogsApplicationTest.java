/*
 * Starts the whole program against a fresh PostgreSQL support database and signs in as its users do.
 */
package com.pelvovex.service.watchDogs;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Starts the whole application on a random port, with SupportDatabase.PROPERTIES overriding the
 * datasource URL, so each request goes through the real controllers and token checks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class WatchDogsApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        // Only the first prepare call in the JVM drops and recreates wd_app_test, because a static
        // flag guards it, so all the test classes share one fresh support database.
        SupportDatabase.prepare();
    }

    /**
     * Calls the paged config list, sending the token header only when a token is given, so passing
     * null gives the call without a token.
     */
    private ResponseEntity<Map> configList(String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("token", token);
        }
        return rest.exchange("/rabbit/config/list?pageNum=1&pageSize=10", HttpMethod.GET, new HttpEntity<>(headers), Map.class);
    }

    @Test
    void signsInWithTheSeededUserThenTheTokenOpensRabbitUntilLogout() throws Exception {
        String token = SupportDatabase.signIn(rest).getFirst("token");

        ResponseEntity<Map> answered = configList(token);
        assertThat(answered.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Code 0 in the body is the success code these tests check on each answer.
        assertThat(answered.getBody().get("code")).isEqualTo(0);

        HttpHeaders headers = new HttpHeaders();
        headers.set("token", token);
        Map<?, ?> loggedOut = rest.exchange("/rabbit/user/logout", HttpMethod.POST, new HttpEntity<>(headers), Map.class).getBody();
        assertThat(loggedOut.get("code")).isEqualTo(0);
        // After logout the same token must get HTTP 401, so logging out has to end the token's use
        // on the server.
        assertThat(configList(token).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void refusesAWrongPasswordAndACallWithoutToken() throws Exception {
        Map<?, ?> body = SupportDatabase.login(rest, "wrong");
        assertThat(body.get("code")).isEqualTo(500);
        assertThat(body.get("message")).isEqualTo("用户名或密码错误");
        assertThat(configList(null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        // With no password field the answer is code 500 and 密码不能为空, the form
        // NotNullValidatorAspect builds from a rule's name when the rule sets no message.
        Map<?, ?> noPassword = rest.postForObject("/rabbit/user/login", Map.of("username", "admin"), Map.class);
        assertThat(noPassword.get("code")).isEqualTo(500);
        assertThat(noPassword.get("message")).isEqualTo("密码不能为空");
    }
}
