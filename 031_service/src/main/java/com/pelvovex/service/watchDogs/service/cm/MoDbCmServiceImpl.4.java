/*
 * Refreshes a cluster's node state and process snapshot and updates stored warnings.
 * updateNodeState fans each node address out to a shared fixed thread pool for addNodeStateByIp,
 * then polls each process-bearing node over SNMP on the calling thread. The SNMP results go into
 * the shared objCached.currSnmpPS map, which this class and SnmpUtil both touch. The pool tasks
 * are not awaited, so they may still be running when the SNMP pass and cache swap finish.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Process;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);
    /**
     * 线程池
     **/
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    @Resource
    private MoDbCmMapper moDbCmMapper;
    @Resource
    private MoDbActualMapper moDbActualMapper;
    @Resource
    private ObjCached objCached;

    @Transactional(rollbackFor = Exception.class)
    private void updateExistWarningAndDetail(BeanWarning bw, long actualId, String newDetail) {
        // An address that is null or exactly one character long is stored as an empty string; for
        // example "x" becomes "".
        String processedIp = (bw.getIp() != null && bw.getIp().length() != 1) ? bw.getIp() : "";

        // 根据解决状态选择不同的更新策略
        if ("N".equals(bw.getResolved())) {
            // 更新未解决的告警详情信息
            Map<String, Object> params1 = new HashMap<>();
            // Only unresolved warnings ("N") take this branch, which sends warningNum and
            // newDetail; the other branch sends neither.
            params1.put("warningNum", bw.getWarningNum());
            params1.put("newDetail", newDetail);
            params1.put("ip", processedIp);
            params1.put("type", bw.getType());
            params1.put("detail", bw.getDetail());
            params1.put("resolved", bw.getResolved());
            params1.put("cid", actualId);
            moDbCmMapper.updateExistWarningAndDetail1(params1);
        } else {
            // 更新已解决的告警详情信息
            long transid = bw.getTransId() > 0 ? bw.getTransId() : 0L;
            // A transaction id of zero or below is sent as 0, so -5 is written as 0.
            Map<String, Object> params2 = new HashMap<>();
            params2.put("resolved", bw.getResolved());
            params2.put("ip", processedIp);
            params2.put("type", bw.getType());
            params2.put("detail", bw.getDetail());
            params2.put("transid", transid);
            params2.put("cid", actualId);
            moDbCmMapper.updateExistWarningAndDetail2(params2);
        }
    }

    public void updateNodeState(Long cid) {
        List<DB_CmNodeOID> ips = getIpDao(cid);
        for (DB_CmNodeOID cmActualDetail : ips) {

            // Each node gets its own task, and a failure is only logged, so one bad node never
            // stops the others or this method.
            THREAD_POOL.execute(() -> {
                try {
                    addNodeStateByIp(cmActualDetail);
                } catch (Exception e) {
                    log.error("Cluster {} node {} update failed: {}", cid, cmActualDetail.getIp(), e.getMessage());
                }
            });
        }


        //get node snmp
        try {
            //面向Map编程
            Map<String, Object> rows = new HashMap<>(20);
            List<DB_CmNodeBase> nList = getClusterNodeListDao4SNMP(cid);
            for (DB_CmNodeBase cn : nList) {
                String proName = cn.getProName();
                // Nodes with no process name are skipped and add no entries to the snapshot.
                if (proName == null || proName.isEmpty()) {
                    continue;
                }
                SnmpUtil snmpUtil = null;
                try {
                    // A missing config for cid makes this line throw; the catch below logs it and
                    // moves on to the next node.
                    snmpUtil = new SnmpUtil(cn.getNip(), ((DB_CmConfig) objCached.getCfg().get(cid)).getSnmpPwd(), 1, -95);
                    Map<String, SNMP_Process> spMap = snmpUtil.getProcessInfo(proName, cid, cn.getNid(), objCached, moDbActualMapper, moDbCmMapper, this);

                    for (String s : spMap.keySet()) {
                        SNMP_Process sp = spMap.get(s);
                        rows.put(cid + "-" + sp.getIp() + sp.getPid(), sp);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    // The SNMP helper is cleared whether or not polling succeeded.
                    if (snmpUtil != null) {
                        snmpUtil.clear();
                    }
                }

            }
            // This uses the same cid-dash prefix as the keys built above, and runs after every
            // node has been polled, before the fresh rows are put in.
            objCached.currSnmpPsRemove(cid + "-");
            objCached.currSnmpPS.putAll(rows);
        } catch (Exception e) {
            // A failure here is only logged, so the cache may be left with its earlier contents.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }

    }

    private List<DB_CmNodeBase> getClusterNodeListDao4SNMP(Long cid) {
        return moDbCmMapper.getClusterNodeListDao4SNMP(cid);
    }

}
