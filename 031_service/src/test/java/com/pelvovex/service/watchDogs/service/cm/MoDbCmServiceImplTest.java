/*
 * Node memory warning of the cluster monitor (MoDbCmServiceImpl.generateMemWarning): a rate above
 * the configured percentage opens a warning once, and a rate back at the threshold resolves it.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Checks the memory-warning life cycle against a mocked mapper and a real ObjCached whose
 * warningMap the service shares. A first call with a rate over the 80 percent limit must store one
 * new warning and cache it under its key. A second call at exactly 80 must mark that same warning
 * resolved, send the update and drop the key from the cache. A second test asks SnmpUtil for swap
 * data from a loopback agent that gives no answer and expects an empty string.
 */
class MoDbCmServiceImplTest {

    @Test
    void memoryRateAboveThresholdOpensWarningAndAtThresholdResolvesIt() {
        MoDbCmMapper mapper = mock(MoDbCmMapper.class);
        ObjCached cached = new ObjCached();
        MoDbCmServiceImpl service = new MoDbCmServiceImpl();
        // The service is built with new, outside Spring, so its collaborators go in by reflection;
        // the names must match the service's private fields or setField fails.
        ReflectionTestUtils.setField(service, "moDbCmMapper", mapper);
        ReflectionTestUtils.setField(service, "objCached", cached);
        DB_CmConfig config = new DB_CmConfig();
        // With the threshold at 80, the first rate 80.5 lies above it and the second rate 80.0
        // sits on it, so the second call shows that a rate equal to the threshold counts as back
        // to normal.
        config.setMemPercent(80);
        config.setTypeMem("on");
        // The key the service is expected to build from cluster name and node IP; the stored
        // warning, the cache and the later lookup all use it, so any change to the service's text
        // breaks every check below.
        String key = "集群c1,节点IP10.0.0.1，内存使用率超过阈值";

        // 7L is the cluster id, which must come back both with the stored warning and in the
        // update map.
        service.generateMemWarning(7L, "c1", "10.0.0.1", config, 80.5);

        ArgumentCaptor<BeanWarning> stored = ArgumentCaptor.forClass(BeanWarning.class);
        verify(mapper).storeNewWarning(stored.capture(), eq(7L));
        assertThat(stored.getValue().getKey()).isEqualTo(key);
        assertThat(stored.getValue().getResolved()).isEqualTo("N");
        assertThat(cached.warningMap).containsKey(key);

        // The mapper is a mock, so the lookup of the open warning is stubbed to return the very
        // object captured above; the service's switch to "Y" is then visible on that object.
        when(mapper.findWarning2(key)).thenReturn(stored.getValue());
        service.generateMemWarning(7L, "c1", "10.0.0.1", config, 80.0);

        assertThat(stored.getValue().getResolved()).isEqualTo("Y");
        ArgumentCaptor<Map<String, Object>> update = ArgumentCaptor.forClass(Map.class);
        verify(mapper).updateWarning2(update.capture());
        assertThat(update.getValue()).containsEntry("resolved", "Y").containsEntry("clusterId", 7L);
        assertThat(cached.warningMap).doesNotContainKey(key);
        // Still a single store in total: the resolving call must not store a second warning.
        verify(mapper).storeNewWarning(any(), any());
        // Resolution must go through updateWarning2, never updateWarning1.
        verify(mapper, never()).updateWarning1(anyMap());
    }

    /** No agent answers this community, so the swap walk is empty and gives "", as the other text readers do. */
    @Test
    void swapWithoutAnswerIsEmpty() {
        // The community is passed already encrypted with Aes.encryptStr; no agent answers on
        // loopback, and getSwap must return an empty string rather than throw.
        assertThat(new SnmpUtil("127.0.0.1", Aes.encryptStr("wd_no_such_community", 4), 1, -95).getSwap()).isEmpty();
    }
}
