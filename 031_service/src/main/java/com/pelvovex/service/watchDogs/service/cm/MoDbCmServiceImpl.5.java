/*
 * Takes one monitoring sample of a database node over SNMP and turns it into threshold warnings, a
 * stored machine-state row and a cached device state. addNodeStateByIp reads the cluster's
 * settings from objCached.getCfg(), the node's interface and disk-IO counters from
 * objCached.currSnmpIF and currSnmpIO, and the previous sample from objCached.preDS. Disk,
 * network, packet-loss, disk-IO and memory readings are each compared with the configured
 * thresholds, and warnings are raised, counted up or resolved through the warning helpers and
 * objCached's warning map. The sample is cached at the end, and the next call for the same node
 * reads it back as the baseline for its rates.
 */
package com.pelvovex.service.watchDogs.service.cm;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_IF;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_IO;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Storage;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_StorageTotal;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpV3Util;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; its state is only the injected mappers and the shared cache, so every call
 * works on method-local data apart from what it reads from and writes to objCached.
 */
@Service
public class MoDbCmServiceImpl implements MoDbCmService{
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    /**
     * Receives the finished sample through insertMachineState, as one parameter map per call.
     */
    @Resource
    private MoDbCmMapper moDbCmMapper;

    /**
     * Used only to look up the cluster row by the node's cluster id, whose name goes into every
     * warning text.
     */
    @Resource
    private MoDbActualMapper moDbActualMapper;

    /**
     * Shared cache that holds per-cluster configuration, the latest SNMP interface and IO
     * readings, the previous device state per node, the live warning map and the divide helper
     * used for every rate.
     */
    @Resource
    private ObjCached objCached;

