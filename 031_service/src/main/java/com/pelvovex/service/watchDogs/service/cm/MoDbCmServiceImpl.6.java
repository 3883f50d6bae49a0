/*
 * Checks a database cluster and its nodes against the thresholds in DB_CmConfig (trc files, handle
 * count, memory rate, cluster session count) and keeps one warning record per key string. Each
 * check reads the stored warning for its key through the mapper, then creates, increments, reopens
 * or resolves it and writes it back. The Resolved flag moves between "N" (open) and "Y"
 * (resolved). Unresolved warnings are copied into objCached.warningMap only when that check's type
 * switch in the config is "on". Resolving a warning removes it from the map. The cluster session
 * check also posts event records through httpUtil to every configured URI.
 */
package com.pelvovex.service.watchDogs.service.cm;

import cn.hutool.core.util.StrUtil;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);


    /**
     * Every warning lookup and write in this class goes through this mapper, so the stored record,
     * not the cache, decides each state change.
     */
    @Resource
    private MoDbCmMapper moDbCmMapper;

    @Resource
    private HttpUtil httpUtil;

    /**
     * Holds warningMap and QxWarning, keyed by the same key strings that are stored with each
     * warning.
     */
    @Resource
    private ObjCached objCached;


    //通过集群id和ip，从数据库去拿其他相关的信息
    private DB_CmNodeBase getOneNodeBaseInfo(Long id, String ip) {
        // Passes the cluster id and IP straight to the mapper and returns its result unchanged.
        return moDbCmMapper.getOneNodeBaseInfo(id,ip);
    }


    /**
     * Expects l to be [Boolean trcExists, String lastModifiedTime]. Any exception, such as a
     * ClassCastException from other element types, is logged and leaves the warning as it was.
     */
    private void generateTrcWarning(Long cid, DB_CmConfig c, String nodeIP, List<Object> l, String eiCluster) {
        try {
            String warnKey = cid + ":" + nodeIP + ":存在trc文件";
            String detailTemplate = "集群{}，节点IP{}，存在trc文件,最后修改时间为{}";
            BeanWarning bw = findWarning2(warnKey);
            // A list with any size other than two is ignored, so the stored warning is neither
            // raised nor cleared.
            if (l.size() == 2) {
                if ((Boolean) l.get(0)) {
                    //存在trc文件
                    String lastUpdateTime = (String) l.get(1);
                    // On the first sighting, occurrence and last-update times are both the file's
                    // modification time, not the current time.
                    if (bw == null) {
                        BeanWarning bean = new BeanWarning();
                        bean.setWarningNum(1);
                        // The IP column stays empty. The node IP is carried only in the key and
                        // the detail text.
                        bean.setIp("");
                        bean.setType("存在TRC文件");
                        bean.setOccurTime(lastUpdateTime);
                        bean.setLastUpdateTime(lastUpdateTime);
                        bean.setResolved("N");
                        bean.setKey(warnKey);
                        bean.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP, lastUpdateTime));
                        bean.setCid(cid);
                        // The record is stored even when typeTrc is off. The switch only controls
                        // whether it is also cached.
                        storeNewWarning(bean, cid);
                        if ("on".equals(c.getTypeTrc())) {
                            objCached.warningMap.put(warnKey, bean);
                        }
                    } else {
                        // A warning that is still open gets its count incremented and its time
                        // refreshed on every poll that still sees a trc file.
                        if ("N".equals(bw.getResolved())) {
                            bw.setLastUpdateTime(lastUpdateTime);
                            bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP, lastUpdateTime));
                            bw.setWarningNum(bw.getWarningNum() + 1);
                            // The last argument is a flag passed through to the mapper: "N" here,
                            // "Y" when reopening, "" when resolving.
                            updateExistWarningTrc(bw, cid, "N");
                            if ("on".equals(c.getTypeTrc())) {
                                objCached.warningMap.put(warnKey, bw);
                            }
                        } else {
                            // The stored time is compared with everything from its last "." cut
                            // off. A stored "T.0" is compared as "T". A different modification
                            // time means a new trc file, so the warning reopens with its count
                            // reset to 1.
                            if (!bw.getLastUpdateTime().substring(0, bw.getLastUpdateTime().lastIndexOf("."))
                                    .equals(lastUpdateTime)) {
                                bw.setResolved("N");
                                bw.setWarningNum(1);
                                bw.setLastUpdateTime(lastUpdateTime);
                                bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP, lastUpdateTime));
                                updateExistWarningTrc(bw, cid, "Y");
                                if ("on".equals(c.getTypeTrc())) {
                                    objCached.warningMap.put(warnKey, bw);
                                }
                            } else {
                                // Same modification time as when the warning was resolved: the
                                // same file has already been handled, so the warning stays
                                // resolved and is dropped from the cache.
                                objCached.warningMap.remove(warnKey);
                            }
                        }
                    }
                } else {
                    //不存在trc文件
                    if ((bw != null && "N".equals(bw.getResolved()))) {
                        bw.setResolved("Y");
                        updateExistWarningTrc(bw, cid, "");
                        objCached.warningMap.remove(warnKey);
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * The comparison unboxes both Integers, so a null count or threshold throws. The catch below
     * logs it, and the warning is left unchanged.
     */
    private void generateNodeHandleWarning(Long cid, DB_CmConfig c, String nodeIP, Integer nodeHandle, String eiCluster) {
        try {
            String warnKey = cid + ":" + nodeIP + ":句柄数超过阈值";
            String detailTemplate = "集群{}，节点IP{}，句柄数超过阈值";
            BeanWarning bw = findWarning2(warnKey);
            // The check is strictly greater than: with a threshold of 1000, 1001 raises the
            // warning and 1000 counts as normal.
            if (nodeHandle > (c.getHandleCount())) {
                //句柄数超过阈值
                if ((bw == null)) {
                    //没有告警信息，则存进去
                    BeanWarning bean = new BeanWarning();
                    bean.setWarningNum(1);
                    bean.setIp("");
                    bean.setType("节点句柄数异常");
                    // Times are local wall-clock time formatted to whole seconds.
                    bean.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    bean.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    bean.setResolved("N");
                    bean.setKey(warnKey);
                    bean.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP));
                    bean.setCid(cid);
                    storeNewWarning(bean, cid);
                    if ("on".equals(c.getTypeHandleCount())){
                        objCached.warningMap.put(warnKey, bean);
                    }
                } else {
                    if ("N".equals(bw.getResolved())) {
                        //存在未处理的告警信息，更新
                        bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP));
                        bw.setWarningNum(bw.getWarningNum() + 1);
                        // An open warning is written with updateExistWarning. A reopened one goes
                        // through updateExistWarning2 with "Y" below.
                        updateExistWarning(bw, cid);
                        if ("on".equals(c.getTypeHandleCount())){
                            objCached.warningMap.put(warnKey, bw);
                        }
                    } else {
                        //存在已处理的告警信息，更新，并重新置为未处理
                        bw.setResolved("N");
                        bw.setWarningNum(1);
                        bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        bw.setDetail(StrUtil.format(detailTemplate, eiCluster, nodeIP));
                        updateExistWarning2(bw, cid, "Y");
                        if ("on".equals(c.getTypeHandleCount())){
                            objCached.warningMap.put(warnKey, bw);
                        }
                    }
                }
            } else {
                //句柄数没超过过阈值
                if (bw != null) {
                    // Only an open warning is resolved, and it leaves the cache at that point.
                    if ("N".equals(bw.getResolved())) {
                        bw.setResolved("Y");
                        updateExistWarning(bw,cid);
                        objCached.warningMap.remove(warnKey);
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Thin pass-throughs: the flag y reaches the mapper unchanged.
     */
    private void updateExistWarning2(BeanWarning bw, Long cid, String y) {
        moDbCmMapper.updateExistWarning2(bw,cid,y);
    }

    private void updateExistWarningTrc(BeanWarning bw, Long cid, String y) {
        moDbCmMapper.updateExistWarningTrc(bw,cid,y);
    }

    /**
     * Reads from the mapper rather than warningMap, so a warning whose type switch kept it out of
     * the cache is still found here.
     */
    private BeanWarning findWarning2(String warnKey) {
        BeanWarning beanWarning = moDbCmMapper.findWarning2(warnKey);
        return beanWarning;
    }

    /**
     * The cache is looked up by key and type concatenated. A warning that was never cached is
     * therefore not resolved by this method.
     */
    private void removeWarning(String key, String type, Long cid) {
        BeanWarning bw = objCached.warningMap.get(key+type);
        if (bw != null) {
            bw.setResolved("Y");
            updateExistWarning(bw,cid);
            objCached.removeWarningMap(key,type);
        }
    }

    /**
     * Does nothing unless onEi is "on". isWarning picks level "2" for a raised event and "0" for a
     * cleared one, and index becomes KIndex.
     */
    public void sendNetWorkDiscardEI(boolean isWarning, String cname, DB_CmConfig c, BeanWarning bw, String index) {
        if ("on".equals(c.getOnEi())){
            QX_Fields eiFiled = new QX_Fields();
            eiFiled.setGROUP_ID("RS_DBS_A");
            // A null value also passes this test, because only the exact empty string is skipped.
            if (!"".equals(c.getEiDataFrom())){
                eiFiled.setDATA_FROM(c.getEiDataFrom());
            }
            eiFiled.setEVENT_TYPE("RS_DBS_A-2-31-02");
            eiFiled.setEVENT_TITLE("虚谷数据库节点网卡严重丢包");
            eiFiled.setKObject(cname);
            eiFiled.setKEvent(bw.getDetail());
            eiFiled.setKResult("");
            eiFiled.setKIndex(index);
            eiFiled.setEVENT_CONTROL("请联系虚谷工程师");
            eiFiled.setEVENT_SUGGEST("1、通过ethtool查看网卡速率是否降速\n2、测试一个外网和两个内网网卡网络丢包情况，通过ping IP -f -s 60000 -c 10000 丢包率不超过5%\n3、检查网口与网线是否出现异常\n4、联系虚谷工程师");
            eiFiled.setKComment("");
            eiFiled.setEVENT_TRAG("1、节点网络异常 2、业务繁忙");
            eiFiled.setEVENT_EXT2("");
            if (isWarning){
                eiFiled.setEVENT_LEVEL("2");
            }else{
                eiFiled.setEVENT_LEVEL("0");
            }
            String statusEiUri = c.getEiUri();
            // A null or blank URI setting sends nothing. split drops trailing empty parts, so
            // "u1;u2;" posts to two URIs, one after another in list order.
            if (StringUtils.isNotBlank(statusEiUri)){
                String[] uris = statusEiUri.split(";");
                List<String> uriList = Arrays.asList(uris);
                uriList.forEach(uri -> {
                    httpUtil.sendInfo(uri,eiFiled);
                });
            }
        }
    }

    /**
     * Unlike the other checks, this method has no try/catch, so exceptions reach the caller. The
     * key uses the EI cluster name rather than cid.
     */
    public void generateMemWarning(Long cid, String eiCluster, String nodeIP, DB_CmConfig c, Double memRate) {
        String keyTemplate = "集群{},节点IP{}，内存使用率超过阈值";
        // The key doubles as the detail text. Two clusters with the same EI name and node IP share
        // one record.
        String warnKey = StrUtil.format(keyTemplate, eiCluster, nodeIP);
        BeanWarning bw = findWarning2(warnKey);
        // The check is strictly greater than: a rate equal to memPercent counts as normal and
        // resolves an open warning.
        if (memRate > c.getMemPercent()){
            if (bw == null){
                BeanWarning beanWarning = new BeanWarning();
                beanWarning.setKey(StrUtil.format(keyTemplate, eiCluster, nodeIP));
                beanWarning.setIp("");
                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                beanWarning.setResolved("N");
                beanWarning.setType("节点内存使用率异常");
                beanWarning.setCid(cid);
                beanWarning.setDetail(warnKey);
                storeNewWarning(beanWarning,cid);
                if ("on".equals(c.getTypeMem())){
                    objCached.warningMap.put(warnKey,beanWarning);
                }
            }else{
                if ("N".equals(bw.getResolved())){
                    bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    bw.setWarningNum(bw.getWarningNum() + 1);
                    updateExistWarning(bw, cid);
                    if ("on".equals(c.getTypeMem())){
                        objCached.warningMap.put(warnKey,bw);
                    }
                }else {
                    // Only a record marked exactly "Y" is reopened. Any other resolved value
                    // leaves the record untouched.
                    if ("Y".equals(bw.getResolved())){
                        bw.setWarningNum(1);
                        bw.setResolved("N");
                        updateExistWarning2(bw,cid,"Y");
                        if ("on".equals(c.getTypeMem())){
                            objCached.warningMap.put(warnKey,bw);
                        }
                    }
                }
            }
        }else{
            // With no record or an already resolved one, nothing is written.
            if (bw != null){
                if ("N".equals(bw.getResolved())){
                    bw.setResolved("Y");
                    updateExistWarning(bw,cid);
                    objCached.warningMap.remove(warnKey);
                }
            }
        }
    }

    /**
     * Counts sessions in sys_all_sessions over a direct connection to the cluster. If getConCloud
     * returns null, the method exits before any warning is touched.
     */
    public void generateClusterWarningAndEI(Long cid, DB_CmConfig c) {
        try {
            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            // If the query throws, the count stays 0. The check below then treats the cluster as
            // under the threshold and resolves any open warning.
            int clusterSession = 0;
            String sql = "select count(*) from sys_all_sessions";
            try {
                con = getConCloud(cid);
                if (con == null) {
                    return;
                }
                st = con.createStatement();
                rs = st.executeQuery(sql);
                // count(*) returns a single row, so the loop assigns once.
                while (rs.next()) {
                    clusterSession = rs.getInt(1);
                }
            } catch (Exception e) {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            }finally {
                // Resources are closed in reverse order of opening. A close failure logs only its
                // message, and the warning check still runs.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (st != null) {
                        st.close();
                    }
                    if (con != null) {
                        con.close();
                    }
                } catch (Exception e) {
                    log.error("{}", e.getMessage());
                }
            }
            // For cid 5 the key is "集群:5连接数异常" and KIndex is "5".
            String key = "集群:" + cid + "连接数异常";
            String detailTemplate = "集群{}连接数异常,超过阈值{}";
            // The detail reports the configured threshold, not the measured session count.
            String detail = StrUtil.format(detailTemplate, c.getEiCluster(), c.getClusterSessionMax());
            String KIndex = cid + "";

            BeanWarning bw = findWarning2(key);
            // The check is strictly greater than: a count equal to clusterSessionMax is treated as
            // normal.
            if (clusterSession > c.getClusterSessionMax()) {
                //集群连接数超过阈值
                if (bw == null) {
                    //没有告警信息，存进去
                    BeanWarning bean = new BeanWarning();
                    bean.setType("数据库连接数异常");
                    bean.setIp("");
                    bean.setCid(cid);
                    bean.setDetail(detail);
                    bean.setKey(key);
                    bean.setResolved("N");
                    bean.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    storeNewWarning(bean, cid);
                    if ("on".equals(c.getTypeSessionMax())){
                        objCached.warningMap.put(key, bean);
                    }
                    // An event is sent only when the warning is first created here and when it is
                    // resolved below. Increments and reopens send none.
                    sendClustersessionEI(true, c.getEiCluster(), c, bean, KIndex);
                } else {
                    if ("N".equals(bw.getResolved())) {
                        //存在未处理的告警信息
                        bw.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        bw.setWarningNum(bw.getWarningNum() + 1);
                        // The refreshed detail is passed in separately, so a changed threshold
                        // reaches the stored text.
                        updateExistWarningAndDetail(bw, cid, detail);
                        if ("on".equals(c.getTypeSessionMax())){
                            objCached.warningMap.put(key, bw);
                        }
                    } else {
                        //存在已处理的告警信息，更新，并重新置为未处理
                        bw.setWarningNum(1);
                        bw.setResolved("N");
                        // Reopening goes through the same "Y" path as the other checks and resets
                        // the count to 1.
                        updateExistWarning2(bw, cid, "Y");
                        if ("on".equals(c.getTypeSessionMax())){
                            objCached.warningMap.put(key, bw);
                        }
                    }
                }
            } else {
                if (bw != null) {
                    if ("N".equals(bw.getResolved())) {
                        //删除告警
                        bw.setResolved("Y");
                        updateExistWarning(bw, cid);
                        objCached.warningMap.remove(key);
                        // Resolving also clears the key from QxWarning, alongside warningMap.
                        objCached.QxWarning.remove(key);
                        sendClustersessionEI(false, c.getEiCluster(), c, bw, KIndex);
                    } else if ("Y".equals(bw.getResolved())) {
                        objCached.warningMap.remove(key);
                        objCached.QxWarning.remove(key);
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Builds the same event structure as sendNetWorkDiscardEI but with the session type, title and
     * advice. It has the same onEi gate, level mapping and URI splitting.
     */
    public void sendClustersessionEI(boolean isWarning, String cname, DB_CmConfig c, BeanWarning bw, String index) {
        if ("on".equals(c.getOnEi())){
            QX_Fields eiFiled = new QX_Fields();
            eiFiled.setGROUP_ID("RS_DBS_A");
            // As in the packet-loss event, only the exact empty string leaves DATA_FROM unset.
            if (!"".equals(c.getEiDataFrom())){
                eiFiled.setDATA_FROM(c.getEiDataFrom());
            }
            eiFiled.setEVENT_TYPE("RS_DBS_A-1-30-08");
            eiFiled.setEVENT_TITLE("虚谷数据库集群连接数异常");
            eiFiled.setKObject(cname);
            eiFiled.setKEvent(bw.getDetail());
            eiFiled.setKResult("");
            eiFiled.setKIndex(index);
            eiFiled.setEVENT_CONTROL("请联系虚谷工程师");
            eiFiled.setEVENT_SUGGEST("请联系虚谷工程师");
            eiFiled.setKComment("");
            eiFiled.setEVENT_TRAG("应用持有数据库资源未释放");
            eiFiled.setEVENT_EXT2("");
            if (isWarning){
                eiFiled.setEVENT_LEVEL("2");
            }else{
                eiFiled.setEVENT_LEVEL("0");
            }
            String statusEiUri = c.getEiUri();
            if (StringUtils.isNotBlank(statusEiUri)){
                String[] uris = statusEiUri.split(";");
                List<String> uriList = Arrays.asList(uris);
                uriList.forEach(uri -> {
                    httpUtil.sendInfo(uri,eiFiled);
                });
            }
        }
    }

}
