/*
 * Reading an instance's SETUP configuration files (MoDbActualDetailServiceImpl.getConfigFileContent):
 * files under <file_path>/<hubId>/SETUP are returned as written, missing ones as the default
 * data-file listing.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdReturnVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailCheckThirdVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail.ActualDetailClientPortAndConnNameVO;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Tests two service methods, each with its mapper and service fields set by reflection. The first
 * writes one xugu.ini into a temporary <root>/5/SETUP folder and points the mocked file_path
 * config at root. It expects getConfigFileContent(5) to return that file unchanged and defaults
 * for the other four names. The second stubs a node table holding one node on resource 5 with
 * exporter port 9100, with SSH to the server refused. It expects checkThird to accept a new node's
 * client port 9200 and reject its exporter port 9100.
 */
class MoDbActualDetailServiceImplTest {

    @Test
    void readsSetupFilesOfTheHubFromTheConfiguredFolder(@TempDir Path root) throws Exception {
        // The folder name 5 is the hub id passed to getConfigFileContent below.
        Path setup = Files.createDirectories(root.resolve("5/SETUP"));
        Files.write(setup.resolve("xugu.ini"), "listen_port = 5138\n节点=1\n".getBytes(StandardCharsets.UTF_8));
        RaConfigMapper raConfigMapper = mock(RaConfigMapper.class);
        // Matches only a lookup whose key is file_path; any other selectOne gets Mockito's default
        // null.
        when(raConfigMapper.selectOne(argThat(c -> c != null && "file_path".equals(c.getConfigKey()))))
                .thenReturn(new RaConfig().setConfigKey("file_path").setConfigValue(root.toString()));
        MoDbActualDetailServiceImpl service = new MoDbActualDetailServiceImpl();
        ReflectionTestUtils.setField(service, "raConfigMapper", raConfigMapper);

        ResultResponse<?> response = service.getConfigFileContent(5L);

        assertThat(response.isSucceeded()).isTrue();
        // Unchecked cast: data maps each file name to its content.
        Map<String, String> files = (Map<String, String>) response.get("data");
        // All five names come back even though only xugu.ini exists on disk.
        assertThat(files).containsOnlyKeys("mount.ini", "trust.ini", "types.ini", "xugu.ini", "datafile.ini");
        assertThat(files.get("xugu.ini")).isEqualTo("listen_port = 5138\n节点=1\n");
        // datafile.ini is absent, so its content is the default listing, from the header line
        // through the fifth temp file.
        assertThat(files.get("datafile.ini")).startsWith("#DATA_FILES\n/DATA1/DBDATA1.DBF").endsWith("/TEMP5/TEMP5.DBF");
    }

    @Test
    void reportsAnExporterPortThatAnotherNodeOnTheServerAlreadyHolds() {
        // stored node on resource 5: client port 9000, exporter port 9100; SSH to the server is refused
        MoDbActualDetail stored = new MoDbActualDetail();
        stored.setResourceId(5L);
        stored.setClientPort("9000");
        stored.setExporterPort("9100");
        MoDbActualDetailMapper detailMapper = mock(MoDbActualDetailMapper.class);
        // Answers like a query by example over the one stored row: each non-null probe field must
        // equal the stored one and null fields match anything, giving 1 on a match and 0
        // otherwise.
        when(detailMapper.selectCount(any())).thenAnswer(call -> {
            MoDbActualDetail probe = call.getArgument(0);
            boolean matches = (probe.getResourceId() == null || probe.getResourceId().equals(stored.getResourceId()))
                    && (probe.getClientPort() == null || probe.getClientPort().equals(stored.getClientPort()))
                    && (probe.getExporterPort() == null || probe.getExporterPort().equals(stored.getExporterPort()));
            return matches ? 1 : 0;
        });
        MoResource server = new MoResource();
        // Loopback on port 1, so any SSH attempt to the server is refused.
        server.setUrl("127.0.0.1");
        server.setPort(1);
        server.setUserName("root");
        server.setOperatSystem(2);
        MoResourceService resourceService = mock(MoResourceService.class);
        when(resourceService.selectByPrimaryKey(5L)).thenReturn(server);
        MoDbActualDetailServiceImpl service = new MoDbActualDetailServiceImpl();
        ReflectionTestUtils.setField(service, "moDbActualDetailMapper", detailMapper);
        ReflectionTestUtils.setField(service, "resourceService", resourceService);
        ActualDetailClientPortAndConnNameVO node = new ActualDetailClientPortAndConnNameVO();
        node.setNodeNum(1);
        node.setResourceId(5L);
        node.setDbPort(5138);
        node.setClientPort(9200);
        node.setExporterPort(9100);
        // The client-port check is on and the connection-name check is off.
        node.setIsCheckClientPort(true);
        node.setIsCheckConnName(false);
        ActualDetailCheckThirdVO vo = new ActualDetailCheckThirdVO();
        vo.setConfigResourceVOList(List.of(node));

        ResultResponse<?> response = service.checkThird(vo);

        assertThat(response.isSucceeded()).isTrue();
        ActualDetailCheckThirdReturnVO result = (ActualDetailCheckThirdReturnVO) response.get("data");
        assertThat(result.getCheckThirdReturnItemVOList()).singleElement().satisfies(item -> {
            // Resource 5 with client port 9200 matches no stored row, so the port counts as free.
            assertThat(item.getClientPortResult()).isTrue();
            // Resource 5 with exporter port 9100 matches the stored node, so the port is reported
            // as taken.
            assertThat(item.getExporterPortResult()).isFalse();
        });
    }
}
