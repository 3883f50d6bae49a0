/*
 * Reads live health and capacity figures for one monitored database cluster, identified by cid,
 * and hands them to the monitoring service as lists, maps, numbers or a JSON string. Each query
 * method opens its own connection through getConCloud, runs SQL against the cluster's system
 * views, and closes the result set, statement and connection in finally. It sometimes merges the
 * result with node rows from moDbCmMapper, thresholds from objCached.getCfg() and SNMP disk data.
 * Failures are logged, not thrown, so callers get an empty or default value instead of an
 * exception.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.DB_ClusterTableSpaceBean;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeBase;
import com.pelvovex.service.watchDogs.data.cm.DB_CmNodeOID;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_Storage;
import com.pelvovex.service.watchDogs.service.cm.snmp.SNMP_StorageTotal;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MoDbCmServiceImpl implements MoDbCmService
{
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);

    //扫描服务器配置
    @Resource
    private ObjCached objCached;

    /**
     * Supplies the configured node list per cluster (node id, IP, data-file paths) and the node
     * ids that getClusterInfo leaves out.
     */
    @Resource
    private MoDbCmMapper moDbCmMapper;



    /**
     * Returns sessions in status 112 whose wait exceeds the cluster's EiSessionWait setting; the
     * list is empty when no connection is available or any step fails.
     */
    @Override
    public List<Map<String, Object>> getSessionWait(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // wait_time is whole minutes since visit_t, with seconds dropped: days*24*60 + hours*60 +
        // minutes, so a gap of 1 day 2 h 5 min 40 s gives 1440 + 120 + 5 = 1565.
        String sql="select a.nodeid,a.session_id session_id,a.ip ip, \n" +
                "cast(EXTRACT_DAY(cast( SYSDATE- visit_t AS INTERVAL DAY TO second))*24*60 + EXTRACT_HOUR( cast(SYSDATE-visit_t as interval day to second))*60+\n" +
                "EXTRACT_MINUTE( CAST(SYSDATE-visit_t AS INTERVAL DAY TO second))as integer)\n" +
                "wait_time,c.node_ip node_ip \n" +
                " from sys_all_sessions a left join sys_all_thd_session b on a.curr_tid=b.curr_tid and a.session_id = b.session_id and a.nodeid = b.nodeid  \n" +
                " left join sys_clusters c on a.nodeid = c.node_id \n" +
                " where status = 112;\n" +
                "";
        List<Map<String, Object>> wait_time=new ArrayList<>();
        try
        {
            con = this.getConCloud(cid);
            if (con == null)
            {
                return wait_time;
            }
            st = con.createStatement();
            rs = st.executeQuery(sql);
            MapListHandler mhl = new MapListHandler();
            List<Map<String, Object>> handle =mhl.handle(rs);
            // The threshold is applied in Java, not in SQL, and it is compared with a strict
            // greater-than, so a wait equal to EiSessionWait is not reported.
            wait_time = handle.stream().
                    filter(x->(Integer)x.get("wait_time") > objCached.getCfg().get(cid).getEiSessionWait()).
                    collect(Collectors.toList());
        }
        catch (Exception e)
        {
            // wait_time is only reassigned after the filter succeeds, so any failure here leaves
            // the initial empty list to be returned.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            // Resources are closed in reverse order of creation; the null checks cover a failure
            // before a later resource was created.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (st != null)
                {
                    st.close();
                }
                if (con != null)
                {
                    con.close();
                }
            }
            catch (Exception ex)
            {
                log.error("{}", ex.getMessage());
            }
        }
        return wait_time;
    }

    /**
     * Counts sessions per node and client IP and keeps only groups above the cluster's
     * EiSessionMaxNum. For example, with a limit of 50, a client holding 51 sessions on one node
     * is returned and one holding 50 is not.
     */
    @Override
    public List<Map<String, Object>> getSessionNumDb(Long cid) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // The threshold is read from objCached and concatenated into the SQL before the try block,
        // so an error while reading the config escapes this method rather than being logged.
        String sql=" select  a.nodeid ,c.node_ip  ,a.ip ,count(1) as num  from sys_all_sessions a " +
                        "left join sys_all_thd_session b on a.curr_tid=b.curr_tid and a.session_id = b.session_id and a.nodeid = b.nodeid   " +
                        "left join sys_clusters c on a.nodeid = c.node_id  " +
                "GROUP BY  a.nodeid ,node_ip,ip  HAVING num > " + objCached.getCfg().get(cid).getEiSessionMaxNum();
        List<Map<String, Object>> handle = new ArrayList<>();
        try
        {
            con = this.getConCloud(cid);
            if (con == null)
            {
                return handle;
            }
            st = con.createStatement();
            rs = st.executeQuery(sql);
            MapListHandler mlh = new MapListHandler();
            handle = mlh.handle(rs);
        }
        catch (Exception e) {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (st != null)
                {
                    st.close();
                }
                if (con != null)
                {
                    con.close();
                }
            }
            catch (Exception ex)
            {
                log.error("{}", ex.getMessage());
            }
        }
        return handle;
    }

    /**
     * Sums used and total space over the distinct disks that hold data or temp tablespace files on
     * any node. It returns a two-element list [used, total], or an empty list when there is no
     * connection or a step fails before the sums are added.
     */
    @Override
        public List<Double> getOneNodeDiskUsedRate(Long cid)
        {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            List<Double> returnList = new ArrayList<Double>();

            // 1、sql语句
            String sql =
                    "SELECT all_spaces.nodeid AS `nodeId`,clusters.node_ip AS `nodeIp`,all_spaces.space_id AS `spaceId`,all_spaces.space_name AS `spaceName`,all_datafiles.PATH AS `path` FROM sys_all_tablespaces  all_spaces INNER JOIN\n" +
                            "sys_all_datafiles all_datafiles ON all_spaces.space_id=all_datafiles.space_id INNER JOIN sys_clusters clusters ON all_spaces.nodeid=clusters.node_id\n" +
                            "WHERE all_spaces.nodeid = all_datafiles.nodeid and  all_spaces.space_type='DATA_SPACE' or all_spaces.space_type='TEMP_SPACE';";

            // 2、获取已使用空间和总共空间
            try
            {
                // The connection is checked before any work so that a null connection simply
                // yields an empty list.
                conn = this.getConCloud(cid);
                if (conn == null) {
                    return returnList;
                }
                stmt = conn.createStatement();
                // 3、获取结果集
                rs = stmt.executeQuery(sql);

                // 4、遍历结果集
                List<DB_ClusterTableSpaceBean> clusterTableSpaceBeanList =
                        (List<DB_ClusterTableSpaceBean>) DbPoolManager.getList(DB_ClusterTableSpaceBean.class, rs);

                //重新给list赋值nodeIp
                List<DB_CmNodeBase> cmNodeBaseList = moDbCmMapper.getClusterNodeListDao(cid);
                // Node IPs from the configured node list replace the IPs from the query whenever
                // the node ids are equal, so later matching uses the configured address.
                cmNodeBaseList.forEach(cmNodeBase -> {
                    clusterTableSpaceBeanList.forEach(dbClusterTableSpaceBean -> {
                        if(Objects.equals(cmNodeBase.getNid(), dbClusterTableSpaceBean.getNodeId())){
                            dbClusterTableSpaceBean.setNodeIp(cmNodeBase.getNip());
                        }
                    });
                    });

                //按ip用节点配置的数据文件路径替换bean的path，文件名对应上才替换
                List<DB_CmNodeBase> nodeBaseList=moDbCmMapper.getClusterNodeListDao(cid);
                String cloud_os = this.objCached.getCfg().get(cid).getCloudOs();
                 // When a node has configured data-file paths (one per line), each path whose file
                 // name ends with the tablespace file's name replaces the reported path. For
                 // example, a reported "/x/y/t1.dbf" gives "t1.dbf", and a configured
                 // "D:\xugu\t1.dbf" on WINDOWS also ends in "t1.dbf", so it becomes the path. If
                 // several lines match, the last one wins.
                 nodeBaseList.forEach(cmNodeBase -> {
                     if(StringUtils.isNotBlank(cmNodeBase.getDataFilePath())){
                         String[]  everyDBFPath = cmNodeBase.getDataFilePath().split("\n");
                         clusterTableSpaceBeanList.forEach(tableSpaceBean ->{
                             //数据文件名
                             String substring = tableSpaceBean.getPath().substring(tableSpaceBean.getPath().lastIndexOf("/") + 1);

                             if (cmNodeBase.getNip().equals(tableSpaceBean.getNodeIp())){
                                 for (String everyDBF : everyDBFPath ) {
                                     // The configured path's file name is cut at the last
                                     // backslash on WINDOWS and at the last slash otherwise; the
                                     // reported path is always cut at "/".
                                     if ("WINDOWS".equals(cloud_os)){
                                         String substring1 = everyDBF.substring(everyDBF.lastIndexOf("\\") + 1);
                                         if (substring1.endsWith(substring)){
                                             tableSpaceBean.setPath(everyDBF);
                                         }
                                     }else {
                                         String substring1 = everyDBF.substring(everyDBF.lastIndexOf("/") + 1);
                                         if (substring1.endsWith(substring)){
                                             tableSpaceBean.setPath(everyDBF);
                                         }
                                     }
                                 }
                             }

                         });
                     }
                 });

                //获取各节点的磁盘信息
                List<SNMP_Storage> snmp_storageList = this.getDskUsedAsyncDaoTable();

                //根据ip和路径匹配到对应的磁盘
                snmp_storageList.forEach(snmp_storage -> {
                    // The top-level SNMP entries are keyed by node IP in getDescr, and their
                    // children are disks or mount points; only beans on the same IP are matched.
                    clusterTableSpaceBeanList.forEach(clusterTableSpaceBean -> {
                        if(snmp_storage.getDescr().equals(clusterTableSpaceBean.getNodeIp())){
                            //根目录磁盘，匹配不到时使用
                            SNMP_Storage one = new SNMP_Storage();
                            // Every child whose description is a prefix of the file path
                            // overwrites the disk fields, so the last matching child in list order
                            // wins. A "/" child matches any path starting with "/".
                            for (SNMP_Storage snmp_storage1 : snmp_storage.getChildren()) {

                                if(clusterTableSpaceBean.getPath().startsWith(snmp_storage1.getDescr())){
                                    clusterTableSpaceBean.setDiskName(snmp_storage1.getDescr()); // 磁盘名称
                                    clusterTableSpaceBean.setParentId(snmp_storage1.getParentId()); // 父id
                                    clusterTableSpaceBean.setUnit(snmp_storage1.getUnit());
                                    clusterTableSpaceBean.setUsed(snmp_storage1.getUsed()); //used
                                    clusterTableSpaceBean.setSize(snmp_storage1.getSize()); //size
                                }
                                // The "/" child is kept as the fallback disk for paths that no
                                // child prefixes.
                                if("/".equals(snmp_storage1.getDescr())){
                                    one = snmp_storage1;
                                }
                            }
                            // The fallback applies only when both used and size are still null. If
                            // the node has no "/" child, the values come from an empty
                            // SNMP_Storage.
                            if(clusterTableSpaceBean.getUsed()==null && clusterTableSpaceBean.getSize()==null){
                                clusterTableSpaceBean.setDiskName(one.getDescr()); // 磁盘名称
                                clusterTableSpaceBean.setUsed(one.getUsed()); //used
                                clusterTableSpaceBean.setSize(one.getSize()); //size
                                clusterTableSpaceBean.setUnit(one.getUnit());
                                clusterTableSpaceBean.setParentId(one.getParentId()); // 父id
                            }
                        }
                    });
                });

                //取出diskName不等于null和空的数据
                List<DB_ClusterTableSpaceBean> notNullList = new ArrayList<DB_ClusterTableSpaceBean>();
                // Beans without a disk name are dropped, either because no SNMP entry exists for
                // their IP or because the fallback had no description, so they add nothing to the
                // sums.
                clusterTableSpaceBeanList.forEach(dbClusterTableSpaceBean -> {
                    if(dbClusterTableSpaceBean.getDiskName()!=null && !dbClusterTableSpaceBean.getDiskName().isEmpty()){
                        notNullList.add(dbClusterTableSpaceBean);
                    }
                });


                //按节点和磁盘去重
                List<DB_ClusterTableSpaceBean> distinctList = notNullList.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getNodeId() + ";" + o.getDiskName()))), ArrayList::new));

                //累加所有磁盘的已用空间
                double allUsed = 0.0;
                //累加所有磁盘的总共空间
                double allTotal = 0.0;
                // Each distinct disk adds the values from calculateUsed2 and calculateTotal2, so
                // the units of the two sums are the ones those methods produce.
                for (DB_ClusterTableSpaceBean clusterTableSpaceBean : distinctList) {
                    allUsed +=this.calculateUsed2(clusterTableSpaceBean);
                    allTotal += this.calculateTotal2(clusterTableSpaceBean);
                }
                // Callers rely on the order: index 0 is used space and index 1 is total space.
                returnList.add(allUsed);
                returnList.add(allTotal);
            }
            catch (Exception e)
            {
                log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
            }
            finally
            {
                // 5、关闭资源
                try
                {
                    // 1、关闭结果集
                    if (rs != null)
                    {
                        rs.close();
                    }
                    // 2、关闭Statement
                    if (stmt != null)
                    {
                        stmt.close();
                    }
                    // 3、关闭会话
                    if (conn != null)
                    {
                        conn.close();
                    }
                }
                catch (Exception e)
                {
                    log.error("{}", e.getMessage());
                }
            }
            return returnList;
        }

    /**
     * 获取虚谷云空间已使用大小，单位:G
     */
    @Override
    public float getUsedDisk(Long cid)
    {
        Statement st = null;
        ResultSet rs = null;
        float used = 0;
        // The connection is obtained before the try block, and a null connection returns 0 before
        // any SQL runs.
        Connection con = this.getConCloud(cid);

        if (con == null)
        {
            return 0;
        }
        DecimalFormat df = new DecimalFormat("0.0000");
        try
        {
            String sql = "SELECT sum(store_num) from sys_clusters";
            st = con.createStatement();

            rs = st.executeQuery(sql);
            rs.next();
            // The summed store_num is multiplied by 8, divided by 1024 and rounded to four
            // decimals. For example, 2048 gives 16384 / 1024 = 16.0. getInt returns 0 when the SUM
            // is SQL NULL.
            used = Float.parseFloat(df.format((rs.getInt(1) * 8) / (1024f)));
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));

        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (st != null)
                {
                    st.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return used;
    }

    /**
     * Adds up the SNMP total storage of every node from getIpDao, using cached device state where
     * present. It has no try block, so any failure propagates to the caller.
     */
    @Override
    public float getDskSize()
    {
        float total = 0;
        DecimalFormat df = new DecimalFormat("0.0000");
        List<DB_CmNodeOID> oidList = getIpDao();

        if (oidList != null)
        {
            for (DB_CmNodeOID dbCmNodeOid : oidList)
            {
                // Device states are cached under "fkNId:ip". On a cache miss, addNodeStateByIp
                // builds the state for that node.
                JS_DeviceState js = this.objCached.preDS.get(dbCmNodeOid.getFkNId() + ":" + dbCmNodeOid.getIp());
                if (js == null)
                {
                    js = addNodeStateByIp(dbCmNodeOid);
                }

                // Index 1 of the state's storage list is expected to hold the SNMP_StorageTotal
                // entry; the cast fails for any other type.
                SNMP_StorageTotal sst = (SNMP_StorageTotal) js.getSsList().get(1);

                if (sst.getTotal() != 0)
                {
                    // Each node's total is divided by 1024 twice and rounded to four decimals
                    // before it is added. For example, 2097152 gives 2.0. Nodes reporting 0 are
                    // skipped.
                    total += Float.parseFloat(df.format((sst.getTotal() / 1024f) / 1024f));
                }
            }
        }
        return total;
    }

    /**
     * 获取集群中各节点的状态
     */
    @Override
    public Map<String,String> getClusterInfo(Long cid)
    {
        Statement stmt = null;
        ResultSet rs = null;
        // decode maps node_state '2' to "0" and every other state to "1", so the map reports "0"
        // only for state 2.
        String sql = "select node_ip ip,decode(node_state,'2','0','1') state,node_id from sys_clusters";
        Map<String, String> clusterInfo = new HashMap<>(20);
        Connection con =  this.getConCloud(cid);
        if (con == null)
        {
            // Returns null, not an empty map, when there is no connection and also after a caught
            // failure, so callers must handle null.
            return null;
        }
        try
        {
            // Nodes whose ids appear in this list are left out of the result. If two rows share an
            // IP, the later row overwrites the earlier one.
            List<Integer> ignoredNids = moDbCmMapper.selectValidNids();
            stmt = con.createStatement();

            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                if(!ignoredNids.contains(rs.getInt(3)))
                {
                    clusterInfo.put(rs.getString(1), rs.getString(2));
                }
            }
            return clusterInfo;
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the total number of sessions across the cluster, or 0 when there is no connection or
     * the query fails.
     */
    @Override
    public Integer getSessionCount(Long cid)
    {

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select count(*) count from sys_all_sessions";

        con = this.getConCloud(cid);
        if (con == null)
        {
            return 0;
        }
        int count = 0;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            rs.next();
            count = rs.getInt(1);
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return count;
    }

    /**
     * Builds a JSON object mapping each configured node IP to its session count. It returns an
     * empty string when there is no connection.
     */
    @Override
    public String getNodesConCount(Long cid)
    {

        Statement stmt = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        Map<Integer, Integer> map = new HashMap<>();
        Map<Long, String> map2 = new HashMap<>();
        Map<String, Integer> returnMap = new HashMap<>();
        String sql = "select nodeid,count(*) as `count` from sys_all_sessions group by nodeid;";

        Connection con;
        con = this.getConCloud(cid);
        if (con == null)
        {
            return "";
        }
        try
        {

            stmt = con.createStatement();

            rs = stmt.executeQuery(sql);
            //查询集群节点表
            List<DB_CmNodeBase> clusterNodeListDao = moDbCmMapper.getClusterNodeListDao(cid);
           // The configured node list, not the query, decides which IPs appear in the output.
           if(!clusterNodeListDao.isEmpty())
            {
                for (DB_CmNodeBase dbCmNodeBase : clusterNodeListDao)
                {
                    map2.put(dbCmNodeBase.getNid(), dbCmNodeBase.getNip());
                }
            }
            while (rs.next())
            {
                map.put(rs.getInt(1), rs.getInt(2));
            }
            map2.forEach((nid, ip) ->
            {
                returnMap.put(ip, 0);
                map.forEach((nodeid, count) ->
                {
                    if (nid.equals(Long.valueOf(nodeid)))
                    {
                        returnMap.put(ip, count);
                    }
                });
            });
        }
        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        // After a caught failure, the JSON holds whatever returnMap had collected so far, which
        // may be "{}".
        return JSON.toJSONString(returnMap);
    }

    /**
     * Returns the cluster's node count. It returns 0 when there is no connection, and -1 when the
     * query fails or returns no row.
     */
    @Override
    public Integer getNodesCount(Long cid)
    {

        Statement stmt = null;
        ResultSet rs = null;

        String sql = "select count(*) from sys_clusters";
        Connection con = this.getConCloud(cid);
        if (con == null)
        {
            return 0;
        }
        // The -1 start value lets callers tell a failed query apart from the 0 returned for a
        // missing connection.
        int count = -1;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                count = rs.getInt(1);
            }
        }

        catch (Exception e)
        {
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                con.close();
            }
            catch (Exception e)
            {
                log.error("{}", e.getMessage());
            }
        }
        return count;

    }

}
