/*
 * Reading an instance's SETUP configuration files (MoDbActualDetailServiceImpl.getConfigFileContent):
 * files under <file_path>/<hubId>/SETUP are returned as written, missing ones as the default
 * data-file listing.
 */
package com.pelvovex.service.watchDogs.service.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class MoDbActualDetailServiceImplTest {

    @Test
    void readsSetupFilesOfTheHubFromTheConfiguredFolder(@TempDir Path root) throws Exception {
        Path setup = Files.createDirectories(root.resolve("5/SETUP"));
        Files.write(setup.resolve("xugu.ini"), "listen_port = 5138\n节点=1\n".getBytes(StandardCharsets.UTF_8));
        RaConfigMapper raConfigMapper = mock(RaConfigMapper.class);
        when(raConfigMapper.selectOne(argThat(c -> c != null && "file_path".equals(c.getConfigKey()))))
                .thenReturn(new RaConfig().setConfigKey("file_path").setConfigValue(root.toString()));
        MoDbActualDetailServiceImpl service = new MoDbActualDetailServiceImpl();
        ReflectionTestUtils.setField(service, "raConfigMapper", raConfigMapper);

        ResultResponse<?> response = service.getConfigFileContent(5L);

        assertThat(response.isSucceeded()).isTrue();
        Map<String, String> files = (Map<String, String>) response.get("data");
        assertThat(files).containsOnlyKeys("mount.ini", "trust.ini", "types.ini", "xugu.ini", "datafile.ini");
        assertThat(files.get("xugu.ini")).isEqualTo("listen_port = 5138\n节点=1\n");
        assertThat(files.get("datafile.ini")).startsWith("#DATA_FILES\n/DATA1/DBDATA1.DBF").endsWith("/TEMP5/TEMP5.DBF");
    }
}
