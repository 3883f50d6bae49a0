/*
 * Runs monitoring checks against a database cluster and keeps warning records for table-space disk
 * use and table storage validity. Each check opens a fresh connection to the cluster through
 * getConCloud, reads system tables, and closes the connection before returning. Warnings are
 * matched by a formatted key text and stored or updated with storeNewWarning and
 * updateExistWarning. The shared objCached holds per-cluster configuration and warningMap, the
 * in-memory set of warnings that are active and enabled. A warning is added to warningMap only
 * when its type's switch is "on", but it is removed on resolution whatever the switch says.
 */
package com.pelvovex.service.watchDogs.service.cm;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.TableSpaceDiskPercent;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Storage;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    /**
     * Every failing check logs here and carries on, so callers never see a database error.
     */
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    @Resource
    private MoDbCmMapper moDbCmMapper;

    @Resource
    private MoDbActualMapper moDbActualMapper;

    /**
     * Shared cache: getCfg() maps a cluster id to its DB_CmConfig, and warningMap holds the active
     * warnings by key.
     */
    @Resource
    private ObjCached objCached;

    @Override
    public String showKernel(Long cid) {
        String sql="show db_kernel";
        try(Connection conn=getConCloud(cid);
            Statement statement=conn.createStatement();
            ResultSet rs=statement.executeQuery(sql)){
            // Only the first row is read: the method returns its DB_KERNEL value, and
            // try-with-resources closes the result set, statement and connection on the way out.
            while (rs.next()){
                return rs.getString("DB_KERNEL");
            }
        }catch(Exception e){
            log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        // Reached when the query gives no rows or throws, so callers get "0.0" rather than null.
        return "0.0";
    }


    @Override
    public void gatherTableSpaceDiskPercentWarning(Long cid) {
        DB_CmConfig config=objCached.getCfg().get(cid);
        List<TableSpaceDiskPercent> tableSpaceDiskPercents=new ArrayList<>();
        List<SNMP_Storage> data = null;
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        // The inner union gives one row per node for the summed TEMP_SPACE data file sizes
        // (curr_size/1024) and further rows per node for major_num*8/1024 from sys_clusters; the
        // outer query adds them into one storage figure per nodeid.
        String  sql = "select nodeid,sum(count) from(" +
                "select space.nodeid,sum(file.curr_size/1024) as count from sys_datafiles file inner join sys_tablespaces space \n" +
                "on file.space_id = space.space_id where space.space_type='TEMP_SPACE' group by space.nodeid\n" +
                "union select node_id,major_num*8/1024 from sys_clusters group by node_id,major_num) " +
                "group by nodeid;";
        try {
            conn = this.getConCloud(cid);
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            TableSpaceDiskPercent tableSpaceDiskPercent;
            while(rs.next()) {
                tableSpaceDiskPercent = new TableSpaceDiskPercent();
                tableSpaceDiskPercent.setNid(rs.getLong(1));
                // The summed size is rounded to two decimals before it is stored on the bean.
                tableSpaceDiskPercent.setStoreSize(NumberUtil.round(rs.getDouble(2), 2));
                tableSpaceDiskPercents.add(tableSpaceDiskPercent);
            }
            // Node IPs are looked up only after the result set is fully read, with one mapper call
            // per node.
            for(TableSpaceDiskPercent percent:tableSpaceDiskPercents){
                TableSpaceDiskPercent tdp=percent;
                percent.setNip(moDbCmMapper.getNipByNidAndCid(tdp.getNid(),cid));
            }
        } catch (Exception e) {
            log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
        }finally {
            // The resources are closed in reverse order of opening, and a failure while closing is
            // only logged.
            try {
                if(rs!=null)rs.close();
                if(st!=null)st.close();
                if(conn!=null)conn.close();
            }catch (Exception e){
                log.error("{}", e.getMessage());
            }
        }
    }

    @Override
    public void generateTableSpaceDiskWarning(Long cid,DB_CmConfig config,TableSpaceDiskPercent tableSpaceDiskPercent,
                                                     Boolean needGenerateWarning){
        // The cluster name is part of both the key and the detail text, so renaming a cluster
        // produces new keys and leaves older warnings unmatched.
        String cname=moDbActualMapper.selectByPrimaryKey(cid).getName();
        String warnkeyTemplate="集群:{},节点号:{},节点IP:{},表空间文件占用磁盘比异常";
        String detailTemplate="集群:{},节点号:{},节点IP:{},表空间文件占用磁盘比超过阈值";
        String warnkey= StrUtil.format(warnkeyTemplate,cname,tableSpaceDiskPercent.getNid(),tableSpaceDiskPercent.getNip());
        String detail=  StrUtil.format(detailTemplate,cname,tableSpaceDiskPercent.getNid(),tableSpaceDiskPercent.getNip());
        // The lookup goes by the key text alone, so the node id and IP placed in the key are what
        // tell one node's warning from another's.
        BeanWarning warning=findWarning2(warnkey);
        // States: no record means a new one is created only when needGenerateWarning is set; "N"
        // with the condition still present raises the count, and "N" without it resolves the
        // warning; "Y" with the condition back reopens it with the count reset to 1.
        if(warning==null){
            if(needGenerateWarning){
                BeanWarning beanWarning=new BeanWarning();
                beanWarning.setKey(warnkey);
                beanWarning.setIp(tableSpaceDiskPercent.getNip());
                beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                beanWarning.setResolved("N");
                beanWarning.setType("表空间文件占用磁盘比异常");
                beanWarning.setCid(cid);
                beanWarning.setDetail(detail);
                // The record is always stored, but it enters warningMap only when the table-space
                // disk switch is on.
                storeNewWarning(beanWarning, cid);
                if("on".equals(config.getTypeSpaceDiskPercent())){
                    objCached.warningMap.put(warnkey,beanWarning);
                }
            }
            return;
        }else if("N".equals(warning.getResolved())){
            if(needGenerateWarning){
                warning.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                warning.setWarningNum(warning.getWarningNum()+1);
                updateExistWarning(warning, cid);
                if("on".equals(config.getTypeSpaceDiskPercent())){
                    objCached.warningMap.put(warnkey,warning);
                }
            }else{
                warning.setResolved("Y");
                updateExistWarning(warning, cid);
                // The removal does not depend on the config switch, so a resolved warning always
                // leaves the cache.
                objCached.warningMap.remove(warnkey);
            }
            return;
        }else if("Y".equals(warning.getResolved())){
            if(needGenerateWarning){
                warning.setWarningNum(1);
                warning.setResolved("N");
                updateExistWarning(warning, cid);
                if("on".equals(config.getTypeSpaceDiskPercent())){
                    objCached.warningMap.put(warnkey,warning);
                }
            }
        }
    }

    @Override
    public double calculateTotal(SNMP_Storage row) {
        // A storage row with a positive parent id is treated as a count of allocation units and is
        // multiplied by its unit; any other row is multiplied by 1024. The row's size is
        // overwritten with this result.
        if(row.getParentId() > 0) {
            row.setSize(row.getUnit() * row.getSize());
        } else {
            row.setSize(1024L * row.getSize());
        }
        // size in GB, one decimal place
        return Math.round(10L * row.getSize() / 1024L / 1024L / 1024L) / 10.0;
    }

    @Override
    public void gatherTableStoreValidPercent(Long cid) {
        String clusterName=moDbActualMapper.selectByPrimaryKey(cid).getName();
        DB_CmConfig dbCmConfig=objCached.getCfg().get(cid);
        Map<String,String> allTableName = getAllTableName(cid);
        // Each table gets its own connection and query. If getConCloud returns null, the whole
        // scan stops, not just the current table.
        for(Map.Entry<String,String> entry:allTableName.entrySet()){
            Connection conn = null;
            PreparedStatement preparedStatement = null;
            ResultSet rs = null;
            String sql = "select store_sta,count(*) from sys_all_stores where gsto_no in(select gstore.gsto_no from sys_tables tables inner join sys_gstores gstore on \n" +
                    "tables.db_id = gstore.db_id and tables.table_id=gstore.obj_id where tables.table_name=?)group by store_sta";
            Integer validStore=0;
            Integer notvalidStore=0;
            try {
                conn = this.getConCloud(cid);
                if(conn==null)return;
                preparedStatement = conn.prepareStatement(sql);
                preparedStatement.setString(1, entry.getValue());
                rs= preparedStatement.executeQuery();
                while (rs.next()){
                    // store_sta values 1 and 2 count as valid stores, and every other status
                    // counts as not valid.
                    if(rs.getInt(1)==1||rs.getInt(1)==2){
                        validStore=validStore+rs.getInt(2);
                        continue;
                    }
                    notvalidStore=notvalidStore+rs.getInt(2);
                }
                // This skips tables with no valid stores, which includes tables with no rows, so
                // the division below never has a zero denominator; the finally block still closes
                // resources.
                if(validStore==0)continue;
                // The ratio is rounded half-up to two decimals, for example 3 valid and 1 invalid
                // gives 0.75, or 75 once multiplied by 100.
                double f1= BigDecimal.valueOf((float) validStore /(validStore+notvalidStore)).
                        setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                String warnkeyTemplate="集群{},库{},表{},有效存储率低于{}";
                // The threshold is part of the key, so after the configured percentage changes,
                // new warnings no longer match the old records.
                String warnkey= StrUtil.format(warnkeyTemplate,clusterName,entry.getKey(),entry.getValue(),dbCmConfig.getTableStorePrecent());
                BeanWarning beanWarning=findWarning(warnkey);
                // With a threshold of 80, a rate of 75 raises or extends a warning and a rate of
                // 85 resolves it. A rate exactly equal to the threshold matches neither branch and
                // changes nothing, and when the switch is off neither branch runs.
                if("on".equals(dbCmConfig.getTableStorePrecentOn())&&(f1*100<dbCmConfig.getTableStorePrecent())){
                    if(beanWarning==null){
                        BeanWarning beanWarn=new BeanWarning();
                        beanWarn.setIp("");
                        beanWarn.setKey(warnkey);
                        beanWarn.setWarningNum(1);
                        beanWarn.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setResolved("N");
                        beanWarn.setType("表存储有效率异常");
                        beanWarn.setCid(cid);
                        beanWarn.setDetail("集群"+clusterName+",库"+entry.getKey()+"表"+entry.getValue()+"存储有效率低于"+dbCmConfig.getTableStorePrecent()+"，请进行表整理");
                        storeNewWarning(beanWarn, cid);
                        if("on".equals(dbCmConfig.getTypeTableStore())){
                            objCached.warningMap.put(warnkey,beanWarn);
                        }
                        continue;
                    }else if("N".equals(beanWarning.getResolved())){
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setWarningNum(beanWarning.getWarningNum()+1);
                        updateExistWarning(beanWarning, cid);
                        if("on".equals(dbCmConfig.getTypeTableStore())){
                            objCached.warningMap.put(warnkey,beanWarning);
                        }
                        continue;
                    }else{
                        // A warning previously resolved with "Y" is reopened with its count reset
                        // to 1.
                        beanWarning.setResolved("N");
                        beanWarning.setWarningNum(1);
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        updateExistWarning(beanWarning, cid);
                        if("on".equals(dbCmConfig.getTypeTableStore())){
                            objCached.warningMap.put(warnkey,beanWarning);
                        }
                    }
                }else if("on".equals(dbCmConfig.getTableStorePrecentOn())&&(f1*100>dbCmConfig.getTableStorePrecent())
                ){
                    // A rate above the threshold only changes something when an open ("N") warning
                    // exists.
                    if(beanWarning==null||(!"N".equals(beanWarning.getResolved()))){
                        continue;
                    }
                    beanWarning.setResolved("Y");
                    updateExistWarning(beanWarning, cid);
                    // The warning is removed from the cache by its stored key, whatever the
                    // table-store switch is set to.
                    objCached.warningMap.remove(beanWarning.getKey());
                }
            } catch (Exception e) {
                log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
            }finally {
                try{
                    if(rs!=null)rs.close();
                    if(preparedStatement!=null)preparedStatement.close();
                    if(conn!=null)conn.close();
                }catch (Exception e){
                    log.error("{}",e.getMessage());
                }
            }
        }
    }

    @Override
    public Map<String, String> getAllTableName(Long cid) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select db.db_name,tables.table_name from sys_tables tables inner join sys_databases db on tables.db_id=db.db_id";
        Map<String,String> tableNameMap=new HashMap<>();
        try {
            con = this.getConCloud(cid);
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()){
                // The map is keyed by database name, so when a database has several tables, each
                // later row replaces the earlier one and only the last table returned is kept for
                // that database.
                tableNameMap.put(rs.getString(1),rs.getString(2));
            }
        } catch (Exception e) {
            log.error("{}:\n {}",e.getMessage(), Arrays.toString(e.getStackTrace()));
        }finally {
            try {
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(con!=null)con.close();
            }catch (Exception e){
                log.error("{}",e.getMessage());
            }
        }
        // On a query failure the map holds only the rows read before the error, possibly none at
        // all.
        return tableNameMap;
    }
}
