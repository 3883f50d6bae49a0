/*
 * Keeps process-wide in-memory state as a Spring singleton whose maps callers read and change
 * directly: warning maps with concatenated string keys, device snapshots, SNMP readings, monitor
 * tables and the cluster configuration. Most maps are ConcurrentHashMap, so single put, get and
 * remove calls need no lock, and the mutex fields other than mutexCfg are never locked in this
 * class. Configuration comes from MoDbCmMapper: getCfg loads it on first use and reLoadCfg
 * replaces it, and both hold mutexCfg.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmMonitor_tab;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_IF;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_IO;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 存放缓存数据
 */
@Component
public class ObjCached {
    private static final Logger log = LoggerFactory.getLogger(ObjCached.class);
    public final Object mutexCfg = new Object();

    // key: ip + type
    public Map<String, BeanWarning> warningMap = new ConcurrentHashMap<>(20);

    // key: ip + type
    public Map<String, BeanWarning> warningImpMap = new ConcurrentHashMap<>(20);


    // key: ip + transId + type
    public Map<String, BeanWarning> warningTransMap = new ConcurrentHashMap<>(20);
    // key: ip + type
    public Map<String, BeanWarning> importStatusMap = new ConcurrentHashMap<>(20);

    public Map<String, Map<String, Boolean>> QxWarning = new ConcurrentHashMap<>();

    public Map<Long, Map<String, BigDecimal>> snyMap = new ConcurrentHashMap<>();
    public Map<Long, Map<Long, Long>> discardMsgMap = new ConcurrentHashMap<>();
    public Map<String, Map<String, Long>> resendMsgMap = new ConcurrentHashMap<>();

    public Map<String, JS_DeviceState> preDS = new ConcurrentHashMap<>(20);
    public Map<String, Date> lastSendDate = new ConcurrentHashMap<>(20);

    public Map<String, Map<String, SNMP_IF>> currSnmpIF = new ConcurrentHashMap<>(100);
    public Map<String, Map<String, SNMP_IO>> currSnmpIO = new ConcurrentHashMap<>(100);

    public Map<String, DB_CmMonitor_tab> monitorTab = new ConcurrentHashMap<>();
    /**
     * Unlike the other maps this is a TreeMap, so it keeps keys in sorted order but is not
     * synchronized itself. mutexMonitorTabCnt is the lock object declared next to it.
     */
    public Map<String, Long> monitorTabCnt = new TreeMap<>();

    public Object mutexPreDS = new Object();
    public Object mutexMonitorTab = new Object();
    public Object mutexMonitorTabCnt = new Object();

    public Map<String, Object> currSnmpPS = new ConcurrentHashMap<>();

    // keyed by current cluster id
    private volatile Map<Long, DB_CmConfig> cfg = new ConcurrentHashMap<>();

    @Resource
    private MoDbCmMapper moDbCmMapper;

    public Map<String, JS_DeviceState> getPreDs() {
        return this.preDS;
    }

    // lazily loads the configuration once, with double-checked locking
    public Map<Long, DB_CmConfig> getCfg() {
        // An empty map means nothing is loaded yet. A failed query, or one that returns no rows,
        // leaves it empty, so the next call queries again.
        if (cfg.isEmpty()) {
            synchronized (mutexCfg) {
                if (cfg.isEmpty()) {
                    try {
                        List<DB_CmConfig> cfgList = moDbCmMapper.getCfg();
                        Map<Long, DB_CmConfig> tempMap = new ConcurrentHashMap<>();
                        for (DB_CmConfig dbCmConfig : cfgList) {
                            tempMap.put(dbCmConfig.getCurrCluster(), dbCmConfig);
                        }
                        cfg = tempMap;
                    } catch (Exception e) {
                        log.error("获取配置信息失败", e);
                    }
                }
            }
        }

        // Read-only view, so callers cannot change the cache; reLoadCfg is the way to refresh it.
        return Collections.unmodifiableMap(cfg);
    }

    /**
     * Always queries, even when cfg is already filled. If the query fails, the old map stays in
     * place and is returned. Unlike getCfg, it returns the writable map itself.
     */
    public Map<Long, DB_CmConfig> reLoadCfg() {
        synchronized (mutexCfg) {
            try {
                List<DB_CmConfig> cfgList = moDbCmMapper.getCfg();
                Map<Long, DB_CmConfig> tempMap = new ConcurrentHashMap<>();
                for (DB_CmConfig dbCmConfig : cfgList) {
                    tempMap.put(dbCmConfig.getCurrCluster(), dbCmConfig);
                }
                cfg = tempMap;
            } catch (Exception e) {
                log.error("获取配置信息失败", e);
            }
        }
        return cfg;
    }

    public double divide(String v1, String v2, int scale, int roundMode) {

        if (scale < 0) {
            scale = 2;
        }
        // Built outside the try, so a null or non-numeric string reaches the caller as an
        // exception instead of returning 0.
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        try {
            // A zero divisor or an invalid roundMode throws and gives 0. For example, v1 "2", v2
            // "3", scale -1 and BigDecimal.ROUND_HALF_UP use scale 2 and give 0.67.
            return b1.divide(b2, scale, roundMode).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }


    public void currSnmpPsRemove(String prefix) {
        currSnmpPS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Keys are ip + transId + type, where callers store the ip part as cluster id + "-" + node ip,
     * so passing cluster id + "-" as the prefix removes every entry stored for that cluster.
     */
    public void warningTransMapRemove(String prefix) {
        warningTransMap.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public void warningImportStatusMap(String prefix) {
        importStatusMap.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public Map<String, Long> getMonitorTabCnt() {
        return this.monitorTabCnt;
    }

    /**
     * The key joins ip and type with no separator, so "host1" and "cpu" give "host1cpu".
     * removeWarningMap must receive the same pair to find this entry.
     */
    public void setWarningMap(String ip, String type, BeanWarning item) {
        warningMap.put(ip + type, item);
    }

    public void removeWarningMap(String ip, String type) {
        warningMap.remove(ip + type);
    }

    public void setWarningImpMap(String ip, String type, BeanWarning item) {
        warningImpMap.put(ip + type, item);
    }

    public void removeWarningImpMap(String ip, String type) {
        warningImpMap.remove(ip + type);
    }

    public void setImportStatusMap(String ip, String type, BeanWarning item) {
        importStatusMap.put(ip + type, item);
    }

    public void removeImportStatusMap(String ip, String type) {
        importStatusMap.remove(ip + type);
    }

    /**
     * A null transId is joined as the text "null". For example, "host1", 5 and "A" give the key
     * "host15A".
     */
    public void setWarningTransMap(String ip, Long transId, String type, BeanWarning item) {
        warningTransMap.put(ip + transId + type, item);
    }

    public void removeWarningTransMap(String ip, Long transId, String type) {
        warningTransMap.remove(ip + transId + type);
    }


}
