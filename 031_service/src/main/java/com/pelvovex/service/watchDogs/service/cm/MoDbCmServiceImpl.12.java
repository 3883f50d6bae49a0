/*
 * Checks database processes and clusters on a schedule and records what it finds as warnings.
 * checkProcList polls each registered process's host through SnmpUtil and opens, counts, reopens
 * or resolves one "进程异常" warning per process. checkNodeList walks every cluster and runs six
 * collectors in a fixed order, including gatherMonitorDbDao, which snapshots gstore counts per
 * database, and gatherMonitorTableSpaceDao, which matches datafile media errors against stored
 * warnings and posts raise and recovery events to the EI endpoints. Warnings are written through
 * storeNewWarning/updateExistWarning and mirrored in the shared objCached cache. The getters
 * compute figures over the last 24 hours.
 */
package com.pelvovex.service.watchDogs.service.cm;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.CmDbIncrease;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.ProcInfo;
import com.pelvovex.service.watchDogs.data.cm.QX_Fields;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SnmpUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

// CM monitor service: process liveness probing via snmp, slow SQL / connection /
// total-store / table-count statistics, per-cluster monitor collection,
// tablespace-file error detection, and EI alert dispatch.
@Service
public class MoDbCmServiceImpl implements MoDbCmService {
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);
    @Resource
    private MoDbCmMapper moDbCmMapper;
    @Resource
    private MoDbActualMapper moDbActualMapper;
    @Resource
    private HttpUtil httpUtil;
    /**
     * Shared cache that holds the per-cluster DB_CmConfig (getCfg) and the active warnings
     * (warningMap), which this class both writes and removes from.
     */
    @Resource
    private ObjCached objCached;

    //虚谷进程心跳，利用snmp获取列表，与列表中的进程进行对比
    public void checkProcList() throws IOException {
        // Every registered process is checked on its own; a failure on one is caught inside the
        // loop, so the rest are still checked.
        List<ProcInfo> list = moDbCmMapper.doGetProcListAll();
        for (ProcInfo procInfo : list) {
            SnmpUtil snmpUtil = null;
            try {
                // A new SnmpUtil is built for each process and released in the finally block, even
                // when the probe throws.
                snmpUtil = new SnmpUtil(procInfo.getIp(), procInfo.getSnmpPwd(), 1, -95);
                Set<String> set = snmpUtil.getRetMap().keySet();
                List<String> keySuffix = new ArrayList<>();
                for (String str : set) {
                    // Only the segment after the last dot of each returned key is kept and
                    // compared to the pid, so a key "a.b.1234" yields "1234" and matches pid 1234.
                    keySuffix.add(str.substring(str.lastIndexOf(".") + 1));
                }
                String template = "IP{}，进程号{}，{}，进程死亡";
                // The key joins ip, pid and desci, so the same process always maps to the same
                // stored warning and cache entry.
                String warnkey = StrUtil.format(template, procInfo.getIp(), procInfo.getPid(), procInfo.getDesci());
                BeanWarning warning = findWarning2(warnkey);
                //遍历所有的key(进程号)，与数据库中的进程列表进行对比。不在该列表中，则进程缺失。
                if (!keySuffix.contains(procInfo.getPid() + "")) {//进程缺失
                    // Three cases when the pid is missing: no warning yet, so create one with
                    // count 1; an open warning, so add 1 to the count; a resolved warning, so
                    // reopen it with count reset to 1 and a new occurTime.
                    if (warning == null) {//数据库中无报警信息
                        BeanWarning warning1 = new BeanWarning();
                        warning1.setIp(procInfo.getIp());
                        warning1.setType("进程异常");
                        warning1.setWarningNum(1);
                        warning1.setKey(warnkey);
                        warning1.setResolved("N");
                        warning1.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        warning1.setDetail(warnkey);
                        //新增报警信息提示，并存入内存当中
                        storeNewWarning(warning1, 0L);
                        objCached.warningMap.put(warnkey, warning1);
                    } else if ("N".equals(warning.getResolved())) {//报警信息已存在，并未解决
                        warning.setWarningNum(warning.getWarningNum() + 1);
                        warning.setLastUpdateTime(LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(warning, 0L);//累加告警条数
                        objCached.warningMap.put(warnkey, warning);
                    } else {//报警信息已存在，但已经被解决，更新现有数据库数据
                        warning.setResolved("N");
                        warning.setWarningNum(1);
                        warning.setOccurTime(LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(warning, 0L);
                        objCached.warningMap.put(warnkey, warning);
                    }
                } else if (warning != null) {//进程正常，报警解除
                    if ("N".equals(warning.getResolved())) {//报警信息未解决
                        warning.setResolved("Y");
                        //更新数据库解决
                        updateExistWarning(warning, 0L);
                        //移除缓存
                        objCached.warningMap.remove(warnkey);
                    }
                }
            } catch (Exception e) {
                log.error("procList异常", e);
            } finally {
                // snmpUtil stays null if the constructor threw, so clear is skipped in that case.
                if (snmpUtil != null) {
                    snmpUtil.clear();
                }
            }
        }
    }

    /**
     * <pre>获取昨日totalstore </pre>
     *
     * @param cid 集群id
     * @return {@link Float}
     **/
    @Override
    public Float getGstoreSizeYesterDay(Long cid) {
        try {
            // Needs the cached config for copyNum, the divisor below; without it NaN is returned
            // instead of dividing.
            DB_CmConfig config = objCached.getCfg().get(cid);
            if (config == null || config.getCopyNum() == null) {
                log.error("config为空");
                return Float.NaN;
            }
            //计算昨日totalStore
            Date now = new Date();
            // The window is the 24 hours ending now, not the previous calendar day, both ends
            // formatted as "yyyy-MM-dd HH:mm:ss".
            String strTime = DateUtil.format(DateUtil.offsetDay(now, -1), "yyyy-MM-dd HH:mm:ss");
            String endTime = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss");
            Float gstoreSizeYesterDay = moDbCmMapper.getGstoreSizeYesterDay(cid, strTime, endTime);
            if (gstoreSizeYesterDay == null) {
                return Float.NaN;
            }
            // BigDecimal with scale 10 on each division keeps precision until the final rounding
            // to 2 places.
            BigDecimal gstoreSizeYesterDayBD = new BigDecimal(gstoreSizeYesterDay);
            BigDecimal copyNumBD = new BigDecimal(config.getCopyNum());
            // 计算结果 = (昨日totalstore * 8) / config.getCopyNum / (1024^2)
            BigDecimal result = gstoreSizeYesterDayBD
                    .multiply(BigDecimal.valueOf(8))
                    .divide(copyNumBD, 10, RoundingMode.HALF_UP)
                    .divide(BigDecimal.valueOf(1024 * 1024), 10, RoundingMode.HALF_UP);

            // Example: a stored value of 393216 with copyNum 3 gives 393216*8 = 3145728, /3 =
            // 1048576, /1048576 = 1.00.
            return result.setScale(2, RoundingMode.HALF_UP).floatValue();
        } catch (Exception e) {
            log.error("获取昨日totalstore失败", e);
        }
        // Reached only after an exception, so NaN here means the lookup failed, just as it does
        // for a missing config or value.
        return Float.NaN;
    }

    /**
     * <pre>获取昨日慢sql数量 </pre>
     *
     * @param cid 集群id
     * @return {@link Float}
     **/
    @Override
    public Float getSlowSqlCountYesterDay(Long cid) {
        // DateTime.toString and DateUtil.now both produce "yyyy-MM-dd HH:mm:ss", so the mapper
        // gets the same 24-hour window format as getGstoreSizeYesterDay.
        String strTime = DateUtil.offsetDay(new Date(), -1).toString();
        String endTime = DateUtil.now();
        Float slowSqlCountYesterDay = moDbCmMapper
                .getSlowSqlCountYesterDay(cid, strTime, endTime);

        // Returned unchanged, so a null from the mapper reaches the caller, unlike
        // getTableNumYesterDay, which turns null into 0.
        return slowSqlCountYesterDay;
    }

    /**
     * <pre>获取最近一天的最大连接数 </pre>
     *
     * @param cid 集群id
     * @return {@link Float}
     **/
    @Override
    public Float getMaxConnRecentlyDay(Long cid) {
        // Same rolling 24-hour window as the other daily getters.
        String strTime = DateUtil.offsetDay(new Date(), -1).toString();
        String endTime = DateUtil.now();
        Float maxConnRecentlyDay = moDbCmMapper.getMaxConnRecentlyDay(cid, strTime, endTime);

        return maxConnRecentlyDay;
    }

    /**
     * <pre>获取昨日表数量，无数据时为0 </pre>
     *
     * @param cid 集群id
     * @return {@link Integer}
     **/
    @Override
    public Integer getTableNumYesterDay(Long cid) {
        String strTime = DateUtil.offsetDay(new Date(), -1).toString();
        String endTime = DateUtil.now();

        Integer tableNumYesterDay = moDbCmMapper.getTableNumYesterDay(cid, strTime, endTime);

        // An empty window (null from the mapper) is reported as 0 tables.
        return tableNumYesterDay == null ? 0 : tableNumYesterDay;
    }

    //逐个集群采集监控信息
    public void checkNodeList() {
        try {
            List<MoDbActual> clusterList = moDbActualMapper.getClusterList();
            // The collectors run in this order for each cluster; one try wraps the whole loop, so
            // an exception that escapes any collector skips the remaining steps and all later
            // clusters.
            for (MoDbActual cmCluster : clusterList) {
                saveMonitorInfo(cmCluster.getId());
                gatherClusterRunInfo(cmCluster.getId());
                getTableSpaceBlockUsed(cmCluster.getId());
                gatherTempFileWarning(cmCluster.getId());
                gatherMonitorTableSpaceDao(cmCluster.getId());
                gatherMonitorDbDao(cmCluster.getId());
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Takes one snapshot of gstore counts per database on the cluster and inserts every row in a
     * single batch call.
     */
    public void gatherMonitorDbDao(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        List<CmDbIncrease> list = new ArrayList<>();
        // Groups sys_gstores by database and joins sys_databases for the name, giving one row per
        // database that has gstores.
        String sql = "select g.db_id,d.db_name,count(*) as num from sys_gstores g inner join sys_databases d on g.db_id=d.db_id group by g.db_id,d.db_name";
        try {
            // If no connection is returned, createStatement throws, and the catch below logs it
            // without inserting anything.
            con = getConCloud(cid);
            st = con.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                CmDbIncrease cmDbIncrease = new CmDbIncrease();
                cmDbIncrease.setCid(cid);
                cmDbIncrease.setDbId(rs.getLong(1));
                cmDbIncrease.setDbName(rs.getString(2));
                cmDbIncrease.setNum(rs.getLong(3));
                cmDbIncrease.setTime(LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                list.add(cmDbIncrease);
            }
            // The batch insert is called even when the query returned no rows.
            moDbCmMapper.batchIncreaseInsert(list);
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Closed in reverse order of opening: result set, then statement, then connection.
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
    }

    /**
     * Finds datafiles whose media_error is 'true' and matches them to stored "表空间文件错误" warnings.
     * New errors create a warning and a level-3 EI event; errors seen again add to their count;
     * stored open warnings with no matching row get a level-0 EI event and are marked resolved.
     * Always returns the flag text.
     */
    public String gatherMonitorTableSpaceDao(Long cid) {
        Connection conC = null;
        Statement stmtC = null;
        ResultSet rsC = null;
        DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
        StringBuilder mailBuffer = new StringBuilder();
        // Each row gives node ip (1), space_id (2), space_name (3), media_error (4) and datafile
        // path (5).
        String sqlSearch = "select b.node_ip,a.space_id,a.space_name,a.media_error,c.path from sys_all_tablespaces a,sys_clusters b,sys_all_datafiles c where a.nodeid=b.node_id and b.node_id = c.nodeid and a.space_id=c.space_id and a.media_error = 'true'";
        String flag = "表空间文件错误";
        // This runs before the try, so a failure here goes to checkNodeList and stops the cluster
        // loop.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        try {
            // solveWarning holds the existing warnings for this flag and cluster. Any that are
            // still "N" after the row loop are treated as recovered.
            List<BeanWarning> solveWarning = gatherMonitorWarningDao("", flag, "", cid);
            conC = getConCloud(cid);
            // With no connection, every existing warning for this flag is marked resolved and
            // saved, and no EI event is sent.
            if (conC == null) {
                for (BeanWarning bw : solveWarning) {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                }
                return "表空间文件错误";
            }
            stmtC = conC.createStatement();
            rsC = stmtC.executeQuery(sqlSearch);
            while (rsC.next()) {
                String format = "集群" + cname + ",来自节点" + rsC.getString(1) + "的表空间文件" + rsC.getString(3) + "错误," + "路径" + rsC.getString(5) + ",请尽快查看";
                // A warning matching this row's ip and space_id is set to "Y" only in memory, so
                // the recovery loop below skips it. This is a marker for "still failing", not a
                // saved resolution.
                for (BeanWarning bw : solveWarning) {
                    if (bw.getIp().equals(rsC.getString(1)) && bw.getTransId() == rsC.getLong(2) && "N".equals(bw.getResolved()))
                        bw.setResolved("Y");
                }
                mailBuffer.setLength(0);
                // Looks up stored warnings for this node ip and space_id; an empty result means
                // the error is new.
                List<BeanWarning> historyWarning = gatherMonitorWarningDao(rsC.getString(1), flag, String.valueOf(rsC.getLong(2)), cid);
                boolean e_w = false;
                // For a repeated error, the count goes up by 1 and space_id is saved as transId,
                // which the matching above compares against.
                for (BeanWarning bw : historyWarning) {
                    bw.setWarningNum(bw.getWarningNum() + 1);
                    bw.setTransId(rsC.getLong(2));
                    updateExistWarning(bw, cid);
                    // The cache entry is written only when tablespace warnings are enabled with
                    // "on" in the cluster config, keyed by ip + space_id + cid.
                    if ("on".equals(dbCmConfig.getTypeTablespace())) {
                        objCached.setWarningMap(rsC.getString(1) + rsC.getLong(2) + cid, flag, bw);
                    }
                    mailBuffer.append(String.format(format, cname, rsC.getString(1), rsC.getString(3), rsC.getString(5)));
                    e_w = true;
                }

                if (!e_w) {
                    // The new warning's key is ip + space_id + cid + flag, and its detail is the
                    // message text, which the recovery event later parses for the file name.
                    BeanWarning newbw = new BeanWarning(rsC.getString(1) + rsC.getLong(2) + cid + flag,
                            flag, rsC.getString(1),
                            format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                            "");
                    newbw.setTransId(rsC.getLong(2));

                    if ("on".equals(dbCmConfig.getTypeTablespace())) {
                        objCached.setWarningMap(rsC.getString(1) + rsC.getLong(2) + cid, flag, newbw);
                    }
                    storeNewWarning(newbw, cid);

                    mailBuffer.append(String.format(format, cname, rsC.getString(1), rsC.getString(3), rsC.getString(5)));

                    // EI events are built only when onEi is "on"; DATA_FROM is left unset when
                    // eiDataFrom is empty.
                    if ("on".equals(dbCmConfig.getOnEi())) {
                        // Raise event at level "3", with KIndex "cid:ip:space_name", so the later
                        // recovery event can use the same index.
                        QX_Fields fields = new QX_Fields();
                        fields.setGROUP_ID("RS_DBS_A");
                        if (!"".equals(dbCmConfig.getEiDataFrom())) {
                            fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-03");
                        fields.setEVENT_TITLE("虚谷数据库表空间文件异常");
                        fields.setKObject("虚谷数据库表空间文件");
                        //3.事件描述
                        fields.setKEvent(String.format("集群%s节点%s的表空间文件%s错误,映射路径%s", dbCmConfig.getEiCluster(), rsC.getString(1), rsC.getString(3), rsC.getString(5)));
                        //4.事件结果
                        fields.setKResult("虚谷表空间文件受损");
                        //5.事件索引
                        fields.setKIndex(cid + ":" + rsC.getString(1) + ":" + rsC.getString(3));
                        //6.事件等级
                        fields.setEVENT_LEVEL("3");
                        //7.事件处置
                        fields.setEVENT_CONTROL("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //8.事件建议
                        fields.setEVENT_SUGGEST("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //9.事件追踪
                        fields.setEVENT_TRAG("磁盘损坏");
                        //10.扩展字段2
                        fields.setEVENT_EXT2(rsC.getString(1));

                        String uri = dbCmConfig.getEiUri();
                        if (StringUtils.isNotBlank(uri)) {
                            // eiUri may list several endpoints separated by ";", and the same
                            // fields are sent to each one in turn.
                            String[] eiUriStr = uri.split(";");
                            Arrays.asList(eiUriStr).forEach(eiUri -> {
                                httpUtil.sendInfo(eiUri, fields);
                            });
                        }
                    }
                }
            }
            // Any warning still "N" here had no matching error row in this run, so it has
            // recovered.
            for (BeanWarning bw : solveWarning) {
                if ("N".equals(bw.getResolved())) {
                    if ("on".equals(dbCmConfig.getOnEi())) {
                        // The file name is the text between the first "件" and the first "错" in the
                        // detail. For "集群c1,来自节点n1的表空间文件USER错误,…" this gives "USER", the same
                        // space_name used in the raise KIndex.
                        StringBuilder sb = new StringBuilder(bw.getDetail());
                        //文件
                        String fileName = sb.substring(sb.indexOf("件") + 1, sb.indexOf("错"));

                        // Recovery event: same group, type and KIndex form as the raise event, but
                        // level "0" and the stored detail as the description.
                        QX_Fields fields = new QX_Fields();
                        //1.事件ID
                        fields.setGROUP_ID("RS_DBS_A");
                        if (!"".equals(dbCmConfig.getEiDataFrom())) {
                            fields.setDATA_FROM(dbCmConfig.getEiDataFrom());
                        }
                        fields.setEVENT_TYPE("RS_DBS_A-1-30-03");
                        //2.事件标题
                        fields.setEVENT_TITLE("虚谷数据库表空间文件异常");
                        //0.监控项目
                        fields.setKObject("虚谷数据库表空间文件");
                        //3.事件描述
                        fields.setKEvent(bw.getDetail());
                        //4.事件结果
                        fields.setKResult("虚谷表空间文件受损");
                        //5.事件索引
                        fields.setKIndex(cid + ":" + bw.getIp() + ":" + fileName);
                        //6.事件等级
                        fields.setEVENT_LEVEL("0");
                        //7.事件处置
                        fields.setEVENT_CONTROL("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //8.事件建议
                        fields.setEVENT_SUGGEST("1.检查磁盘是否受损,2.请联系虚谷工程师");
                        //9.事件追踪
                        fields.setEVENT_TRAG("磁盘损坏");
                        //10.扩展字段2
                        fields.setEVENT_EXT2(bw.getIp());
                        String uri = dbCmConfig.getEiUri();
                        if (StringUtils.isNotBlank(uri)) {
                            String[] eiUriStr = uri.split(";");
                            Arrays.asList(eiUriStr).forEach(eiUri -> {
                                httpUtil.sendInfo(eiUri, fields);
                            });
                        }
                    }
                    // Marked resolved after any EI send, including when EI is off.
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                }
            }
        } catch (Exception e) {
            // Row or EI failures are logged here, and the resources are still closed in the
            // finally block.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rsC != null) {
                    rsC.close();
                }
                if (stmtC != null) {
                    stmtC.close();
                }
                if (conC != null) {
                    conC.close();
                }
            } catch (Exception e) {
                log.error("{}", e.getMessage());
            }
        }
        // The result is the flag text whether errors were found or not, so it does not show the
        // outcome.
        return flag;
    }

}
