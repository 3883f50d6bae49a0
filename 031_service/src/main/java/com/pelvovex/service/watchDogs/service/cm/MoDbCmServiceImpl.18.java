/*
 * Monitors database clusters and records warnings about them. getConCloud opens a pooled
 * connection to the first reachable node of a cluster and, as a side effect, resolves or raises
 * that cluster's connection warning. gatherDeadLock and gatherMasterAndSlaveStatus each get a
 * connection through getConCloud, query system tables and turn rows into warnings. Warnings are
 * saved through MoDbCmMapper via storeNewWarning and updateExistWarning, and are mirrored in
 * objCached's shared warning map only when the cluster's DB_CmConfig switch for that warning type
 * is "on". The caller owns the returned connection and must close it, as both gatherers do in
 * their finally blocks.
 */
package com.pelvovex.service.watchDogs.service.cm;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_ErrorLog;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualDetailMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose fields are all injected; the only mutable state it touches is the
 * per-cluster configuration and warning map held by objCached.
 */
@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    @Resource
    private MoDbCmMapper moDbCmMapper;

    @Resource
    private MoDbActualDetailMapper moDbActualDetailMapper;

    @Resource
    private RaDataSourceMapper raDataSourceMapper;

    @Resource private MoDbActualMapper moDbActualMapper;

    /**
     * Shared cache keyed by cluster id for configuration (getCfg) and by cluster id or warning key
     * for live warnings; every method here may read or change it.
     */
    @Resource private ObjCached objCached;

    @Override
    public Connection getConCloud(Long actualId) {
        // Declared outside the try so the catch block can reuse the warnings that may already have
        // been loaded and so a failure still returns null.
        Connection connection=null;
        List<BeanWarning> historyWarning=null;
        // Read before the try so the failure path can check the warning switches even when the
        // node lookup throws.
        DB_CmConfig cmConfig = objCached.getCfg().get(actualId);
        try{
            // An id of 0 skips the node lookup entirely, so connection stays null but the code
            // below still resolves this cluster's connection warnings.
            if(actualId!=0){
                MoDbActualDetail mdad=new MoDbActualDetail();
                mdad.setActualId(actualId);
                List<MoDbActualDetail> moDbActualDetailList=moDbActualDetailMapper.select(mdad);

                if(moDbActualDetailList==null|| moDbActualDetailList.isEmpty()){
                    throw new ServiceException("无可用节点！");
                }

                // Nodes are tried in the order the mapper returns them and the first connection
                // obtained wins; a node that throws is logged and removed only from this local
                // list.
                Iterator<MoDbActualDetail> iterator = moDbActualDetailList.iterator();
                while (iterator.hasNext()) {
                    MoDbActualDetail moDbActualDetail = iterator.next();
                    RaDataSource srcDataSource=raDataSourceMapper.selectByPrimaryKey(moDbActualDetail.getDataSourceId());
                    try {
                        connection=DbPoolManager.getConn(srcDataSource);
                    }catch (Exception e){
                        log.warn("{},{},{}",srcDataSource.getAddress(),srcDataSource.getPort(),e.getMessage());
                        iterator.remove();
                    }
                    if(connection!=null){
                        break;
                    }
                }
                // Every node failed, so the exception goes to the catch below, which counts or
                // creates the connection warning.
                if(connection==null){
                    throw new ServiceException("无法连接数据库,请检查数据库密码、端口是否正确！");
                }
            }
            // On success every stored connection warning for this cluster is marked resolved "Y",
            // which sends it through updateExistWarning's second branch, and is removed from the
            // cached warning map.
            historyWarning= gatherMonitorWarningDao("", "集群连接异常", "", actualId);
            for(BeanWarning bw:historyWarning){
                objCached.removeWarningMap(String.valueOf(actualId),"集群连接异常");
                bw.setResolved("Y");
                updateExistWarning(bw, actualId);
            }
        }catch (Exception e){
            // The list is still null when the failure happened before it was loaded; if the
            // failure came from the resolution loop above, the list already loaded is reused.
            if(historyWarning==null){
                historyWarning= gatherMonitorWarningDao("", "集群连接异常", "", actualId);
            }
            boolean existWarning=false;
            // Warnings are counted or created only when a cluster row with this id, type 2 and
            // status 1 exists; otherwise the failure is swallowed with no record.
            MoDbActual mda=new MoDbActual();
            mda.setId(actualId);
            mda.setType(2);
            mda.setStatus(1);
            MoDbActual moDbActual= moDbActualMapper.selectOne(mda);
            // Each existing warning has its count raised by one and is written back through
            // whichever update branch its current resolved flag selects.
            for(BeanWarning bw:historyWarning){
                if(moDbActual!=null){
                    bw.setWarningNum(bw.getWarningNum()+1);
                    updateExistWarning(bw, actualId);
                    if (cmConfig!=null&&"on".equals(cmConfig.getTypeOther())){
                        objCached.setWarningMap(String.valueOf(actualId),"集群连接异常",bw);
                    }
                    existWarning=true;
                }
            }
            // A new warning is created only if none existed, the node switch is "on" and the
            // cluster row was found; for cluster 7 its key is "7" followed by the
            // connection-warning label, and its detail carries the cluster name and the exception
            // message.
            if(cmConfig!=null&&!existWarning&&"on".equals(cmConfig.getOnNode())&&moDbActual!=null){
                BeanWarning bw=new BeanWarning(actualId+"集群连接异常","集群连接异常","","集群:"+moDbActual.getName()+":"+e.getMessage(), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),"");
                if ("on".equals(cmConfig.getTypeOther())){
                    objCached.setWarningMap(String.valueOf(actualId),"集群连接异常",bw);
                }
                storeNewWarning(bw, actualId);
            }
        }
        // Null on any failure; exceptions never leave this method, so callers must check for null.
        return connection;
    }

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void storeNewWarning(BeanWarning bw, Long actualId) {
        moDbCmMapper.storeNewWarning(bw,actualId);
    }

    @Override
    public void updateExistWarning(BeanWarning bw, Long actualId) {
        // clusterId and lastUpdateTime are sent on both branches; the rest depends on the resolved
        // flag.
        Map<String,Object> params=new HashMap<>();
        params.put("clusterId",actualId);
        params.put("lastUpdateTime",LocalDateTime.now());
        // Only an open "N" warning writes its count through updateWarning1; any other flag,
        // including null, goes to updateWarning2 with a transaction id.
        if("N".equals(bw.getResolved())){
            params.put("warningNum",bw.getWarningNum());
            // A null or one-character ip is stored as an empty string, so "-" becomes "".
            params.put("ip",bw.getIp()==null||bw.getIp().length()==1?"":bw.getIp());
            params.put("type",bw.getType());
            params.put("detail",bw.getDetail());
            params.put("resolved",bw.getResolved());
            moDbCmMapper.updateWarning1(params);
        }else {
            params.put("resolved",bw.getResolved());
            params.put("ip",bw.getIp()==null||bw.getIp().length()==1?"":bw.getIp());
            params.put("type",bw.getType());
            params.put("detail",bw.getDetail());
            // A transaction id that is zero or negative is sent as 0.
            params.put("transid",bw.getTransId()>0?bw.getTransId():0);
            moDbCmMapper.updateWarning2(params);
        }
    }

    @Override
    public MoResource getOneNodeBaseInfoByNodeId(Long actualId, Long actualDetailId) {
        return moDbCmMapper.getOneNodeBaseInfoByNodeId(actualId,actualDetailId);
    }

    @Override
    public void updateWarningNumByKey(String key) {
        // The current time is passed as a "yyyy-MM-dd HH:mm:ss" string, the same format used for
        // occur times elsewhere here.
        moDbCmMapper.updateWarningNumByKey(key, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    @Override
    public void gatherDeadLock(Long cid) {
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        DB_CmConfig config = objCached.getCfg().get(cid);
        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String sql = "select nodeid as `nodeId`,err_code as `errCode`,ex_time as `exTime`,client_ip as `clientIp`,user as `user`,db_id as `dbId`,err_str as `errStr`,sql_str as `sqlStr` from sys_all_error_log where err_code=14001 and sql_str!='' and ex_time>?  order by ex_time desc;";
        try {
            con = getConCloud(cid);
            st = con.prepareStatement(sql);
            // The cutoff is now minus 60 days, bound as the string form of the Hutool date.
            st.setString(1, DateUtil.offsetDay(new Date(), -60).toString());
            rs = st.executeQuery();
            List<DB_ErrorLog> errorLogs = DbPoolManager.getList(DB_ErrorLog.class, rs);
            for (DB_ErrorLog l : errorLogs) {
                // The key includes the execution time, so every logged occurrence becomes its own
                // warning, e.g. "1:<client ip>:14001:<user>:<db>:<time>".
                String warnKey = l.getNodeId() + ":" + l.getClientIp() + ":" + l.getErrCode() + ":" + l.getUser() + ":" + l.getDbName()+":"+ l.getExTime();
                BeanWarning bw = findWarning2(warnKey);
                String warningString = "集群{}，节点号{}，{}";
                // An unseen key is stored with count 1 and flag "N", and cached only when the
                // deadlock switch is "on"; a known key is never updated, and is only dropped from
                // the cache once it has been resolved.
                if (bw == null) {
                    BeanWarning warning = new BeanWarning();
                    warning.setIp(l.getClientIp());
                    warning.setOccurTime(l.getExTime().toString());
                    warning.setWarningNum(1);
                    warning.setResolved("N");
                    warning.setKey(warnKey);
                    warning.setDetail(StrUtil.format(warningString, cname, l.getNodeId(), l.getErrStr()));
                    warning.setSql(l.getSqlStr());
                    warning.setCid(cid);
                    warning.setType("死锁异常");
                    storeNewWarning(warning, cid);
                    if ("on".equals(config.getTypeDeadLock())) {
                        objCached.warningMap.put(warnKey, warning);
                    }
                } else {
                    if ("Y".equals(bw.getResolved())) {
                        objCached.warningMap.remove(bw.getKey());
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged with the stack trace and not rethrown, so one bad cluster does
            // not stop the caller.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Resources are closed in reverse order of opening; a close failure is only logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (st != null) {
                    st.close();
                }
                if(con!=null){
                    con.close();
                }
            }catch (Exception e){
                log.error(e.getMessage());
            }
        }
    }

    @Override
    public void gatherMasterAndSlaveStatus(Long cid) {
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String nodeCountSql = "select count(*) from sys_clusters";
        int nodeCount = 0;
        String sql = "select db.db_name,sto.gsto_no,sto.store_sta,sto.store_num from sys_gstores sto inner join sys_databases db on sto.db_id=db.db_id\n" +
                "where db_name!='system'";
        try {
            con = getConCloud(cid);
            // Null means getConCloud already recorded the connection problem, so there is nothing
            // to check.
            if (con == null) {
                return;
            }
            stmt = con.createStatement();
            rs = stmt.executeQuery(nodeCountSql);
            // count(*) yields a single row, so nodeCount ends as the number of rows in
            // sys_clusters.
            while (rs.next()) {
                nodeCount = rs.getInt(1);
            }
            // Running a second query on the same Statement closes the first ResultSet under JDBC
            // rules; reassigning rs lets the finally block close the second.
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int versionNum = rs.getInt(4);
                int versionStatus = rs.getInt(3);
                int gsto_no = rs.getInt(2);
                String dbName = rs.getString(1);
                String warnkeyTemplate = "集群{},库{},全局存储号{},主副版本状态异常";
                // For cluster "c1", database "db1" and store 5 the key is
                // "集群c1,库db1,全局存储号5,主副版本状态异常", so each store has at most one warning.
                String warnKey = StrUtil.format(warnkeyTemplate, cname, dbName, gsto_no);
                BeanWarning bw = findWarning(warnKey);
                // Expected status is 41, 57 or 61 for three stores on three or more, two or one
                // nodes, 9 for two stores and 1 for one store; a mismatch calls handleWarning with
                // true, a match with an existing warning calls it with false, and any other count
                // is ignored.
                if (versionNum == 3) {
                    if (nodeCount >= 3) {
                        if (versionStatus != 41) {
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                        } else {
                            if(bw!=null&&versionStatus==41){
                                handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                            }
                        }
                    }else if(nodeCount==2){
                        if (versionStatus != 57) {
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                        } else {
                            if(bw!=null&&versionStatus==57){
                                handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                            }
                        }
                    }else if(nodeCount==1){
                        if (versionStatus != 61) {
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                        } else {
                            if(bw!=null&&versionStatus==61){
                                handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                            }
                        }
                    }
                } else if (versionNum == 2) {
                    if (versionStatus != 9) {
                        handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                    } else {
                        if(bw!=null&&versionStatus==9){
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                        }
                    }
                } else if (versionNum == 1) {
                    if (versionStatus != 1) {
                        handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,true);
                    } else {
                        if(bw!=null&&versionStatus==1){
                            handleWarning(cid, cname, dbName, gsto_no, bw, warnKey,false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if(con!=null){
                    con.close();
                }
            }catch (Exception e){
                log.error(e.getMessage());
            }
        }
    }

    /**
     * status true means the store is abnormal; with no existing warning and status false nothing
     * happens.
     */
    private void handleWarning(Long cid, String cname, String dbName, Integer gsto_no, BeanWarning bw, String warnKey,boolean status) {
        DB_CmConfig config = objCached.getCfg().get(cid);
        // A new abnormal store is saved as an open "N" warning and cached only when the
        // global-store switch is "on".
        if(bw==null&&status){
            BeanWarning warning = new BeanWarning();
            warning.setKey(warnKey);
            warning.setIp("");
            warning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            warning.setResolved("N");
            warning.setType("全局存储状态异常");
            warning.setCid(cid);
            warning.setDetail("集群" + cname + ",库" + dbName + ",全局存储号" + gsto_no+"状态异常");
            storeNewWarning(warning, cid);
            if ("on".equals(config.getTypeGsto())) {
                objCached.warningMap.put(warnKey, warning);
            }
        }else if(bw!=null){
            // An open warning that is still abnormal gets a fresh occur time and its count raised
            // by one; once normal it is resolved "Y" and removed from the cache whatever the
            // switch says.
            if("N".equals(bw.getResolved())){
                if(status){
                    bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    // Keeping the flag "N" makes updateExistWarning take its open-warning branch,
                    // which is the one that writes the new count.
                    bw.setResolved("N");
                    bw.setWarningNum(bw.getWarningNum()+1);
                    updateExistWarning(bw, cid);
                    if ("on".equals(config.getTypeGsto())) {
                        objCached.warningMap.put(warnKey, bw);
                    }
                }else {
                    bw.setResolved("Y");
                    updateExistWarning(bw, cid);
                    objCached.warningMap.remove(warnKey);
                }
            }else {
                // A warning that is not open is reopened with its count restarted at 1 and a fresh
                // occur time, then cached if the switch is "on".
                bw.setResolved("N");
                bw.setWarningNum(1);
                bw.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                updateExistWarning(bw, cid);
                if ("on".equals(config.getTypeGsto())) {
                    objCached.warningMap.put(warnKey, bw);
                }
            }
        }
    }

}
