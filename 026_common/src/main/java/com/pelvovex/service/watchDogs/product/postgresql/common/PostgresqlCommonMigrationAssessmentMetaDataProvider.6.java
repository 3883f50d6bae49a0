/*
 * Gathers PostgreSQL catalog figures for a migration assessment and turns a list of migration
 * objects into a difficulty level and a man-day estimate. The three count methods follow one
 * pattern: they quote each schema name, place the list in an IN clause, read one number, and fall
 * back to 0 on any error. getDifficultyMigration passes the object list to
 * parallelProcessDifficulty, which scores fixed-size batches on a parallel stream into private
 * maps and merges them into the caller's maps only afterwards, so no shared map is written
 * concurrently. getAllTableDdlBySchemasParallel lists non-partition tables for each group of
 * schemas and collects one DDL map per table through getTableDDL on the same connection.
 */
package com.pelvovex.service.watchDogs.product.postgresql.common;

import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresqlCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {
    private static final Logger log = LoggerFactory.getLogger(PostgresqlCommonMigrationAssessmentMetaDataProvider.class);

    @Override
    public Integer getBigTableInfoTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接
        String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
        // 加上引号：'schema1','schema2',...
        schemaNames = "'" + schemaNames + "'";
        // Counts ordinary tables (relkind 'r') in the given schemas whose live-row estimate from
        // pg_stat_user_tables exceeds 10,000,000, leaving out any table that has a text or bytea
        // column. The schema list is substituted twice: once for the outer filter and once for the
        // subquery. Because the n_live_tup test sits in WHERE, a table with no statistics row has
        // NULL there and is not counted, despite the LEFT JOIN.
        String sql = String.format("SELECT     COUNT(1) as count FROM     pg_class C LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) LEFT JOIN pg_stat_user_tables S ON (S.relname = C.relname AND S.schemaname = N.nspname) WHERE     nspname IN (%s)     AND relkind = 'r'     AND n_live_tup > 10000000     AND C.relname NOT IN (         SELECT DISTINCT attrelid::regclass::text         FROM pg_attribute a         JOIN pg_class c ON a.attrelid = c.oid         JOIN pg_namespace n ON c.relnamespace = n.oid         WHERE n.nspname IN (%s)           AND (a.atttypid = 'text'::regtype                OR a.atttypid = 'bytea'::regtype)     )",
                schemaNames, schemaNames);
        // Any failure, including a bad connection or bad SQL, is logged and turned into 0, so
        // callers cannot tell an error from a real count of zero.
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }

        } catch (Exception e) {
            log.error("bigTableInfoTypeCount查询异常:", e);
        }
        return 0;
    }

    @Override
    public Integer getPartitionInfoTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接
        String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
        // 加上引号：'schema1','schema2',...
        schemaNames = "'" + schemaNames + "'";
        // relkind 'p' marks only partitioned parent tables, so each partitioned table counts once,
        // however many partitions it has.
        String sql = String.format("SELECT COUNT(*) AS count FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid WHERE c.relkind = 'p' AND n.nspname IN (%s)",
                schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                // Reads the column by the alias "count" set in the query, so renaming that alias
                // would break this read.
                return rs.getInt("count");
            }

        } catch (Exception e) {
            log.error("partitionInfoTypeCount查询异常:", e);
        }
        return 0;
    }

    @Override
    public Integer getSequenceTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接
        String schemaNames = schemaList.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
        // 加上引号：'schema1','schema2',...
        schemaNames = "'" + schemaNames + "'";
        // pg_sequences already carries the schema name, so no join to pg_namespace is needed here.
        String sql = String.format("SELECT COUNT(1) as count FROM pg_sequences WHERE schemaname IN ( %s )", schemaNames);
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("sequenceTypeCount查询异常:", e);
        }
        return 0;
    }

    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        // The setting column in pg_settings is text, hence the cast to integer before getInt. A
        // missing row or an error yields 0.
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT setting::integer FROM pg_settings WHERE name = 'max_connections'")) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("getMaxConnectionsForDataSource查询异常:", e);
        }
        return 0;
    }

    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        // 对象类型集合
        Map<String, Integer> objectCounts = new HashMap<>();
        // 对象类型耗时
        Map<String, BigDecimal> objectTypeCosts = new HashMap<>();
        // 函数详情集合
        Map<String, List<String>> functionDetails = new HashMap<>();
        // 存储过程详情集合
        Map<String, List<String>> procedureDetails = new HashMap<>();
        // 触发器详情集合
        Map<String, List<String>> triggerDetails = new HashMap<>();
        // 视图详情集合
        Map<String, List<String>> viewDetails = new HashMap<>();

        // 使用并行处理优化迁移难度计算
        parallelProcessDifficulty(migrationTmpList, objectCounts, objectTypeCosts,
                functionDetails, procedureDetails, triggerDetails, viewDetails);
        // 计算总耗时，单位：人天（* 5 / 480）
        // 在计算总耗时前，检查并修正超过最大值的对象类型成本
        for (Map.Entry<String, BigDecimal> entry : objectTypeCosts.entrySet()) {
            String objectType = entry.getKey();
            BigDecimal costValue = entry.getValue();
            // 如果该对象类型在MAX_SCORE中有定义，且当前成本值大于最大值，则将其设置为最大值
            if (MAX_SCORE.containsKey(objectType) && Objects.nonNull(costValue) && costValue.compareTo(BigDecimal.valueOf(MAX_SCORE.get(objectType))) > 0) {
                entry.setValue(BigDecimal.valueOf(MAX_SCORE.get(objectType)));
            }
        }
        // intValue truncates each type's total before summing, so a type cost of 12.9 contributes
        // 12.
        AtomicInteger sumManDays = new AtomicInteger();
        objectTypeCosts.forEach((objectType, costValue) -> sumManDays.addAndGet(costValue.intValue()));
        // Worked example: a summed cost of 1000 gives 1000 * 5 / 480 = 10.4166…, rounded half-up
        // to two places as 10.42.
        BigDecimal manDays = new BigDecimal(String.valueOf(sumManDays)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(480), 2, RoundingMode.HALF_UP);
        // 计算迁移难度等级
        String difficultyLevel = calculateMigrationDifficultyLevel(objectCounts, functionDetails, procedureDetails,
                triggerDetails, viewDetails, manDays);
        DifficultyMigrationVo difficultyMigrationVo = new DifficultyMigrationVo();
        difficultyMigrationVo.setDifficultyLevel(difficultyLevel);
        // Reported man-days never exceed 7, so the 10.42 above would be stored as 7. The
        // difficulty level, however, was already computed from the uncapped value.
        difficultyMigrationVo.setManDays(manDays.compareTo(BigDecimal.valueOf(7)) > 0 ? BigDecimal.valueOf(7) : manDays);
        return difficultyMigrationVo;
    }

    /**
     * 并行处理迁移难度计算，优化大数据量场景
     */
    private void parallelProcessDifficulty(List<MigrationTmp> migrationTmpList,
                                           Map<String, Integer> objectCounts,
                                           Map<String, BigDecimal> objectTypeCosts,
                                           Map<String, List<String>> functionDetails,
                                           Map<String, List<String>> procedureDetails,
                                           Map<String, List<String>> triggerDetails,
                                           Map<String, List<String>> viewDetails) {

        // Items are cut into consecutive slices of 1000; for 2500 items the slices are [0,1000),
        // [1000,2000) and [2000,2500). An empty list gives no slices and leaves all target maps
        // untouched.
        int batchSize = 1000;

        List<List<MigrationTmp>> batches = new ArrayList<>();
        for (int i = 0; i < migrationTmpList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, migrationTmpList.size());
            // subList returns views over the caller's list, so that list must not be structurally
            // changed until the parallel stream below finishes.
            batches.add(migrationTmpList.subList(i, endIndex));
        }

        List<Map<String, Integer>> objectCountsList = new ArrayList<>();
        List<Map<String, BigDecimal>> objectTypeCostsList = new ArrayList<>();
        List<Map<String, List<String>>> functionDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> procedureDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> triggerDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> viewDetailsList = new ArrayList<>();

        // Each slice fills its own fresh maps, so the HashMaps need no locking while scoring; only
        // the hand-over into the shared lists is synchronized.
        batches.parallelStream().forEach(batch -> {
            Map<String, Integer> batchObjectCounts = new HashMap<>();
            Map<String, BigDecimal> batchObjectTypeCosts = new HashMap<>();
            Map<String, List<String>> batchFunctionDetails = new HashMap<>();
            Map<String, List<String>> batchProcedureDetails = new HashMap<>();
            Map<String, List<String>> batchTriggerDetails = new HashMap<>();
            Map<String, List<String>> batchViewDetails = new HashMap<>();

            for (MigrationTmp migrationTmp : batch) {
                // 统计不同类型的对象个数
                batchObjectCounts.merge(migrationTmp.getType(), 1, Integer::sum);

                if (!OBJECT_SCORE.containsKey(migrationTmp.getType())) {
                    continue;
                }

                // Triggers, functions, procedures and views are passed to calculate with the batch
                // cost map and that type's own detail map. Every other scored type, TABLE and
                // INDEX included, adds its fixed OBJECT_SCORE value to its type's cost.
                switch (migrationTmp.getType()) {
                    case "TRIGGER": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchTriggerDetails);
                        break;
                    }
                    case "FUNCTION": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchFunctionDetails);
                        break;
                    }
                    case "PROCEDURE": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchProcedureDetails);
                        break;
                    }
                    case "VIEW": {
                        calculate(migrationTmp, batchObjectTypeCosts, batchViewDetails);
                        break;
                    }
                    case "TABLE":
                    case "INDEX":
                    default: {
                        // OBJECT_SCORE.get cannot miss here, because types absent from it were
                        // skipped above. For example, three TABLE entries with a score of 2 would
                        // sum to 6 under the key TABLE.
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(migrationTmp.getType()));
                        batchObjectTypeCosts.merge(migrationTmp.getType(), score, BigDecimal::add);
                        break;
                    }
                }
            }

            // 将批次结果添加到最终结果集合
            synchronized (objectCountsList) {
                objectCountsList.add(batchObjectCounts);
                objectTypeCostsList.add(batchObjectTypeCosts);
                functionDetailsList.add(batchFunctionDetails);
                procedureDetailsList.add(batchProcedureDetails);
                triggerDetailsList.add(batchTriggerDetails);
                viewDetailsList.add(batchViewDetails);
            }
        });

        // 将各批次结果合并到最终结果集合
        objectCountsList.forEach(map ->
                map.forEach((key, value) -> {
                    // 將所有批次的計數結果精確加總
                    Integer merged = objectCounts.merge(key, value, Integer::sum);
                })
        );

        // Costs are summed with BigDecimal addition, so fractional scores stay exact until the
        // man-day step truncates them.
        objectTypeCostsList.forEach(map ->
                map.forEach((key, value) -> {
                    // 將所有批次的成本結果精確加總
                    BigDecimal merged = objectTypeCosts.merge(key, value, BigDecimal::add);
                })
        );

        mergeDetailsMap(functionDetails, functionDetailsList);
        mergeDetailsMap(procedureDetails, procedureDetailsList);
        mergeDetailsMap(triggerDetails, triggerDetailsList);
        mergeDetailsMap(viewDetails, viewDetailsList);
    }

    /**
     * 辅助：合并详情Map结果
     */
    private <T> void mergeDetailsMap(Map<String, List<T>> target, List<Map<String, List<T>>> sourceList) {
        // Lists under the same key are appended into one list, created the first time the key is
        // seen. Entries already in target stay in front, and the order across batches depends on
        // which batch finished first.
        sourceList.forEach(map ->
                map.forEach((key, value) -> target.computeIfAbsent(key, k -> new ArrayList<>())
                        .addAll(value)));
    }

    /**
     * 并行版本的批量获取表DDL（根据schema名称）
     */
    @Override
    public List<HashMap<String, String>> getAllTableDdlBySchemasParallel(Connection connection, List<String> schemaList) {
        // Schemas are processed five at a time, with one catalog query per group. A failure on one
        // group is logged and the loop continues with the next, so the result may hold tables from
        // only some groups.
        List<HashMap<String, String>> allTableDdls = new ArrayList<>();

        int batchSize = 5;

        for (int i = 0; i < schemaList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, schemaList.size());
            List<String> batchSchemas = schemaList.subList(i, endIndex);

            // 单引号转义后拼接
            String schemaNames = batchSchemas.stream().map(s -> s == null ? null : s.replace("'", "''")).collect(Collectors.joining("','"));
            schemaNames = "'" + schemaNames + "'";

            // Joins pg_tables to pg_class on table name and schema text in order to read
            // relispartition. Rows for partitions are dropped, so plain tables and partitioned
            // parents remain.
            String sql = String.format("SELECT schemaname, tablename FROM pg_tables t JOIN pg_class c ON t.tablename = c.relname AND t.schemaname = c.relnamespace::regnamespace::text WHERE schemaname IN (%s) AND c.relispartition = false", schemaNames);
            try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {

                // All table names are read into memory before any DDL call, so the result set is
                // fully consumed before getTableDDL uses the same connection.
                List<Map<String, String>> tableInfos = new ArrayList<>();
                while (rs.next()) {
                    Map<String, String> tableInfo = new HashMap<>();
                    tableInfo.put("schema", rs.getString(1));
                    tableInfo.put("tableName", rs.getString(2));
                    tableInfos.add(tableInfo);
                }

                // With a slice size of 1, each parallel stream holds a single table, so tables are
                // fetched one after another in list order, all on the one connection.
                int parallelBatchSize = 1;
                for (int j = 0; j < tableInfos.size(); j += parallelBatchSize) {
                    int endBatchIndex = Math.min(j + parallelBatchSize, tableInfos.size());
                    List<Map<String, String>> parallelBatch = tableInfos.subList(j, endBatchIndex);

                    List<HashMap<String, String>> batchResults = parallelBatch.parallelStream()
                            .map(tableInfo -> {
                                try {
                                    // A table whose DDL lookup throws is logged as a warning and
                                    // becomes an empty map, which the filter then drops; empty
                                    // results from getTableDDL are dropped the same way.
                                    return getTableDDL(connection, tableInfo.get("tableName"), tableInfo.get("schema"));
                                } catch (Exception e) {
                                    log.warn("获取表 {}.{} DDL异常", tableInfo.get("schema"), tableInfo.get("tableName"), e);
                                    return new HashMap<String, String>();
                                }
                            })
                            .filter(result -> !result.isEmpty())
                            .collect(Collectors.toList());

                    allTableDdls.addAll(batchResults);
                }

            } catch (SQLException e) {
                log.error("批量查询表名异常:", e);
            }
        }

        // Returns an empty list, never null, when schemaList is empty or every query fails.
        return allTableDdls;
    }

}
