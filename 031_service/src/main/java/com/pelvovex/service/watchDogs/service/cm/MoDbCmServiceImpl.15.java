/*
 * Polls one database cluster's system catalog for indexes, views, procedures, packages, types,
 * triggers, tables, constraints and sequences whose valid flag marks them invalid, plus
 * transactions whose root transaction id matches no current session, and turns the rows into
 * warning records. Each pass runs ten queries over one connection, then compares each result list
 * with the list kept for that cluster from the previous pass. Invalid objects that have dropped
 * out of the snapshot get their warnings resolved. The stored lists are then replaced, and every
 * current row raises, bumps or resolves a warning through findWarning, storeNewWarning and
 * updateExistWarning. Per-cluster snapshots live in the static allClusterCacheMap as ten Guava
 * caches whose list positions and string keys must stay aligned, and open warnings are mirrored
 * into objCached.warningMap when the matching config switch is on.
 */
package com.pelvovex.service.watchDogs.service.cm;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelvovex.service.watchDogs.contract.cm.MoDbCmService;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Cons;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Index;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Pack;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Proc;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Seq;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Table;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Trig;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_Type;
import com.pelvovex.service.watchDogs.data.cm.DB_Valid_View;
import com.pelvovex.service.watchDogs.data.cm.TransBean;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import java.sql.Connection;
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

/**
 * Spring singleton service. The only state it carries from one pass to the next is the static
 * allClusterCacheMap, keyed by cluster id, so every instance and caller of this class sees the
 * same snapshots.
 */
@Service
public class MoDbCmServiceImpl implements MoDbCmService {

    /**
     * Logs both the trace of warnings resolved for vanished objects and any exception that ends a
     * pass early.
     */
    private static final Logger log = LoggerFactory.getLogger(MoDbCmServiceImpl.class);


    //    第一层级保存集群，第二层级保存各类对象的缓存
    public static final Map<Long, List<Cache>> allClusterCacheMap = new HashMap<>();


    /**
     * Used here only to read the cluster's name, which is embedded in every warning detail string
     * built below.
     */
    @Resource
    private MoDbActualMapper moDbActualMapper;

    /**
     * Supplies the per-cluster DB_CmConfig through getCfg() and owns the shared warningMap that
     * open warnings are mirrored into and removed from.
     */
    @Resource
    private ObjCached objCached;


