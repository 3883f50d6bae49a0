/*
 * The cluster monitoring schedules on a cluster whose node is this machine: its settings saved through
 * /monkey/cmConfigActual move the cluster's Quartz report jobs to the new interval, the DI schedule
 * pushes to a DI endpoint here, the report job pushes health figures, and the unreachable database
 * raises the cluster connection warning. The XuguDB itself can't be had, so its figures stay empty.
 */
package com.pelvovex.service.watchDogs.controller.xucm;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.common.constant.AppConstant;
import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;
import com.pelvovex.service.watchDogs.xucm.scheduled.DiScheduled;
import com.pelvovex.service.watchDogs.xucm.scheduled.RecordSqlScheduled;
import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class ClusterMonitoringJobTest {

    private static final String SUPPORT = "jdbc:postgresql://127.0.0.1:5432/wd_app_test?user=postgres&password=postgres";
    private static final long CID = 9101;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private Scheduler scheduler;
    @Autowired
    private ObjCached objCached;
    @Autowired
    private DiScheduled diScheduled;
    @Autowired
    private RecordSqlScheduled recordSqlScheduled;

    private HttpServer listener;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    private static void execute(String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection(SUPPORT); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    private static long count(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(SUPPORT); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static boolean awaitPush(List<String> pushes, String path, String text) throws InterruptedException {
        for (int i = 0; i < 120; i++) {
            if (pushes.stream().anyMatch(p -> p.startsWith(path + " ") && p.contains(text))) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    @AfterEach
    void removeCluster() throws Exception {
        AppConstant.PROJECT_TYPE = "default";
        for (String type : new String[]{"health_di", "screen_di", "small_screen_di"}) {
            scheduler.deleteJob(JobKey.jobKey(String.valueOf(CID), type));
        }
        execute("DELETE FROM cm_config WHERE curr_cluster = " + CID, "DELETE FROM cm_warning WHERE cid = " + CID,
                "DELETE FROM cm_machine_state WHERE cluster_id = " + CID,
                "DELETE FROM mo_db_actual_detail WHERE id = " + CID, "DELETE FROM mo_db_actual WHERE id = " + CID,
                "DELETE FROM ra_data_source WHERE id = " + CID, "DELETE FROM mo_resource WHERE id = " + CID);
        objCached.reLoadCfg();
        if (listener != null) {
            listener.stop(0);
        }
    }

    @Test
    void savedSettingsRescheduleReportsAndTheSchedulesPushToDi() throws Exception {
        List<String> pushes = new CopyOnWriteArrayList<>();
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            pushes.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        String endpoint = "http://127.0.0.1:" + listener.getAddress().getPort();

        AppConstant.PROJECT_TYPE = "eidi";
        execute("INSERT INTO mo_resource (id, name, url, port) VALUES (" + CID + ", 'vcm_node', '127.0.0.1', 22)",
                "INSERT INTO ra_data_source (id, connection_name, database_type, version, address, port, database_name, url, driver, driver_version, user_name, user_password) "
                        + "VALUES (" + CID + ", 'vcm_xugu', 'XUGUDB', 'xugu-12.1', '127.0.0.1', '1', 'SYSTEM', 'jdbc:xugu://127.0.0.1:1/SYSTEM', 'com.pelvovex.cloudjdbc.Driver', 'xugu-12.1', 'SYSDBA', 'x')",
                "INSERT INTO mo_db_actual (id, name, type, status) VALUES (" + CID + ", 'vcm_cluster', 2, 1)",
                "INSERT INTO mo_db_actual_detail (id, actual_id, data_source_id, resource_id, my_nid) VALUES (" + CID + ", " + CID + ", " + CID + ", " + CID + ", '1')",
                "INSERT INTO cm_config (curr_cluster, ei_cluster) VALUES (" + CID + ", 'vcm_cluster')");
        objCached.reLoadCfg();

        HttpEntity<?> signedIn = new HttpEntity<>(SupportDatabase.signIn(rest));
        Map<String, Object> cfg = (Map<String, Object>) rest.exchange("/monkey/cmConfigActual/detail?id=" + CID, HttpMethod.GET, signedIn, Map.class).getBody().get("data");
        cfg.put("snmpPwd", Aes.encryptStr("public", 4));
        cfg.put("onDi", "on");
        cfg.put("diUri", endpoint + "/di");
        cfg.put("onHealthDi", "on");
        cfg.put("diUri2", endpoint + "/di2");
        cfg.put("diUri2Time", 7);
        Map<?, ?> saved = rest.exchange("/monkey/cmConfigActual/update", HttpMethod.POST,
                new HttpEntity<>(cfg, SupportDatabase.signIn(rest)), Map.class).getBody();
        assertThat(saved.get("code")).isEqualTo(0);
        assertThat(((CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey(String.valueOf(CID), "health_di"))).getCronExpression())
                .isEqualTo("0 */7 * * * ?");

        scheduler.triggerJob(JobKey.jobKey(String.valueOf(CID), "health_di"));
        assertThat(awaitPush(pushes, "/di2", "存储量")).isTrue();

        // the first DI run may stop at the disk figures when no SNMP agent answers; the next one sends the rest
        diScheduled.processDiTasks();
        Thread.sleep(2000);
        diScheduled.processDiTasks();
        assertThat(awaitPush(pushes, "/di", "\"CLUSTER_NAME\":\"vcm_cluster\"")).isTrue();
        assertThat(awaitPush(pushes, "/di", "数据库连接数信息")).isTrue();

        recordSqlScheduled.run();
        assertThat(count("SELECT COUNT(*) FROM cm_warning WHERE cid = " + CID + " AND type = '集群连接异常' AND resolved = 'N'")).isEqualTo(1);
    }
}