    /**
     * Collects and evaluates one node and returns the filled JS_DeviceState. Almost everything
     * runs inside one try, so any failure is logged and the state built so far is returned. If the
     * failure comes before the state fields are set, that is an empty object, nothing is inserted
     * and preDS keeps the older sample.
     */
    private JS_DeviceState addNodeStateByIp(DB_CmNodeOID node) {
        Connection conn = null;
        PreparedStatement ps = null;
        // Stays 0.0 when the SNMP CPU query fails, and that 0.0 is then stored as the CPU usage.
        Double cpu = 0.0;//cpu使用率
        String nodeIp = node.getIp();

        // The cluster id is the node's foreign key, and it keys the config cache and all warning
        // keys below.
        Long clusterId = node.getFkNId();
        // Runs before the try block, so an exception from this lookup reaches the caller instead
        // of being logged here.
        String cname = moDbActualMapper.selectByPrimaryKey(clusterId).getName();

        // Each builder collects a comma-separated list of "interface:value" pairs, one pair per
        // monitored interface, for example "eth0:1200,eth1:80". The same format is later split
        // back apart for threshold checks and for the next sample's deltas.
        StringBuilder netIn = new StringBuilder();  //网卡总流入量
        StringBuilder netOut = new StringBuilder(); //网卡总流出量
        StringBuilder prenetIn = new StringBuilder();   //减上次网卡流入量
        StringBuilder prenetOut = new StringBuilder();  //减上次网卡流出量
        StringBuilder netUsedIn = new StringBuilder();  //网卡下行入流量使用率%
        StringBuilder netUsedOut = new StringBuilder(); //网卡上行流出量使用率%
        StringBuilder netInSpeed = new StringBuilder(); //网卡接收网络速度,MB/s
        StringBuilder netOutSpeed = new StringBuilder();    //网卡发送网络速度.MB/s
        StringBuilder packInTotal = new StringBuilder();    //网卡接收总包量
        StringBuilder packOutTotal = new StringBuilder();   //网卡发送总包量
        StringBuilder packIn = new StringBuilder(); //网卡接收包每秒
        StringBuilder packOut = new StringBuilder();    //网卡发送包每秒
        StringBuilder packLossIn = new StringBuilder(); //网卡接收丢包率
        StringBuilder packLossOut = new StringBuilder();    //网卡发送丢包率
        JS_DeviceState ds = new JS_DeviceState();
        // Per-cluster settings; every on/off switch and threshold used below comes from this
        // cluster's entry.
        DB_CmConfig config = objCached.getCfg().get(clusterId);
        // Stays empty if the SNMP storage query fails, and then the later get(1) throws, so the
        // whole sample is dropped.
        List<SNMP_StorageTotal> stoList = Collections.emptyList();
        // The node's own clock reading. It becomes the sample time and is used to measure the
        // interval between samples.
        String serverTime = "";

        try {
            // "on" selects SNMPv3. Each credential is stored encrypted and is decrypted with
            // Aes.decryptStr before the session is opened on port 161, the standard SNMP agent
            // port.
            if ("on".equals(config.getSnmpV3On())) {
                SnmpV3Util snmpV3Util = null;
                try {
                    snmpV3Util = new SnmpV3Util(nodeIp, 161, 3, Aes.decryptStr(config.getSnmpPwd(), 4), Aes.decryptStr(config.getSnmpV3User(), 4), Aes.decryptStr(config.getSnmpV3Pwd(), 4), Aes.decryptStr(config.getSnmpV3Priv(), 4));
                    // The queries run in sequence inside one try, so a failure in any step skips
                    // the remaining ones, while values already gathered are kept.
                    cpu = snmpV3Util.getCpuUsed();
                    stoList = snmpV3Util.getStorageInfo();
                    serverTime = snmpV3Util.getServerSystemTime();
                    List<Object> result = snmpV3Util.collectTrc();
                    // Trace and handle results are handed straight to their warning helpers,
                    // together with the cluster name for the message text.
                    generateTrcWarning(clusterId, config, nodeIp, result, cname);
                    Integer handlecount = snmpV3Util.collectDatabaseNodeHandle();
                    generateNodeHandleWarning(clusterId, config, nodeIp, handlecount, cname);
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                } finally {
                    snmpV3Util.destory();
                }
            } else {
                // Without v3, the community string from getSnmpPwd is used as stored, without
                // decryption.
                SnmpUtil snmpUtil = null;
                try {
                    String snmpPwd = config.getSnmpPwd();
                    // A fresh SnmpUtil with the same arguments is created before each query below.
                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    cpu = snmpUtil.getCpuUsed();

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    stoList = snmpUtil.getStorageInfo();

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    serverTime = snmpUtil.getServerSystemTime();

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    List<Object> result = snmpUtil.collectTrc();
                    generateTrcWarning(clusterId, config, nodeIp, result, cname);

                    snmpUtil = new SnmpUtil(nodeIp, snmpPwd, 1, -95);
                    Integer handlecount = snmpUtil.collectDatabaseNodeHandle();
                    generateNodeHandleWarning(clusterId, config, nodeIp, handlecount, cname);
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                } finally {
                    snmpUtil.clear();
                }
            }
            // Index 1 of the storage list carries the disk totals and the per-disk detail list,
            // and index 0 carries memory, as the totals further down show.
            Vector<SNMP_Storage> detailList = stoList.get(1).getDetailList();
            Vector<SNMP_Storage> newDetailList = new Vector<SNMP_Storage>();
            // An empty array means no data-file paths are known, and then every disk in the detail
            // list is evaluated.
            String[] dbFPathArr = new String[0];
            String os = config.getCloudOs();
            try {
                DB_CmNodeBase nodeBase = getOneNodeBaseInfo(clusterId, nodeIp);
                // The data-file setting is multi-line text with one path per line, split on CRLF
                // for WINDOWS clusters and on LF otherwise.
                if (nodeBase!=null && StringUtils.isNotBlank(nodeBase.getDataFilePath())) {
                    if ("WINDOWS".equals(os)){
                        dbFPathArr = nodeBase.getDataFilePath().split("\r\n");
                    }else {
                        dbFPathArr = nodeBase.getDataFilePath().split("\n");
                    }
                }
            } catch (Exception e) {
                // If node info can't be loaded, the error is logged and the path list stays empty,
                // so all disks are checked.
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            }
            if (dbFPathArr.length>0) {//如果采集到数据文件参数，则按照数据文件所在磁盘来计算磁盘使用率
                // If the part before ':' parses as a decimal number, it is re-read as hex and cast
                // to a drive letter, so "43:" gives 0x43 = 67 = 'C' and becomes "C:\". Anything
                // else, such as "1A" or "C", fails the decimal parse and keeps its text, becoming
                // "1A:\" or "C:\".
                if ("WINDOWS".equals(config.getCloudOs())){//windows下盘符如为数字编码，则按16进制转换为盘符字符
                    for (SNMP_Storage snmp_storage : detailList) {
                        String descr = snmp_storage.getDescr();
                        if(StringUtils.isNotBlank(descr)){
                            String [] split = descr.split(":");
                            try {
                                Integer.parseInt(split[0]);
                                snmp_storage.setDescr((char) Integer.parseInt(split[0],16)+":\\");
                            }catch (Exception e){
                                snmp_storage.setDescr(split[0]+":\\");
                            }
                        }
                    }
                }
                // Maps each data-file path that matched a non-root mount to that mount, so the
                // code can tell whether any path was left unmatched.
                Map<String, String> map = new HashMap<>();
                SNMP_Storage root_storage = null;
                for (SNMP_Storage storageInfo : detailList) {
                    // Root is set aside because every absolute path starts with "/" and would
                    // match it.
                    if (!"/".equals(storageInfo.getDescr())) {
                        for (String dbfPath : dbFPathArr) {
                            // Matching is by plain prefix, so "/data/db/a.dbf" matches both
                            // "/data" and "/data/db", and both mounts are added.
                            if (dbfPath.startsWith(storageInfo.getDescr())) {
                                newDetailList.add(storageInfo);
                                map.put(dbfPath,storageInfo.getDescr());
                            }
                        }
                    }else{
                        root_storage = storageInfo;
                    }
                }
                // Root is kept only when fewer distinct paths matched than there are lines. For
                // two paths where one falls under "/data" and the other under no mount, the map
                // size is 1 against 2, so "/" is added.
                if (root_storage!=null && map.size()!=dbFPathArr.length) {
                    newDetailList.add(root_storage);
                }

                // When no disk matched, the full detail list is used. Otherwise the TreeSet keyed
                // on descr drops duplicate mounts and also leaves the list sorted by descr.
                if(!newDetailList.isEmpty()){
                    //去重,按照descr字段去重
                    detailList = newDetailList.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(SNMP_Storage::getDescr))), Vector::new));
                }
            }

            //按单个磁盘判断使用率并处理告警
            if ("on".equals(objCached.getCfg().get(clusterId).getOnDsk()) && !detailList.isEmpty()) {
                for (SNMP_Storage storage: detailList) {
                    // A size of 0 is replaced by 1 so the percentage can't divide by zero. Usage
                    // is integer arithmetic, so used 45 of size 50 gives 4500/50 = 90, which meets
                    // a threshold of 90.
                    long dskTotal = storage.getSize() == 0 ? 1 : storage.getSize();
                    long dskUsed = storage.getUsed();
                    String descr = storage.getDescr();
                    // Trims descriptions carrying a label down to the text before the first ':',
                    // so "C:\ Label:Sys" becomes "C".
                    if (descr.contains("\\ Label")) {
                        descr = descr.substring(0, descr.indexOf(":"));
                    }
                    // The message includes cluster, node, disk and the current threshold, and the
                    // same text is the condition used to look up earlier warnings for this node
                    // and category.
                    String format = String.format("集群%s,节点机%s,磁盘空间:%s使用超过%d%s,请尽快添加扩充磁盘", cname, nodeIp, descr, objCached.getCfg().get(clusterId).getThresholdDsk(), "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "磁盘不足", format, node.getFkNId());
                    //根据单个磁盘判断空间是否不足
                    if (100 * dskUsed / dskTotal >= objCached.getCfg().get(clusterId).getThresholdDsk()) {
                        boolean existWarning = false;
                        // Only earlier warnings whose detail names this disk are counted again,
                        // persisted and put back in the warning cache when typeDsk is "on".
                        for (BeanWarning bw : historyWarning) {
                            if (bw.getDetail().contains(descr)) {
                                if(bw.getDetail().contains("iso")){
                                    bw.setResolved("Y");
                                    updateExistWarning(bw, clusterId);
                                    objCached.removeWarningMap(nodeIp + clusterId+descr, "磁盘不足");
                                }
                                bw.setWarningNum(bw.getWarningNum() + 1);
                                updateExistWarning(bw, clusterId);
                                if ("on".equals(config.getTypeDsk())) {
                                    objCached.setWarningMap(nodeIp + clusterId+descr, "磁盘不足", bw);//写入报警MAP缓存
                                }
                                existWarning = true;
                            }
                        }
                        // A new warning is stored only when no earlier one names this disk and the
                        // message has no "iso" in it, so such mounts never start a new disk
                        // warning.
                        if (!existWarning && !format.contains("iso")) {//判断入库告警是否存在，不存在则 首次入库
                            // The warning time is local server time formatted as yyyy-MM-dd
                            // HH:mm:ss.
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId+descr, "磁盘不足", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeDsk())) {
                                objCached.setWarningMap(nodeIp + clusterId+descr, "磁盘不足", bw);//写入报警MAP缓存
                            }
                            // The stored key is the cache key followed by the category text.
                            bw.setKey(nodeIp+clusterId+descr+"磁盘不足");
                            storeNewWarning(bw, clusterId);
                        }
                    } else {
                        //磁盘空间充足，但历史告警存在，则将该告警resolved字段修改为Y
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            objCached.removeWarningMap(nodeIp + clusterId+descr, "磁盘不足");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                // Removing through the iterator lets entries be dropped while the map is being
                // walked. Only keys that start with the node IP and end with the disk category are
                // affected.
                Iterator<String> iterator = objCached.warningMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.startsWith(nodeIp) && key.endsWith("磁盘不足")) {
                        BeanWarning beanWarning = objCached.warningMap.get(key);
                        beanWarning.setResolved("Y");
                        updateExistWarning(beanWarning, clusterId);
                        iterator.remove();
                    }
                }
            }

            // The aggregate disk and memory totals use the same zero-to-one guard, so the rates
            // below never divide by zero. The used values are left as reported.
            long dskTotal = stoList.get(1).getTotal() == 0 ? 1 : stoList.get(1).getTotal();
            long dskUsed = stoList.get(1).getUsed();
            long memTotal = stoList.get(0).getTotal() == 0 ? 1 : stoList.get(0).getTotal();
            long memUsed;

            // Windows reports memory used directly. Elsewhere it is total minus free, buffer and
            // cache, for example 16000 - 2000 - 500 - 6000 = 7500.
            if ("WINDOWS".equalsIgnoreCase(config.getCloudOs())){//判断是否是windows
                memUsed = stoList.get(0).getUsed();
            }else {
                memUsed = stoList.get(0).getTotal() - stoList.get(0).getFree() - stoList.get(0).getBuffer() - stoList.get(0).getCache();
            }

            // Interface counters are keyed by cluster id and IP joined without a separator, while
            // preDS below uses a ':' between them.
            Map<String, SNMP_IF> currMap = objCached.currSnmpIF.get(clusterId + nodeIp);

            // The state this method cached for the node on its previous run. It is null on the
            // first run for the node.
            JS_DeviceState last = objCached.preDS.get(clusterId + ":" + nodeIp);
            // The previous cumulative lists are parsed back from "name:value" text into
            // per-interface maps, so each current counter can be paired with its last value.
            Map<String, Long> valueIn = new HashMap<>(20);
            Map<String, Long> valueOut = new HashMap<>(20);
            Map<String, Long> valuePackIn = new HashMap<>(20);
            Map<String, Long> valuePackOut = new HashMap<>(20);
            if (last != null && StringUtils.isNotBlank(last.getNetIn())) {
                for (String ins : last.getNetIn().split(",")) {
                    String[] in = ins.split(":");
                    valueIn.put(in[0], Long.parseLong(in[1]));
                }
                for (String outs : last.getNetOut().split(",")) {
                    String[] out = outs.split(":");
                    valueOut.put(out[0], Long.parseLong(out[1]));
                }
                for (String packIns : last.getInPackTotal().split(",")) {
                    String[] in = packIns.split(":");
                    valuePackIn.put(in[0], Long.parseLong(in[1]));
                }
                for (String packOuts : last.getOutPackTotal().split(",")) {
                    String[] out = packOuts.split(":");
                    valuePackOut.put(out[0], Long.parseLong(out[1]));
                }
            }
            //拼接各网卡的流量信息并计算速率
            if (currMap != null) {
                for (SNMP_IF csi : currMap.values()) {
                    // Loopback is skipped, as is any interface whose in and out byte counters are
                    // both zero.
                    if (!"lo".equals(csi.getName())&&!(csi.getINSIZE().equals(csi.getOUTSIZE())&&csi.getOUTSIZE() == 0)){
                        // netIn's length decides the separator for all four cumulative lists,
                        // which always grow together.
                        if (netIn.length() > 0) {
                            netIn.append(",");
                            netOut.append(",");
                            packInTotal.append(",");
                            packOutTotal.append(",");
                        }
                        // Cumulative counters are recorded even on the first sample, because they
                        // are what the next call subtracts from.
                        netIn.append(csi.getName()).append(":").append(csi.getINSIZE());
                        netOut.append(csi.getName()).append(":").append(csi.getOUTSIZE());
                        packInTotal.append(csi.getName()).append(":").append(csi.getINPACK());
                        packOutTotal.append(csi.getName()).append(":").append(csi.getOUTPACK());



                        // With no previous sample, only totals are kept. The rate lists stay
                        // empty, so the network and packet-loss checks below fall through to
                        // removing their warnings.
                        if (last == null || "".equals(last.getNetIn())) {//上次信息为空，不计算网络速率
                            continue;
                        }
                        // An interface missing from the previous sample gets a baseline of 0, so
                        // its delta equals its whole counter.
                        long lastNetIn = valueIn.get(csi.getName()) == null ? 0 : valueIn.get(csi.getName());
                        long lastNetOut = valueOut.get(csi.getName()) == null ? 0 : valueOut.get(csi.getName());
                        long lastPackIn = valuePackIn.get(csi.getName()) == null ? 0 : valuePackIn.get(csi.getName());
                        long lastPackOut = valuePackOut.get(csi.getName()) == null ? 0 : valuePackOut.get(csi.getName());
                        // Both times are parsed with the same pattern, and the interval is in
                        // whole seconds: 10:00:00 to 10:01:00 gives 60.
                        long currTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverTime).getTime();
                        long lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last.getDatetime()).getTime();
                        long secBetween = (currTime - lastTime) / 1000;

                        // The rate lists use the same rule as the cumulative lists, with a comma
                        // only before every entry after the first.
                        if (prenetIn.length() > 0) {
                            prenetIn.append(",");
                            prenetOut.append(",");
                            netUsedIn.append(",");
                            netUsedOut.append(",");
                            netInSpeed.append(",");
                            netOutSpeed.append(",");
                            packIn.append(",");
                            packOut.append(",");
                            packLossIn.append(",");
                            packLossOut.append(",");
                        }
                        double inUtil, outUtil;
                        // The multiplication by 8 turns the byte delta into bits, and 100 makes a
                        // percentage. For example, 75,000,000 bytes over 60 s with a netspeed of
                        // 100,000,000 gives 6e10 / 6e9 = 10%.
                        if (csi.getNetspeed() == 0) {
                            inUtil = 0;
                            outUtil = 0;
                        } else {
                            inUtil = objCached.divide(String.valueOf((csi.getINSIZE() - lastNetIn) * 8 * 100), String.valueOf(secBetween * csi.getNetspeed()), 2, 4);
                            outUtil = objCached.divide(String.valueOf((csi.getOUTSIZE() - lastNetOut) * 8 * 100), String.valueOf(secBetween * csi.getNetspeed()), 2, 4);
                        }
                        double inSpeed, outSpeed, inPack, outPack, inPackLoss, outPackLoss;
                        // An interval of zero or less, such as the same timestamp or a clock that
                        // moved back, sets every rate to zero and so avoids dividing by it.
                        if (secBetween <= 0) {
                            inSpeed = 0.0;
                            outSpeed = 0.0;
                            inPack = 0.0;//网卡接收包数率
                            outPack = 0.0;//网卡发送包数率
                            inPackLoss = 0.0;//网卡接收丢包率
                            outPackLoss = 0.0;//网卡发送丢包率
                        } else {
                            // MB/s is the byte delta over seconds × 1024 × 1024, so 62,914,560
                            // bytes over 60 s gives 1.0.
                            inSpeed = objCached.divide(String.valueOf(csi.getINSIZE() - lastNetIn), String.valueOf(secBetween * 1024 * 1024), 2, 4);//网卡接收速度
                            outSpeed = objCached.divide(String.valueOf(csi.getOUTSIZE() - lastNetOut), String.valueOf(secBetween * 1024 * 1024), 2, 4);//网卡发送速度
                            inPack = objCached.divide(String.valueOf(csi.getINPACK() - lastPackIn), String.valueOf(secBetween), 2, 4);//网卡接收包数率
                            outPack = objCached.divide(String.valueOf(csi.getOUTPACK() - lastPackOut), String.valueOf(secBetween), 2, 4);//网卡发送包数率
                            // The loss rate is average discards divided by packets per second. A
                            // zero packet rate is replaced by 1 so the division stays defined.
                            inPackLoss = objCached.divide(String.valueOf(csi.getAvgInDiscards()), String.valueOf(inPack == 0.0 ? 1 : inPack), 2, 4);//网卡接收丢包率
                            outPackLoss = objCached.divide(String.valueOf(csi.getAvgOutDiscards()), String.valueOf(outPack == 0.0 ? 1 : outPack), 2, 4);//网卡发送丢包率
                        }

                        // The raw delta is kept with its sign, so a counter that was reset shows
                        // up here as negative.
                        prenetIn.append(csi.getName()).append(":").append(csi.getINSIZE() - lastNetIn);
                        prenetOut.append(csi.getName()).append(":").append(csi.getOUTSIZE() - lastNetOut);
                        // Negative utilization and speed values are stored as their absolute
                        // values. Packet rates and loss rates are stored as computed.
                        if (inUtil < 0){
                            inUtil = Math.abs(inUtil);
                        }
                        netUsedIn.append(csi.getName()).append(":").append(inUtil);
                        if (outUtil < 0.001){
                            outUtil = Math.abs(outUtil);
                        }
                        netUsedOut.append(csi.getName()).append(":").append(outUtil);
                        if (inSpeed < 0.0){
                            inSpeed = Math.abs(inSpeed);
                        }
                        netInSpeed.append(csi.getName()).append(":").append(inSpeed);
                        if (outSpeed < 0.0){
                            outSpeed = Math.abs(outSpeed);
                        }
                        netOutSpeed.append(csi.getName()).append(":").append(outSpeed);
                        packIn.append(csi.getName()).append(":").append(inPack);
                        packOut.append(csi.getName()).append(":").append(outPack);
                        packLossIn.append(csi.getName()).append(":").append(inPackLoss);
                        packLossOut.append(csi.getName()).append(":").append(outPackLoss);
                    }
                }
            }
            // Each interface's inbound utilization is compared with an integer percent threshold.
            // All interfaces share the single cache key ending in "In", while history lookups are
            // made per interface message.
            if ("on".equals(objCached.getCfg().get(clusterId).getOnNetIn()) && netUsedIn.length() > 0) {
                String[] netInlist = netUsedIn.toString().split(",");
                for (String s : netInlist) {
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s下行超过阀值%d%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdNetIn(), "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络异常", format, clusterId);
                    // For the entry "eth0:85.5", 85.5 is compared with the threshold, for example
                    // 80, and raises or keeps the warning.
                    if (Float.parseFloat(single[1]) >= objCached.getCfg().get(clusterId).getThresholdNetIn()) {
                        boolean existWarning = false;
                        // Every earlier warning returned for this message is counted up and
                        // persisted, and the last one written stays in the cache.
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "In" + "网络异常", "网络异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            objCached.removeWarningMap(nodeIp + clusterId + "In", "网络异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                // When inbound alarms are off or no utilization was computed, such as on the first
                // sample, the node's inbound network warning is cleared.
                removeWarning(nodeIp + clusterId + "In", "网络异常", clusterId);
            }
            // Mirrors the inbound check for outbound utilization, with the cache key ending in
            // "Out".
            if ("on".equals(objCached.getCfg().get(clusterId).getOnNetOut()) && netUsedOut.length() > 0) {
                String[] netOutList = netUsedOut.toString().split(",");
                for (String s : netOutList) {
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s上行超过阀值%d%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdNetOut(), "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络异常", format, clusterId);
                    if (Float.parseFloat(single[1]) >= objCached.getCfg().get(clusterId).getThresholdNetOut()) {
                        boolean existWarning = false;
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "Out" + "网络异常", "网络异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeNet())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            objCached.removeWarningMap(nodeIp + clusterId + "Out", "网络异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "Out", "网络异常", clusterId);
            }
            // The discard threshold is compared after dividing by 100, and the message shows it
            // multiplied by 0.01. A setting of 50 means a loss rate of 0.5 or more triggers and is
            // shown as "0.5%".
            if (("on".equals(objCached.getCfg().get(clusterId).getOnDiscardsIn())) && packLossIn.length() > 0) {
                String[] packLossInlist = packLossIn.toString().split(",");
                for (String s : packLossInlist) {
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s接收丢包率超过阀值%s%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdDiscardsIn() * 0.01, "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络丢包异常", format, clusterId);
                    if (Float.parseFloat(single[1]) >= ((double) objCached.getCfg().get(clusterId).getThresholdDiscardsIn() / 100)) {
                        boolean existWarning = false;
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "In" + "网络丢包异常", "网络丢包异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "In", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                            // Packet-loss warnings also call sendNetWorkDiscardEI, with true when
                            // a warning is first stored and false when it is resolved, keyed by
                            // cluster id and IP.
                            sendNetWorkDiscardEI(true, nodeIp, config, bw, clusterId + ":" + nodeIp);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            sendNetWorkDiscardEI(false, nodeIp, config, bw, clusterId + ":" + nodeIp);
                            objCached.removeWarningMap(nodeIp + clusterId + "In", "网络丢包异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "In", "网络丢包异常", clusterId);
            }
            // Outbound loss check, walking the packLossOut entries with the same scaling, the
            // cache key ending in "Out" and the same true or false calls on raise and resolve.
            if (("on".equals(objCached.getCfg().get(clusterId).getOnDiscardsOut())) && netUsedIn.length() > 0) {
                String[] discardsOutList = packLossOut.toString().split(",");
                for (String s : discardsOutList) {
                    //网络卡发送丢包率
                    String[] single = s.split(":");
                    String format = String.format("集群%s,节点机%s,网络卡%s发送丢包率超过阀值%s%s", cname, nodeIp, single[0], objCached.getCfg().get(clusterId).getThresholdDiscardsOut() * 0.01, "%");
                    List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "网络丢包异常", format, clusterId);
                    if (Float.parseFloat(single[1]) >= ((double) objCached.getCfg().get(clusterId).getThresholdDiscardsOut() / 100)) {
                        boolean existWarning = false;
                        for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            updateExistWarning(bw, clusterId);
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            existWarning = true;
                        }
                        if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                            BeanWarning bw = new BeanWarning(nodeIp + clusterId + "Out" + "网络丢包异常", "网络丢包异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                            if ("on".equals(config.getTypeDiscards())) {
                                objCached.setWarningMap(nodeIp + clusterId + "Out", "网络丢包异常", bw);//写入报警MAP缓存
                            }
                            storeNewWarning(bw, clusterId);
                            sendNetWorkDiscardEI(true, nodeIp, config, bw, clusterId + ":" + nodeIp);
                        }
                    } else {
                        for (BeanWarning bw : historyWarning) {
                            bw.setResolved("Y");
                            updateExistWarning(bw, clusterId);
                            sendNetWorkDiscardEI(false, nodeIp, config, bw, clusterId + ":" + nodeIp);
                            objCached.removeWarningMap(nodeIp + clusterId + "Out", "网络丢包异常");//移除掉报警MAP缓存
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "Out", "网络丢包异常", clusterId);
            }
            // Disk-IO speeds are already rates in the cache, so they are only formatted here, not
            // derived from deltas.
            Map<String, SNMP_IO> currIoMap = objCached.currSnmpIO.get(clusterId + nodeIp);//当前IO信息
            StringBuilder ioIn = new StringBuilder();
            StringBuilder ioOut = new StringBuilder();
            if (currIoMap != null) {
                for (SNMP_IO csi : currIoMap.values()) {
                    // Uses the same filter as the interfaces: devices named "lo" and devices with
                    // both counters zero are skipped.
                    if (!"lo".equals(csi.getName())&&!(csi.getInSize().equals(csi.getOutSize())&&csi.getOutSize() == 0)) {
                        if (ioIn.length() > 0) {
                            ioIn.append(",");
                            ioOut.append(",");
                        }
                        //名称:速率
                        ioIn.append(csi.getName()).append(":").append(csi.getInSpeed());
                        ioOut.append(csi.getName()).append(":").append(csi.getOutSpeed());
                    }
                }
            }

            // Names that start with a letter and end with a digit match and are skipped by the
            // checks below. "sda1" is skipped while "sda" or "dm-0x" is checked.
            String reg = "^[a-zA-Z].*\\d$";//正则表达式匹配以英文字母开头，以数字结尾的名称
            // Write speed per device is compared with an integer MB/s threshold, and the cache key
            // ends in "In".
            if (("on".equals(objCached.getCfg().get(clusterId).getOnIoIn())) && ioIn.length() > 0) {
                String[] ioInList = ioIn.toString().split(",");
                for (String s : ioInList) {
                    String[] singleIoIn = s.split(":");
                    //创建Pattern对象
                    Pattern pattern = Pattern.compile(reg);
                    //创建Matcher对象
                    Matcher matcher = pattern.matcher(singleIoIn[0]);
                    //根据正则表达式匹配结果开始比较
                    if (!matcher.matches()) {
                        String format = String.format("集群%s,节点机%s,磁盘%s组写入超过阀值%dMB/s", cname, nodeIp, singleIoIn[0], objCached.getCfg().get(clusterId).getThresholdIoIn());
                        List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "磁盘IO异常", format, clusterId);
                        if (Float.parseFloat(singleIoIn[1]) >= objCached.getCfg().get(clusterId).getThresholdIoIn()) {
                            boolean existWarning = false;
                            for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                                bw.setWarningNum(bw.getWarningNum() + 1);
                                updateExistWarning(bw, clusterId);
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "In", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                existWarning = true;
                            }
                            if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                                BeanWarning bw = new BeanWarning(nodeIp + clusterId + "In" + "磁盘IO异常", "磁盘IO异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "In", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                storeNewWarning(bw, clusterId);
                            }
                        } else {
                            for (BeanWarning bw : historyWarning) {
                                bw.setResolved("Y");
                                updateExistWarning(bw, clusterId);
                                objCached.removeWarningMap(nodeIp + clusterId + "In", "磁盘IO异常");//移除掉报警MAP缓存
                            }
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "In", "磁盘IO异常", clusterId);
            }


            // Read-speed counterpart of the write check, with its own threshold and the cache key
            // ending in "Out".
            if (("on".equals(objCached.getCfg().get(clusterId).getOnIoOut())) && ioOut.length() > 0) {
                String[] ioOutList = ioOut.toString().split(",");
                for (String s : ioOutList) {
                    String[] singleIoOut = s.split(":");
                    //创建Pattern对象
                    Pattern pattern = Pattern.compile(reg);
                    //创建Matcher对象
                    Matcher matcher = pattern.matcher(singleIoOut[0]);
                    //根据正则表达式匹配结果开始比较
                    if (!matcher.matches()) {
                        String format = String.format("集群%s,节点机%s,磁盘%s组读取超过阀值%dMB/s", cname, nodeIp, singleIoOut[0], objCached.getCfg().get(clusterId).getThresholdIoOut());
                        List<BeanWarning> historyWarning = gatherMonitorWarningDao(nodeIp, "磁盘IO异常", format, node.getFkNId());
                        if (Float.parseFloat(singleIoOut[1]) >= objCached.getCfg().get(clusterId).getThresholdIoOut()) {
                            boolean existWarning = false;
                            for (BeanWarning bw : historyWarning) {//已有历史告警，根据condition比较,已有告警已告警次数+1
                                bw.setWarningNum(bw.getWarningNum() + 1);
                                updateExistWarning(bw, clusterId);
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "Out", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                existWarning = true;
                            }
                            if (!existWarning) {//判断入库告警是否存在，不存在则 首次入库
                                BeanWarning bw = new BeanWarning(nodeIp + clusterId + "Out" + "磁盘IO异常", "磁盘IO异常", nodeIp, format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "");
                                if ("on".equals(config.getTypeIo())) {
                                    objCached.setWarningMap(nodeIp + clusterId + "Out", "磁盘IO异常", bw);//写入报警MAP缓存
                                }
                                storeNewWarning(bw, clusterId);
                            }
                        } else {
                            for (BeanWarning bw : historyWarning) {
                                bw.setResolved("Y");
                                updateExistWarning(bw, clusterId);
                                objCached.removeWarningMap(nodeIp + clusterId + "Out", "磁盘IO异常");//移除掉报警MAP缓存
                            }
                        }
                    }
                }
            } else {
                removeWarning(nodeIp + clusterId + "Out", "磁盘IO异常", clusterId);
            }

            // Row values for insertMachineState. Rates are percentages rounded HALF_UP to two
            // decimals, so used 450 of total 1000 gives 0.45 × 100 = 45.00. The memUsed column is
            // written as an absolute value.
            Map<String, Object> stateParams = new HashMap<>();//入库参数
            stateParams.put("ip", nodeIp);
            stateParams.put("cpuUsed", BigDecimal.valueOf(cpu).setScale(2, RoundingMode.HALF_UP));
            stateParams.put("dskTotal", String.valueOf(dskTotal));
            stateParams.put("dskUsed", String.valueOf(dskUsed));
            stateParams.put("dskRate", String.valueOf(BigDecimal.valueOf((objCached.divide(String.valueOf(dskUsed), String.valueOf(dskTotal), 4, 6)) * 100).setScale(2, RoundingMode.HALF_UP)));
            stateParams.put("memTotal", Long.toString(memTotal));
            stateParams.put("memUsed", String.valueOf(Math.abs(memUsed)));
            stateParams.put("memRate", String.valueOf(BigDecimal.valueOf((objCached.divide(String.valueOf(memUsed), Long.toString(memTotal), 4, 6)) * 100).setScale(2, RoundingMode.HALF_UP)));
            stateParams.put("netIn", netIn.toString());
            stateParams.put("prenetIn", prenetIn.toString());
            stateParams.put("netOut", netOut.toString());
            stateParams.put("prenetOut", prenetOut.toString());
            stateParams.put("netUsedIn", netUsedIn.toString());
            stateParams.put("netUsedOut", netUsedOut.toString());
            stateParams.put("netInSpeed", netInSpeed.toString());
            stateParams.put("netOutSpeed", netOutSpeed.toString());
            stateParams.put("dskInSpeed", ioIn.toString());
            stateParams.put("dskOutSpeed", ioOut.toString());
            stateParams.put("inPackTotal", packInTotal.toString());
            stateParams.put("inPack", packIn.toString());
            stateParams.put("outPackTotal", packOutTotal.toString());
            stateParams.put("outPack", packOut.toString());
            stateParams.put("inPackLossRate", packLossIn.toString());
            stateParams.put("outPackLossRate", packLossOut.toString());
            stateParams.put("clusterId", clusterId);
            // The row is written before the cache is updated. If the insert throws, preDS keeps
            // the older sample and the next rates span the longer interval.
            moDbCmMapper.insertMachineState(stateParams);
            //本次采集的数据缓存
            ds.setIp(nodeIp);
            ds.setCpuUsed(cpu);
            ds.setDskTotal(String.valueOf(dskTotal));
            ds.setDskUsed(String.valueOf(dskUsed));
            ds.setDskRate(BigDecimal.valueOf((objCached.divide(String.valueOf(dskUsed), String.valueOf(dskTotal), 4, 4)) * 100).setScale(2, RoundingMode.HALF_UP).doubleValue());
            ds.setMemTotal(memTotal);
            // The Linux memory formula can come out negative, so it is made positive before the
            // cached value and the memory rate use it.
            if (memUsed<0){
                memUsed = -memUsed;
            }
            ds.setMemUsed(memUsed);
            // The rounded percentage goes both to the memory warning check and into the cached
            // state.
            Double memReate = BigDecimal.valueOf((objCached.divide(String.valueOf(memUsed), Long.toString(memTotal), 4, 4)) * 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
            generateMemWarning(clusterId, cname, nodeIp, config, memReate);
            ds.setMemRate(memReate);
            ds.setNetIn(netIn.toString());
            ds.setNetOut(netOut.toString());
            ds.setSsList(stoList);
            ds.setDatetime(serverTime);
            ds.setNetInUsed(netUsedIn.toString());
            ds.setNetOutUsed(netUsedOut.toString());
            ds.setNetInSpeed(netInSpeed.toString());
            ds.setNetOutSpeed(netOutSpeed.toString());
            ds.setDskInSpeed(ioIn.toString());
            ds.setDskOutSpeed(ioOut.toString());
            ds.setInPackTotal(packInTotal.toString());
            ds.setInPack(packIn.toString());
            ds.setOutPackTotal(packOutTotal.toString());
            ds.setOutPack(packOut.toString());
            ds.setInPackLossRate(packLossIn.toString());
            ds.setOutPackLossRate(packLossOut.toString());
            // Stored under the same "clusterId:ip" key read at the start, so it becomes the
            // baseline for the node's next sample.
            objCached.preDS.put(clusterId + ":" + ds.getIp(), ds);
        } catch (Exception e) {
            log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (ps != null) ps.close();
                if (conn != null) conn.close();
            } catch (Exception e1) {
                log.error("{}", e1.getMessage());
            }
            //每次采集结束后，clear这些信息
            netIn.setLength(0);
            netOut.setLength(0);
            prenetIn.setLength(0);
            prenetOut.setLength(0);
            netUsedIn.setLength(0);
            netUsedOut.setLength(0);
            netInSpeed.setLength(0);
            netOutSpeed.setLength(0);
            packInTotal.setLength(0);
            packOutTotal.setLength(0);
            packIn.setLength(0);
            packOut.setLength(0);
            packLossIn.setLength(0);
            packLossOut.setLength(0);
        }
        // Returns the state whether or not collection succeeded. After an early failure it is the
        // empty object created at the start.
        return ds;
    }

}