    /**
     * Runs one full check for cluster cid: query the catalog, diff the result against the previous
     * snapshot, resolve warnings for vanished invalid objects, store the new snapshot, then raise,
     * bump or resolve warnings for every current row. It returns nothing. Results are only visible
     * through the warning store, the EI sends, objCached.warningMap and allClusterCacheMap.
     */
    private void getObjectNotValid(Long cid) {
        // Declared before the try so the finally block can close whatever connection getConCloud
        // handed out, even when a query or the diff throws.
        Connection con = null;
        // Runs before the try, so any exception from this lookup goes straight to the caller
        // rather than being logged by the catch below. No connection has been opened at that
        // point, so nothing is left to close.
        String cname = moDbActualMapper.selectByPrimaryKey(cid).getName();
        // Read once and used for the on/off switches. Every switch check below dereferences
        // config, so an entry for cid must exist in getCfg() by the time a warning is raised or
        // bumped.
        DB_CmConfig config = objCached.getCfg().get(cid);
        // These ten lists stay null until their query runs. A failure in any query jumps to the
        // catch before the diff, so the later steps only ever see lists that were all assigned.
        List<DB_Valid_Index> validIndexList = null;
        List<DB_Valid_View> validViewList = null;
        List<DB_Valid_Proc> validProcList = null;
        List<DB_Valid_Pack> validPackList = null;
        List<DB_Valid_Type> validTypeList = null;
        List<DB_Valid_Trig> validTrigList = null;
        List<DB_Valid_Table> validTableList = null;
        List<DB_Valid_Cons> validConsList = null;
        List<TransBean> transBeanList = null;
        List<DB_Valid_Seq> validSeqList = null;

        // Index query: joins each index to its database and to the table it belongs to. The where
        // clause keeps only table rows from the same database as the index. Its ids (db_id,
        // table_id, index_id) are what the colon-joined eiKIndex is built from.
        String sqlIndex = "select indexes.index_id as `index_id`,indexes.index_name as `index_name`,indexes.valid as `valid`,bases.db_id as `db_id`,bases.db_name as `db_name`,tables.table_id as `table_id`,\n" +
                "tables.table_name as `table_name`\n" +
                " from sys_indexes indexes inner join sys_databases bases on indexes.db_id=bases.db_id\n" +
                "  inner join sys_tables tables on indexes.table_id=tables.table_id where tables.db_id=bases.db_id;";

        // View query: joins each view to its database, owning user and schema. The where clause
        // requires the user and schema to belong to that database and the schema to belong to that
        // user. Unlike most other queries it also returns db, user and schema ids, which feed the
        // view eiKIndex.
        String sqlView = "select views.view_id as `view_id`,views.view_name as `view_name`,views.valid as `valid`,bases.db_id as `db_id`,bases.db_name as `db_name`,\n" +
                "                users.user_id as `user_id`,users.user_name as `user_name`, schemas.schema_id as `schema_id`,schemas.schema_name as `schema_name` from\n" +
                "                sys_views views inner join sys_databases bases on views.db_id=bases.db_id\n" +
                "                inner join sys_users users on views.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on views.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        // Procedure query. It has the same join shape as the view query but returns names only, so
        // procedure warnings carry no eiKIndex and no EI send. The package, type, trigger and
        // table queries below follow this same pattern.
        String sqlProc = "select procedures.proc_id as `proc_id`,procedures.proc_name as `proc_name`,procedures.valid as `valid`,bases.db_name as `db_name`,\n" +
                "                users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "                sys_procedures procedures inner join sys_databases bases on procedures.db_id=bases.db_id\n" +
                "                inner join sys_users users on procedures.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on procedures.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlPack = "select packages.pack_id as `pack_id`,packages.pack_name as `pack_name`,packages.valid as `valid`,bases.db_name as `db_name`,\n" +
                "                users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "                sys_packages packages inner join sys_databases bases on packages.db_id=bases.db_id\n" +
                "                inner join sys_users users on packages.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on packages.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlType = "select types.type_id as `type_id`,types.type_name as `type_name`,types.valid as `valid`,bases.db_name as `db_name`,\n" +
                "                users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "                sys_types types inner join sys_databases bases on types.db_id=bases.db_id\n" +
                "                inner join sys_users users on types.user_id=users.user_id\n" +
                "                inner join sys_schemas schemas on types.schema_id=schemas.schema_id\n" +
                "                where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlTrig = "select trig.trig_id as `trig_id`,trig.trig_name as `trig_name`,trig.valid as `valid`,bases.db_name as `db_name`,\n" +
                "users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "sys_triggers trig inner join sys_databases bases on trig.db_id=bases.db_id\n" +
                "inner join sys_users users on trig.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on trig.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        String sqlTable = "select tables.table_id as `table_id`,tables.table_name as `table_name`,tables.valid as `valid`,bases.db_name as `db_name`,\n" +
                "users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "sys_tables tables inner join sys_databases bases on tables.db_id=bases.db_id\n" +
                "inner join sys_users users on tables.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on tables.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";

        // Constraint query: subquery a is the table query with table_id kept, and each constraint
        // is joined to it on table_id. Each row therefore carries the constraint name and valid
        // flag plus its table's database, user and schema names. The constraint columns are left
        // unaliased here.
        String sqlCons = "select cons.cons_name,cons.valid,a.* from sys_constraints cons inner join (select tables.table_id as `table_id`,tables.table_name as `table_name`,bases.db_name as `db_name`,\n" +
                "users.user_name as `user_name`,schemas.schema_name as `schema_name` from\n" +
                "sys_tables tables inner join sys_databases bases on tables.db_id=bases.db_id\n" +
                "inner join sys_users users on tables.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on tables.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id) a on cons.table_id = a.table_id;";

        // Transaction query: returns every row of sys_all_trans whose r_transid does not appear as
        // curr_tid in any session. There is no valid column, so every returned row is treated as a
        // problem further down.
        String sqlTrans = "select nodeid,tranid,start_t,r_node,r_transid from sys_all_trans t where r_transid not in (select curr_tid from sys_all_sessions);";

        // nvl maps a null valid to true, so a sequence with no flag set counts as valid and can
        // only resolve an existing warning, never raise one.
        String sqlSeq = "select seq.seq_id,seq.seq_name,nvl(seq.valid,true)as valid,bases.db_name,\n" +
                "users.user_name,schemas.schema_name from \n" +
                "sys_sequences seq inner join sys_databases bases on seq.db_id=bases.db_id\n" +
                "inner join sys_users users on seq.user_id=users.user_id\n" +
                "inner join sys_schemas schemas on seq.schema_id=schemas.schema_id\n" +
                "where users.db_id=bases.db_id and schemas.db_id=bases.db_id and schemas.user_id=users.user_id;";
        // Everything from opening the connection to the last warning loop sits in this try. Any
        // exception is logged once by the catch, the steps after it are skipped, and finally still
        // closes the connection.
        try {
            // A null connection ends the pass quietly: no caches are touched and no warnings
            // change. The finally block then sees con == null and skips close.
            con = this.getConCloud(cid);
            // No log line is written for this case, so a cluster that cannot be reached simply
            // produces no new warnings and no resolutions on this pass.
            if (con == null) {
                return;
            }
            // Each query gets its own Statement and ResultSet, closed by try-with-resources before
            // the next query starts, all on the one connection. DbPoolManager.getList converts the
            // rows into a list of the given bean class, and the order of the ten queries has no
            // effect on the result.
            try (Statement stmtIndex = con.createStatement();
                 ResultSet rsIndex = stmtIndex.executeQuery(sqlIndex)) {
                // An empty result gives a list that the loops below simply skip, which still
                // replaces the cached snapshot for this type.
                validIndexList = DbPoolManager.getList(DB_Valid_Index.class, rsIndex);
            }
            try (Statement stmtView = con.createStatement();
                 ResultSet rsView = stmtView.executeQuery(sqlView)) {
                validViewList = DbPoolManager.getList(DB_Valid_View.class, rsView);
            }
            try (Statement stmtProc = con.createStatement();
                 ResultSet rsProc = stmtProc.executeQuery(sqlProc)) {
                validProcList = DbPoolManager.getList(DB_Valid_Proc.class, rsProc);
            }
            try (Statement stmtPack = con.createStatement();
                 ResultSet rsPack = stmtPack.executeQuery(sqlPack)) {
                validPackList = DbPoolManager.getList(DB_Valid_Pack.class, rsPack);
            }
            try (Statement stmtType = con.createStatement();
                 ResultSet rsType = stmtType.executeQuery(sqlType)) {
                validTypeList = DbPoolManager.getList(DB_Valid_Type.class, rsType);
            }
            try (Statement stmtTrig = con.createStatement();
                 ResultSet rsTrig = stmtTrig.executeQuery(sqlTrig)) {
                validTrigList = DbPoolManager.getList(DB_Valid_Trig.class, rsTrig);
            }
            try (Statement stmtTable = con.createStatement();
                 ResultSet rsTable = stmtTable.executeQuery(sqlTable)) {
                validTableList = DbPoolManager.getList(DB_Valid_Table.class, rsTable);
            }
            try (Statement stmtCons = con.createStatement();
                 ResultSet rsCons = stmtCons.executeQuery(sqlCons)) {
                validConsList = DbPoolManager.getList(DB_Valid_Cons.class, rsCons);
            }
            try (Statement stmtTrans = con.createStatement();
                 ResultSet rsTrans = stmtTrans.executeQuery(sqlTrans)) {
                // Transaction rows are queried and cached like the object lists, but their
                // warnings use a different key suffix and a different config switch.
                transBeanList = DbPoolManager.getList(TransBean.class, rsTrans);
            }
            try (Statement stmtSeq = con.createStatement();
                 ResultSet rsSeq = stmtSeq.executeQuery(sqlSeq)) {
                validSeqList = DbPoolManager.getList(DB_Valid_Seq.class, rsSeq);
            }
            // Only the first pass for a cid creates its cache list. On that pass every
            // getIfPresent below returns null, so the vanished-object phase does nothing and only
            // the current rows are evaluated.
            if (allClusterCacheMap.get(cid) == null) {
                List<Cache> newClusterCacheList = new ArrayList<>();
                //                一级缓存,对应一个集群的union
                Cache<String, List<DB_Valid_Index>> indexCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_View>> viewCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Proc>> procCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Pack>> packCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Type>> typeCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Trig>> trigCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Table>> tableCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Cons>> consCache = CacheBuilder.newBuilder().build();
                Cache<String, List<TransBean>> transCache = CacheBuilder.newBuilder().build();
                Cache<String, List<DB_Valid_Seq>> seqCache = CacheBuilder.newBuilder().build();
                // List position is the type: 0 index, 1 view, 2 proc, 3 pack, 4 type, 5 trig, 6
                // table, 7 cons, 8 trans, 9 seq. The reads, invalidations and puts below all
                // hard-code these indices, so reordering the adds breaks every one of them.
                newClusterCacheList.add(indexCache);
                newClusterCacheList.add(viewCache);
                newClusterCacheList.add(procCache);
                newClusterCacheList.add(packCache);
                newClusterCacheList.add(typeCache);
                newClusterCacheList.add(trigCache);
                newClusterCacheList.add(tableCache);
                newClusterCacheList.add(consCache);
                newClusterCacheList.add(transCache);
                newClusterCacheList.add(seqCache);
                // Stored only when absent, so later passes reuse the same ten caches and read the
                // snapshot the previous pass put.
                allClusterCacheMap.put(cid, newClusterCacheList);
            }
            // The raw Cache type makes these casts unchecked. Each index and key string must match
            // the put at the bottom, or the read returns null and the vanished-object phase
            // silently does nothing for that type. The returned list is the one held in the cache,
            // not a copy.
            List<DB_Valid_Index> oldIndexList = (List<DB_Valid_Index>) allClusterCacheMap.get(cid).get(0).getIfPresent("index");
            List<DB_Valid_View> oldViewList = (List<DB_Valid_View>) allClusterCacheMap.get(cid).get(1).getIfPresent("view");
            List<DB_Valid_Proc> oldProcList = (List<DB_Valid_Proc>) allClusterCacheMap.get(cid).get(2).getIfPresent("proc");
            List<DB_Valid_Pack> oldPackList = (List<DB_Valid_Pack>) allClusterCacheMap.get(cid).get(3).getIfPresent("pack");
            List<DB_Valid_Type> oldTypeList = (List<DB_Valid_Type>) allClusterCacheMap.get(cid).get(4).getIfPresent("type");
            List<DB_Valid_Trig> oldTrigList = (List<DB_Valid_Trig>) allClusterCacheMap.get(cid).get(5).getIfPresent("trig");
            List<DB_Valid_Table> oldTableList = (List<DB_Valid_Table>) allClusterCacheMap.get(cid).get(6).getIfPresent("table");
            List<DB_Valid_Cons> oldConsList = (List<DB_Valid_Cons>) allClusterCacheMap.get(cid).get(7).getIfPresent("cons");
            List<TransBean> oldtransBeanList = (List<TransBean>) allClusterCacheMap.get(cid).get(8).getIfPresent("trans");
            List<DB_Valid_Seq> oldSeqList = (List<DB_Valid_Seq>) allClusterCacheMap.get(cid).get(9).getIfPresent("seq");

            // Removes every current row from the previous list using equals, leaving only previous
            // rows with no equal in the current snapshot. Example: previous [A, B, C], current [B,
            // C, D] leaves [A]. contains then remove drops one matching occurrence per current
            // row, and it edits the cached list in place, which is replaced further down anyway.
            if (oldIndexList != null) {
                for (DB_Valid_Index valid_index : validIndexList) {
                    if (oldIndexList.contains(valid_index)) {
                        oldIndexList.remove(valid_index);
                    }
                }
            }
            if (oldViewList != null) {
                for (DB_Valid_View valid_view : validViewList) {
                    if (oldViewList.contains(valid_view)) {
                        oldViewList.remove(valid_view);
                    }
                }
            }
            if (oldProcList != null) {
                for (DB_Valid_Proc valid_proc : validProcList) {
                    if (oldProcList.contains(valid_proc)) {
                        oldProcList.remove(valid_proc);
                    }
                }
            }
            if (oldPackList != null) {
                for (DB_Valid_Pack valid_pack : validPackList) {
                    if (oldPackList.contains(valid_pack)) {
                        oldPackList.remove(valid_pack);
                    }
                }
            }
            if (oldTypeList != null) {
                for (DB_Valid_Type valid_type : validTypeList) {
                    if (oldTypeList.contains(valid_type)) {
                        oldTypeList.remove(valid_type);
                    }
                }
            }
            if (oldTrigList != null) {
                for (DB_Valid_Trig valid_trig : validTrigList) {
                    if (oldTrigList.contains(valid_trig)) {
                        oldTrigList.remove(valid_trig);
                    }
                }
            }
            if (oldTableList != null) {
                for (DB_Valid_Table valid_table : validTableList) {
                    if (oldTableList.contains(valid_table)) {
                        oldTableList.remove(valid_table);
                    }
                }
            }
            if (oldConsList != null) {
                for (DB_Valid_Cons valid_cons : validConsList) {
                    if (oldConsList.contains(valid_cons)) {
                        oldConsList.remove(valid_cons);
                    }
                }
            }

            // The transaction list is trimmed the same way, leaving the previous pass's rows that
            // no longer appear among the current rows.
            if (oldtransBeanList != null) {
                for (TransBean trans_bean : transBeanList) {
                    if (oldtransBeanList.contains(trans_bean)) {
                        oldtransBeanList.remove(trans_bean);
                    }
                }
            }

            if (oldSeqList != null) {
                for (DB_Valid_Seq valid_seq : validSeqList) {
                    if (oldSeqList.contains(valid_seq)) {
                        oldSeqList.remove(valid_seq);
                    }
                }
            }

            // Same lookup as config above. This copy is what the sendIndexEI and sendViewEI calls
            // receive.
            DB_CmConfig dbCmConfig = objCached.getCfg().get(cid);
            // Resolves warnings for invalid objects that disappeared: a leftover previous row
            // whose last known flag was F and that still has a warning is marked resolved,
            // updated, dropped from warningMap and, for indexes, announced with sendIndexEI(false,
            // ...). Leftover rows last seen as T are skipped, since an object that was valid on
            // the previous pass is not treated as having an open warning here.
            if (oldIndexList != null) {
                for (DB_Valid_Index valid_index : oldIndexList) {
                    // The key concatenates cid, names, id and the object-invalid suffix with no
                    // separators. Example: cid 7, db SYSTEM, table T1, index id 12, name IDX_A
                    // gives "7SYSTEMT112IDX_A" plus the suffix. It must be built identically in
                    // the current-row loop so findWarning returns the same warning.
                    String warnkey = cid + valid_index.getDb_name() + valid_index.getTable_name() + valid_index.getIndex_id() + valid_index.getIndex_name() + "对象失效";
                    // Colon-joined ids passed to the EI send. Example: cid 7, db id 1, table id 5,
                    // index id 12 gives "7:1:5:12".
                    String eiKIndex = cid + ":" + valid_index.getDb_id() + ":" + valid_index.getTable_id() + ":" + valid_index.getIndex_id();
                    BeanWarning beanWarn = findWarning(warnkey);
                    // The index branch tests the flag and the warning together and logs nothing on
                    // a miss. The view and other branches nest the test so they can log whether a
                    // warning was found.
                    if ("F".equalsIgnoreCase(valid_index.getValid()) && beanWarn != null) {
                        beanWarn.setResolved("Y");
                        updateExistWarning(beanWarn, cid);
                        objCached.warningMap.remove(warnkey);
                        sendIndexEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                    }
                }
            }
            if (oldViewList != null) {
                for (DB_Valid_View valid_view : oldViewList) {
                    String warnkey = cid + valid_view.getDb_name() + valid_view.getUser_name() + valid_view.getSchema_name() + valid_view.getView_id() + valid_view.getView_name() + "对象失效";
                    String eiKIndex = cid + ":" + valid_view.getDb_id() + ":" + valid_view.getUser_id() + ":" + valid_view.getSchema_id() + ":" + valid_view.getView_id() + ":" + valid_view.getView_id();
                    BeanWarning beanWarn = findWarning(warnkey);
                    // Same resolution as for indexes, with sendViewEI(false, ...) and a log line
                    // in both outcomes.
                    if ("F".equalsIgnoreCase(valid_view.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效视图删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                            sendViewEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                        } else
                            log.warn("没有进入删除失效视图删除记录并移除缓存方法");
                    }
                }
            }
            // Procedures resolve the same way but send no EI. Packages, types, triggers, tables,
            // constraints and sequences below repeat this block with their own key fields.
            if (oldProcList != null) {
                for (DB_Valid_Proc valid_proc : oldProcList) {
                    String warnkey = cid + valid_proc.getDb_name() + valid_proc.getUser_name() + valid_proc.getSchema_name() + valid_proc.getProc_id() + valid_proc.getProc_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_proc.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效过程函数删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效过程函数删除记录并移除缓存方法");
                    }
                }
            }
            if (oldPackList != null) {
                for (DB_Valid_Pack valid_pack : oldPackList) {
                    String warnkey = cid + valid_pack.getDb_name() + valid_pack.getUser_name() + valid_pack.getSchema_name() + valid_pack.getPack_id() + valid_pack.getPack_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_pack.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效包删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效包删除记录并移除缓存方法");
                    }
                }
            }
            if (oldTypeList != null) {
                for (DB_Valid_Type valid_type : oldTypeList) {
                    String warnkey = cid + valid_type.getDb_name() + valid_type.getUser_name() + valid_type.getSchema_name() + valid_type.getType_id() + valid_type.getType_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_type.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效用户自定义类型删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效用户自定义类型删除记录并移除缓存方法");
                    }
                }
            }
            if (oldTrigList != null) {
                for (DB_Valid_Trig valid_trig : oldTrigList) {
                    String warnkey = cid + valid_trig.getDb_name() + valid_trig.getUser_name() + valid_trig.getSchema_name() + valid_trig.getTrig_id() + valid_trig.getTrig_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_trig.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效过程函数删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效过程函数删除记录并移除缓存方法");
                    }
                }
            }
            if (oldTableList != null) {
                for (DB_Valid_Table valid_table : oldTableList) {
                    String warnkey = cid + valid_table.getDb_name() + valid_table.getUser_name() + valid_table.getSchema_name() + valid_table.getTable_id() + valid_table.getTable_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_table.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效包删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效包删除记录并移除缓存方法");
                    }
                }
            }
            if (oldConsList != null) {
                for (DB_Valid_Cons valid_cons : oldConsList) {
                    // The constraint key includes table id, table name and constraint name, so
                    // same-named constraints on different tables get separate warnings. The loop
                    // below builds it the same way.
                    String warnkey = cid + valid_cons.getDb_name() + valid_cons.getUser_name() + valid_cons.getSchema_name() + valid_cons.getTable_id() + valid_cons.getTable_name() + valid_cons.getCons_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_cons.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效用户自定义类型删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效用户自定义类型删除记录并移除缓存方法");
                    }
                }
            }
            // Sequences are the last type resolved here. Vanished transaction rows have no
            // resolution block, so their warnings are only updated by the transaction loop.
            if (oldSeqList != null) {
                for (DB_Valid_Seq valid_seq : oldSeqList) {
                    String warnkey = cid + valid_seq.getDb_name() + valid_seq.getUser_name() + valid_seq.getSchema_name() + valid_seq.getSeq_id() + valid_seq.getSeq_name() + "对象失效";
                    BeanWarning beanWarn = findWarning(warnkey);
                    if ("F".equalsIgnoreCase(valid_seq.getValid())) {
                        if (beanWarn != null) {
                            log.warn("进入删除失效用户自定义类型删除记录并移除缓存方法" + beanWarn.getKey());
                            beanWarn.setResolved("Y");
                            updateExistWarning(beanWarn, cid);
                            objCached.warningMap.remove(warnkey);
                        } else
                            log.warn("没有进入删除失效用户自定义类型删除记录并移除缓存方法");
                    }
                }
            }

            //        清空该集群的旧缓存
            if (allClusterCacheMap.get(cid).get(0).size() > 0)
                allClusterCacheMap.get(cid).get(0).invalidateAll();
            // Clearing each cache before the puts leaves exactly one entry, the fresh list, in
            // every cache. The size() guard only skips the call when the cache is empty, as on the
            // first pass.
            if (allClusterCacheMap.get(cid).get(1).size() > 0)
                allClusterCacheMap.get(cid).get(1).invalidateAll();
            if (allClusterCacheMap.get(cid).get(2).size() > 0)
                allClusterCacheMap.get(cid).get(2).invalidateAll();
            if (allClusterCacheMap.get(cid).get(3).size() > 0)
                allClusterCacheMap.get(cid).get(3).invalidateAll();
            if (allClusterCacheMap.get(cid).get(4).size() > 0)
                allClusterCacheMap.get(cid).get(4).invalidateAll();
            if (allClusterCacheMap.get(cid).get(5).size() > 0)
                allClusterCacheMap.get(cid).get(5).invalidateAll();
            if (allClusterCacheMap.get(cid).get(6).size() > 0)
                allClusterCacheMap.get(cid).get(6).invalidateAll();
            if (allClusterCacheMap.get(cid).get(7).size() > 0)
                allClusterCacheMap.get(cid).get(7).invalidateAll();
            if (allClusterCacheMap.get(cid).get(8).size() > 0)
                allClusterCacheMap.get(cid).get(8).invalidateAll();
            if (allClusterCacheMap.get(cid).get(9).size() > 0)
                allClusterCacheMap.get(cid).get(9).invalidateAll();

            //                向一级缓存中put对应的数值
            allClusterCacheMap.get(cid).get(0).put("index", validIndexList);
            // From here the caches hold this pass's lists, which the next pass diffs against.
            // These are the same list objects the loops below iterate, so an exception in those
            // loops still leaves the new snapshot cached.
            allClusterCacheMap.get(cid).get(1).put("view", validViewList);
            allClusterCacheMap.get(cid).get(2).put("proc", validProcList);
            allClusterCacheMap.get(cid).get(3).put("pack", validPackList);
            allClusterCacheMap.get(cid).get(4).put("type", validTypeList);
            allClusterCacheMap.get(cid).get(5).put("trig", validTrigList);
            allClusterCacheMap.get(cid).get(6).put("table", validTableList);
            allClusterCacheMap.get(cid).get(7).put("cons", validConsList);
            allClusterCacheMap.get(cid).get(8).put("trans", transBeanList);
            allClusterCacheMap.get(cid).get(9).put("seq", validSeqList);

            // Each current index row has three outcomes. F with no warning stores a new warning,
            // sends sendIndexEI(true, ...) and mirrors it when the switch is on. F with a warning
            // bumps its count and last-update time. T with a warning resolves it. Any other flag
            // value, or T with no warning, changes nothing.
            for (DB_Valid_Index valid_index : validIndexList) {
                String warnkey = cid + valid_index.getDb_name() + valid_index.getTable_name() + valid_index.getIndex_id() + valid_index.getIndex_name() + "对象失效";
                String eiKIndex = cid + ":" + valid_index.getDb_id() + ":" + valid_index.getTable_id() + ":" + valid_index.getIndex_id();
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_index.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        // Both times are stored as formatted text in the yyyy-MM-dd HH:mm:ss
                        // pattern rather than as date objects.
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        // New warnings start unresolved. Only the T branch below, or the
                        // vanished-object phase above, sets the resolved mark.
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_index.getDb_name() + ",表" + valid_index.getTable_name() + ",索引" + valid_index.getIndex_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        // The EI send happens on every new index warning whatever the switch says.
                        // The switch only controls the warningMap mirror below.
                        sendIndexEI(true, cname, dbCmConfig, beanWarning, eiKIndex);
                        // The switch must equal "on" exactly, compared case-sensitively with
                        // equals, unlike the flag checks, which ignore case.
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        // The count grows by one on every pass in which the object is still
                        // invalid and already has a warning. Example: a warningNum of 3 becomes 4
                        // and lastUpdateTime is set to now. The warning is mirrored again so
                        // warningMap holds the updated object.
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_index.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    sendIndexEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                    objCached.warningMap.remove(warnkey);
                }
            }

            // Views follow the same three-way logic as indexes, with sendViewEI in place of
            // sendIndexEI and a detail text that names user and schema.
            for (DB_Valid_View valid_view : validViewList) {
                String warnkey = cid + valid_view.getDb_name() + valid_view.getUser_name() + valid_view.getSchema_name() + valid_view.getView_id() + valid_view.getView_name() + "对象失效";
                String eiKIndex = cid + ":" + valid_view.getDb_id() + ":" + valid_view.getUser_id() + ":" + valid_view.getSchema_id() + ":" + valid_view.getView_id() + ":" + valid_view.getView_id();
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_view.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_view.getDb_name() + ",用户" + valid_view.getUser_name() + ",模式" + valid_view.getSchema_name() + ",视图名" + valid_view.getView_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        sendViewEI(true, cname, dbCmConfig, beanWarning, eiKIndex);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_view.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    sendViewEI(false, cname, dbCmConfig, beanWarn, eiKIndex);
                    objCached.warningMap.remove(warnkey);
                }
            }

            // Procedures use the same three-way logic without any EI send. Packages, types,
            // triggers, tables and constraints below repeat it with their own key and detail
            // fields.
            for (DB_Valid_Proc valid_proc : validProcList) {
                String warnkey = cid + valid_proc.getDb_name() + valid_proc.getUser_name() + valid_proc.getSchema_name() + valid_proc.getProc_id() + valid_proc.getProc_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_proc.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_proc.getDb_name() + ",用户" + valid_proc.getUser_name() + ",模式" + valid_proc.getSchema_name() + ",过程名" + valid_proc.getProc_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_proc.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            for (DB_Valid_Pack valid_pack : validPackList) {
                String warnkey = cid + valid_pack.getDb_name() + valid_pack.getUser_name() + valid_pack.getSchema_name() + valid_pack.getPack_id() + valid_pack.getPack_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_pack.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_pack.getDb_name() + ",用户" + valid_pack.getUser_name() + ",模式" + valid_pack.getSchema_name() + ",包名" + valid_pack.getPack_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_pack.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            for (DB_Valid_Type valid_type : validTypeList) {
                String warnkey = cid + valid_type.getDb_name() + valid_type.getUser_name() + valid_type.getSchema_name() + valid_type.getType_id() + valid_type.getType_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_type.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_type.getDb_name() + ",用户" + valid_type.getUser_name() + ",模式" + valid_type.getSchema_name() + ",类型名" + valid_type.getType_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_type.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            for (DB_Valid_Trig valid_trig : validTrigList) {
                String warnkey = cid + valid_trig.getDb_name() + valid_trig.getUser_name() + valid_trig.getSchema_name() + valid_trig.getTrig_id() + valid_trig.getTrig_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_trig.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_trig.getDb_name() + ",用户" + valid_trig.getUser_name() + ",模式" + valid_trig.getSchema_name() + ",触发器名" + valid_trig.getTrig_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_trig.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }


            // Table warnings key on db, user, schema, table id and name. A constraint warning
            // carries the same table fields plus the constraint name, so the two never share a
            // key.
            for (DB_Valid_Table valid_table : validTableList) {
                String warnkey = cid + valid_table.getDb_name() + valid_table.getUser_name() + valid_table.getSchema_name() + valid_table.getTable_id() + valid_table.getTable_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_table.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_table.getDb_name() + ",用户" + valid_table.getUser_name() + ",模式" + valid_table.getSchema_name() + ",表名" + valid_table.getTable_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_table.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }

            // Constraints are evaluated per constraint row, so an invalid constraint raises its
            // own warning even when its table's flag is T.
            for (DB_Valid_Cons valid_cons : validConsList) {
                String warnkey = cid + valid_cons.getDb_name() + valid_cons.getUser_name() + valid_cons.getSchema_name() + valid_cons.getTable_id() + valid_cons.getTable_name() + valid_cons.getCons_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_cons.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_cons.getDb_name() + ",用户" + valid_cons.getUser_name() + ",模式" + valid_cons.getSchema_name() + ",表名" + valid_cons.getTable_name() + ",约束名" + valid_cons.getCons_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_cons.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }
            // Every transaction row is already a problem, so there is no flag test and no resolve
            // branch. A row either creates a warning or bumps the existing one. Its key combines
            // node id, transaction id, start time and root node with the orphan-transaction
            // suffix.
            for (TransBean trans_bean : transBeanList) {
                String warnkey = cid + trans_bean.getNodeid() + trans_bean.getTranid() + trans_bean.getStart_t() + trans_bean.getR_node() + "无根事务异常";
                BeanWarning beanWarn = findWarning(warnkey);
                if (beanWarn == null) {
                    BeanWarning beanWarning = new BeanWarning();
                    beanWarning.setKey(warnkey);
                    beanWarning.setIp("");
                    beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    beanWarning.setResolved("N");
                    beanWarning.setType("无根事务异常");
                    beanWarning.setCid(cid);
                    beanWarning.setDetail("集群" + cname + ",节点ID" + trans_bean.getNodeid() + ",事务号" + trans_bean.getTranid() + ",事务开始时间" + trans_bean.getStart_t() + ",根事务节点ID" + trans_bean.getR_node() + "异常"); //告警详情
                    storeNewWarning(beanWarning, cid);
                    // Transaction warnings are mirrored under the typeRootLose switch rather than
                    // typeObjectInvalid. The warning is stored whatever the switch says.
                    if ("on".equals(config.getTypeRootLose())) {
                        objCached.warningMap.put(cid + trans_bean.getNodeid() + trans_bean.getTranid() + trans_bean.getStart_t() + trans_bean.getR_node() + "无根事务", beanWarning);
                    }
                } else {
                    beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                    updateExistWarning(beanWarn, cid);
                    if ("on".equals(config.getTypeRootLose())) {
                        objCached.warningMap.put(cid + trans_bean.getNodeid() + trans_bean.getTranid() + trans_bean.getStart_t() + trans_bean.getR_node() + "无根事务", beanWarn);
                    }
                }

            }
            // Sequences use the same three-way logic. Since the query maps a null valid to true, a
            // sequence can only reach the F branch when its flag is explicitly false.
            for (DB_Valid_Seq valid_seq : validSeqList) {
                String warnkey = cid + valid_seq.getDb_name() + valid_seq.getUser_name() + valid_seq.getSchema_name() + valid_seq.getSeq_id() + valid_seq.getSeq_name() + "对象失效";
                BeanWarning beanWarn = findWarning(warnkey);
                if ("F".equalsIgnoreCase(valid_seq.getValid())) {
                    if (beanWarn == null) {
                        BeanWarning beanWarning = new BeanWarning();
                        beanWarning.setKey(warnkey);
                        beanWarning.setIp("");
                        beanWarning.setOccurTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarning.setResolved("N");
                        beanWarning.setType("对象失效");
                        beanWarning.setCid(cid);
                        beanWarning.setDetail("集群" + cname + ",库" + valid_seq.getDb_name() + ",用户" + valid_seq.getUser_name() + ",模式" + valid_seq.getSchema_name() + ",序列值名" + valid_seq.getSeq_name() + "失效");
                        storeNewWarning(beanWarning, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarning);
                        }
                    } else {
                        beanWarn.setLastUpdateTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        beanWarn.setWarningNum(beanWarn.getWarningNum() + 1);
                        updateExistWarning(beanWarn, cid);
                        if ("on".equals(config.getTypeObjectInvalid())) {
                            objCached.warningMap.put(warnkey, beanWarn);
                        }
                    }
                } else if ("T".equalsIgnoreCase(valid_seq.getValid()) && beanWarn != null) {
                    beanWarn.setResolved("Y");
                    updateExistWarning(beanWarn, cid);
                    objCached.warningMap.remove(warnkey);
                }
            }
        } catch (Exception e) {
            // Logs the message and the full stack array in one entry. If the failure happens
            // during the queries, the caches keep the previous pass's lists. If it happens after
            // the puts, the new snapshot stays cached and the remaining loops are skipped until
            // the next pass.
            log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
        } finally {
            // Runs on every path, including the early return for a null connection.
            try {
                // A failure while closing is only logged and never reaches the caller.
                if (con != null) con.close();
            } catch (Exception e) {
                log.error("{}",e.getMessage());
            }
        }
    }


}
