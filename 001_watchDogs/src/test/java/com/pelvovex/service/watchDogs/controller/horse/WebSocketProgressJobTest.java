/*
 * The websocket /ws/{userId} as the web front end uses it: a heartbeat answered, a subscription to a
 * migration job's progress confirmed, and the job's progress pushed while it runs.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpMethod;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketServer;

/**
 * Drives the /ws/{userId} endpoint with the JDK WebSocket client while a migration job runs
 * through the REST API. Each socket's listener puts incoming text frames on a queue. next then
 * filters that queue by the message's type field and discards everything else, so a test can wait
 * for one kind of message whatever arrives in between. The first test covers a heartbeat, a
 * subscription to job progress and a pushed progress message. The second opens two sockets under
 * one user id and checks that closing one leaves the other able to subscribe.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class WebSocketProgressJobTest {

    private static final String PG = MigrationCalls.POSTGRESQL + "?user=postgres&password=postgres";

    @Autowired
    private TestRestTemplate rest;

    /**
     * Port of the randomly-ported server, needed because the WebSocket URL is built by hand rather
     * than through TestRestTemplate.
     */
    @LocalServerPort
    private int port;

    @BeforeAll
    static void prepare() throws Exception {
        SupportDatabase.prepare();
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vcm_ws_src CASCADE", "DROP SCHEMA IF EXISTS vcm_ws_dst CASCADE",
                "CREATE SCHEMA vcm_ws_src", "CREATE SCHEMA vcm_ws_dst",
                "CREATE TABLE vcm_ws_src.t (id INT PRIMARY KEY, name VARCHAR(20))",
                "INSERT INTO vcm_ws_src.t VALUES (1, 'a'), (2, 'b')");
    }

    @AfterAll
    static void dropSchemas() throws Exception {
        MigrationCalls.execute(PG, "DROP SCHEMA IF EXISTS vcm_ws_src CASCADE", "DROP SCHEMA IF EXISTS vcm_ws_dst CASCADE");
    }

    /**
     * Waits up to 30 seconds, polling one second at a time, for a message whose type field equals
     * the argument, and returns null if time runs out. Messages of other types are taken off the
     * queue and dropped, so a later call can't find them.
     */
    private static JSONObject next(BlockingQueue<String> received, String type) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String text = received.poll(1, TimeUnit.SECONDS);
            // The text is parsed once to test the type and again for the return value.
            if (text != null && type.equals(JSON.parseObject(text).getString("type"))) {
                return JSON.parseObject(text);
            }
        }
        return null;
    }

    @Test
    void answersHeartbeatsAndPushesTheProgressOfASubscribedJob() throws Exception {
        MigrationCalls calls = new MigrationCalls(rest);
        Number pg = calls.postgresql("vcm_ws_pg");
        long[] job = calls.job("vcm_ws_job", pg, pg, "vcm_ws_src", "t", "vcm_ws_dst");
        calls.tableOptions(job[0], job[1], "CREATE TABLE \"vcm_ws_dst\".\"T\" (\"ID\" INT NOT NULL, \"NAME\" VARCHAR(20))");

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws/vcm1"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        // Every frame is queued, and request(1) asks for the next one. The JDK
                        // client delivers nothing more until request is called.
                        received.add(data.toString());
                        socket.request(1);
                        // Returning null tells the client the data may be reclaimed as soon as the
                        // method returns.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);

        // A type 0 message is answered with a type 0 reply whose text is checked by its prefix.
        ws.sendText("{\"type\":\"0\"}", true).get();
        assertThat(next(received, "0").getString("response")).startsWith("心跳回复");
        // Subscribes to message type 001 for this job id. The confirmation comes back as type 1,
        // and the assertion accepts either of the two reply texts.
        ws.sendText("{\"type\":\"001\",\"data\":{\"jobId\":" + job[0] + "}}", true).get();
        assertThat(next(received, "1").getString("response")).isIn("订阅消息类型成功：0", "订阅消息类型成功：001");

        assertThat(calls.call(HttpMethod.POST, "/horse/job/task/exec?jobId=" + job[0], null).get("code")).isEqualTo(0);
        // Progress for the subscribed job is pushed as type 001, with a response object carrying
        // the jobId.
        JSONObject progress = next(received, "001");
        assertThat(progress).isNotNull();
        assertThat(progress.getJSONObject("response").getLong("jobId")).isEqualTo(job[0]);
        // Waits for the run to end before closing the socket and deleting the job, so the job is
        // no longer running when it is deleted.
        calls.awaitRun(job[0]);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get();

        assertThat(calls.call(HttpMethod.POST, "/horse/job/delete?ids=" + job[0], null).get("code")).isEqualTo(0);
        Map<String, Object> ids = new HashMap<>();
        ids.put("ids", List.of(pg));
        calls.call(HttpMethod.POST, "/rabbit/connection/delete", ids);
    }

    @Test
    void aSecondConnectionOfTheSameUserKeepsItsSubscriptionsWhenTheFirstCloses() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                received.add(data.toString());
                socket.request(1);
                return null;
            }
        };
        URI uri = URI.create("ws://127.0.0.1:" + port + "/ws/vcm2");
        // The first socket's listener has only the default methods, so its messages are never
        // recorded.
        WebSocket first = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
        }).get(10, TimeUnit.SECONDS);
        WebSocket second = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, listener).get(10, TimeUnit.SECONDS);
        // Records the online count with both sockets open, then polls up to 100 times, 100 ms
        // apart (10 seconds in all), until the count drops. This makes sure the server has handled
        // the first close before the second socket is used. The loop gives up silently if the
        // count never drops.
        int online = WebSocketServer.getOnlineCount();
        first.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get();
        for (int i = 0; i < 100 && WebSocketServer.getOnlineCount() >= online; i++) {
            Thread.sleep(100);
        }

        // jobId 1 doesn't have to exist, since only the subscription reply is checked.
        second.sendText("{\"type\":\"001\",\"data\":{\"jobId\":1}}", true).get();
        JSONObject reply = next(received, "1");
        assertThat(reply).isNotNull();
        assertThat(reply.getString("response")).isEqualTo("订阅消息类型成功：001");
        second.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get();
    }
}
