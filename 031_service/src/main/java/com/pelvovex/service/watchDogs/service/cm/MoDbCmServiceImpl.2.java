/*
 * Collects SNMP disk IO data for a node and turns per-cluster packet-discard counts into stored
 * warnings and EI events. getDiskIoUsedDao1m looks up the node's cluster config in the objCached
 * config cache and picks an SNMPv3 or v1/v2 client, which writes its results into objCached
 * itself. loadDiscardMsg2 compares each node's newest discard count with the count saved for the
 * cluster on the previous call. It opens or bumps a warning when the rise reaches the configured
 * threshold, resolves it otherwise, and posts the event to every configured EI URI. It is meant to
 * run repeatedly: each run replaces the cluster's entry in discardMsgMap, which the next run reads
 * as the old values.
 */
package com.pelvovex.service.watchDogs.service.cm;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpV3Util;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);
    /**
     * Posts the QX_Fields event to each EI URI parsed from the cluster config.
     */
    @Resource
    private HttpUtil          httpUtil;
    /**
     * Shared cache holding cluster configs keyed by cluster id, the last discard counts per
     * cluster, and the active warnings keyed by "cid:nodeId".
     */
    @Resource
    private ObjCached         objCached;

    /**
     * Nothing is returned; the node's cluster id (getFkNId) selects the config, and the SNMP
     * helper receives that id together with objCached to store what it reads.
     */
    public void getDiskIoUsedDao1m(DB_CmNodeOID dbCmNodeOID) {
        DB_CmConfig cfg = null;
        try {
            // The config cache holds plain objects keyed by cluster id, hence the cast.
            cfg = (DB_CmConfig) objCached.getCfg().get(dbCmNodeOID.getFkNId());
            if ("on".equals(cfg.getSnmpV3On())) {
                // snmpV3
                SnmpV3Util snmpV3Util = null;
                try {
                    // Secrets are kept encrypted in the config and decrypted with Aes.decryptStr
                    // before use; the v3 client gets the community string plus user, auth and
                    // privacy values.
                    snmpV3Util = new SnmpV3Util(dbCmNodeOID.getIp(), 161, 3, Aes.decryptStr(cfg.getSnmpPwd(), 4),
                        Aes.decryptStr(cfg.getSnmpV3User(), 4), Aes.decryptStr(cfg.getSnmpV3Pwd(), 4), Aes.decryptStr(cfg.getSnmpV3Priv(), 4));
                    snmpV3Util.getDiskIoInfo(dbCmNodeOID.getFkNId(), objCached);
                } catch (Exception e) {
                    log.error("关闭snmpV3Util失败", e);
                } finally {
                    // Release happens in finally so the client is freed even when the fetch
                    // throws; the null check covers a constructor that threw before assignment.
                    if (snmpV3Util != null) {
                        snmpV3Util.destory();
                    }
                }
            } else {
                // snmp1 2
                SnmpUtil snmpUtil = null;
                try {
                    snmpUtil =
                        new SnmpUtil(dbCmNodeOID.getIp(), cfg.getSnmpPwd(), 1, -95);
                    snmpUtil.getDiskIoInfo(dbCmNodeOID.getFkNId(), objCached);
                } catch (Exception e) {
                    log.error("snmpError", e);
                } finally {
                    if (snmpUtil != null) {
                        snmpUtil.clear();
                    }
                }
            }
        } catch (IOException e) {
            // Only an IOException from the outer block reaches here; the SNMP calls catch their
            // own exceptions.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /*
    这是真正获取丢包数量的方法
     */
    public void loadDiscardMsg2(Long cid) {
        // Nodes come from getClusterNodeListDao4Conn; each one's newest counts are compared with
        // the map saved for this cluster on the previous run.
        List<DB_CmNodeBase> nodeBaseList = getClusterNodeListDao4Conn(cid);
        Map<Long, Long> totalMap = new HashMap<>();
        // On the first run for a cluster there is no saved map, so the empty default means no node
        // is compared and no warning is raised; only the new counts get stored.
        Map<Long, Long> oldDiscardMsg = objCached.discardMsgMap.getOrDefault(cid, new HashMap<>(20));
        //获取相关信息
        DB_CmConfig dbCmConfig = (DB_CmConfig) objCached.getCfg().get(cid);
        //获取ei信息
        String eiDataFrom = dbCmConfig.getEiDataFrom();
        String uri = dbCmConfig.getEiUri();
        String[] eiUriStr = null;
        //有可能存在不填写的情况
        if (StringUtils.isNotBlank(uri)) {
            // Several EI endpoints may be given separated by ';', e.g. "a;b" yields two URIs that
            // each receive the same event.
            eiUriStr = uri.split(";");
        }
        String eiCluster = dbCmConfig.getEiCluster();
        for (DB_CmNodeBase nodeBase : nodeBaseList) {
            //获取此集群对应节点的丢包异常告警信息
            List<BeanWarning> hisWarning = gatherMonitorWarningDao(nodeBase.getNip(), "数据库丢包异常", "", cid);
            //获取每个集群，每个节点，存储的最新丢包信息
            Map<Long, Long> newDiscardMsg = getDiscardMsg2(nodeBase);
            //集群启用了EI时，比较新旧丢包数并处理告警
            if ("on".equals(dbCmConfig.getOnEi())) {
                //遍历旧的丢包信息，找到当前节点对应的记录
                for (long nodeId : oldDiscardMsg.keySet()) {
                    // The old map is keyed by node id, so this loop only finds the saved entry for
                    // the current node; a node with no saved entry is skipped this run.
                    if (nodeId == nodeBase.getNid()) {
                        String msg = String.format("集群%s节点%d,每%d分钟丢包超过阀值%d", eiCluster, nodeId, dbCmConfig.getIntervalDiscard(),
                            dbCmConfig.getDiscardMsgNum());
                        //定义存储新值的变量
                        Long newOne = newDiscardMsg == null ? null : newDiscardMsg.getOrDefault(nodeId, null);
                        QX_Fields fields = new QX_Fields();
                        // The key, e.g. "3:12" for cluster 3 and node 12, ties together the stored
                        // warning, the warningMap entry and the EI KIndex.
                        String key = cid + ":" + nodeId;
                        fields.setGROUP_ID("RS_DBS_A");
                        //数据来源可能未填写，未填写时不设置
                        if (!"".equals(eiDataFrom)) {
                            fields.setDATA_FROM(eiDataFrom);
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-07");
                        fields.setEVENT_TITLE("虚谷数据库节点丢包超过阀值");
                        fields.setKObject(eiCluster);
                        fields.setKEvent(msg);
                        fields.setKResult("");
                        fields.setKIndex(key);
                        fields.setEVENT_CONTROL(
                            "1、通过命令ethtool查看网卡速率是否下降\r\n" + "2、通过ping {ip} -f -s 10240 -c 10000 万兆网络响应时间应在1.4秒左右，且无丢包\r\n" + "3、检查网口与网线是否出现异常\r\n" + "4、请联系虚谷工程师");
                        fields.setEVENT_SUGGEST(
                            "1、通过命令ethtool查看网卡速率是否下降\r\n" + "2、通过ping {ip} -f -s 10240 -c 10000 万兆网络响应时间应在1.4秒左右，且无丢包\r\n" + "3、检查网口与网线是否出现异常\r\n" + "4、请联系虚谷工程师");
                        fields.setEVENT_TRAG("1、节点网络异常\n" + "2、业务繁忙");
                        //若新值与旧值之差不小于阀值，超过
                        boolean oncomeWarn = false;
                        //新值与旧值判断
                        if (newOne != null && newOne - oldDiscardMsg.get(nodeId) >= dbCmConfig.getDiscardMsgNum()) {
                            oncomeWarn = true;
                            //根据上面的hisWarning判断，有无异常信息
                            for (BeanWarning warning : hisWarning) {
                                // A stored warning with the same key means the alert already
                                // exists, so its count is raised in memory and through
                                // updateWarningByKey's sibling updateWarningNumByKey, and no new
                                // record or EI event is produced.
                                if (warning.getKey().equals(key)) {
                                    // 更新warning次数
                                    warning.setWarningNum(warning.getWarningNum() + 1);
                                    updateWarningNumByKey(key);
                                    if ("on".equals(dbCmConfig.getTypeDiscardMsg())) {
                                        // The in-memory copy is cached only when the discard check
                                        // type is switched on.
                                        objCached.warningMap.put(key, warning);
                                    }
                                    oncomeWarn = false;
                                    break;
                                }
                            }
                            //oncomeWarn为true，表示超过阀值且原来没有该告警
                            if (oncomeWarn) {
                                //原先没有，那就入库并添加到Map里面
                                BeanWarning beanWarning = new BeanWarning();
                                beanWarning.setKey(key);
                                beanWarning.setIp(nodeBase.getNip());
                                beanWarning.setType("数据库丢包异常");
                                beanWarning.setCid(cid);
                                beanWarning.setResolved("N");
                                beanWarning.setDetail(msg);
                                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                                // storeNewWarning runs whether or not the discard check type is
                                // on; only the warningMap entry depends on that switch.
                                storeNewWarning(beanWarning, cid);
                                //开启了该检测项时才放入告警Map
                                if ("on".equals(dbCmConfig.getTypeDiscardMsg())) {
                                    objCached.warningMap.put(key, beanWarning);
                                }
                                //如果开启了EI，则给EI进行一个通知
                                if ("on".equalsIgnoreCase(dbCmConfig.getOnEi())) {
                                    // Level "2" is sent when the warning opens and "0" when it
                                    // clears, so EI sees both transitions for the same KIndex.
                                    fields.setEVENT_LEVEL("2");
                                    //EI地址已填写时才发送
                                    if (!Objects.isNull(eiUriStr)) {
                                        Arrays.asList(eiUriStr).forEach(eiUri -> {
                                            httpUtil.sendInfo(eiUri, fields);
                                        });
                                    }
                                }
                            }
                        } else {
                            //新值与旧值之差未达到阀值，已有的告警视为恢复，并从Map中移除
                            for (BeanWarning warning : hisWarning) {
                                // A rise below the threshold, or a missing new count, clears any
                                // stored warning with this key and drops it from the cache.
                                if (warning.getKey().equals(key)) {
                                    updateWarningByKey(key);
                                    objCached.warningMap.remove(key);
                                    //如果开启了EI，则给EI进行一个通知
                                    if ("on".equalsIgnoreCase(dbCmConfig.getOnEi())) {
                                        fields.setEVENT_LEVEL("0");
                                        if (!Objects.isNull(eiUriStr)) {
                                            Arrays.asList(eiUriStr).forEach(eiUri -> {
                                                httpUtil.sendInfo(eiUri, fields);
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //未开启EI时，将已有告警全部置为已解决
                for (BeanWarning warning : hisWarning) {
                    // With EI off, every returned warning is resolved: the flag is set on the
                    // loaded object, updateWarningByKey runs, and the cache entry is removed.
                    String key = warning.getKey();
                    warning.setResolved("Y");
                    updateWarningByKey(key);
                    objCached.warningMap.remove(key);
                }
            }
            //无论上面有无新值，都需要将新值放入到总的Map中
            if (newDiscardMsg != null) {
                // getDiscardMsg2 may return null; such a node then has no saved count and is
                // skipped by the comparison on the next run.
                totalMap.putAll(newDiscardMsg);
            }
        }
        //以集群ID为key存放
        objCached.discardMsgMap.put(cid, totalMap);
    }

}
