/*
 * Gathers Oracle metadata for a migration assessment and turns a list of migrated objects into a
 * difficulty level and a man-day estimate. The count and parameter queries each run one query on a
 * caller-supplied JDBC connection, log any failure and fall back to 0, so a 0 can mean either no
 * rows or a failed query. getDifficultyMigration splits the object list into batches of 1000 and
 * scores them in parallel through parallelProcessDifficulty. It then caps each type's cost with
 * MAX_SCORE, converts the total into man-days and passes the merged counts and detail maps to
 * calculateMigrationDifficultyLevel.
 */
package com.pelvovex.service.watchDogs.product.oracle.common;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.migration.MigrationAssessmentMetaDataProvider;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.DifficultyMigrationVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

/**
 * Abstract, so a concrete Oracle provider subclass supplies whatever the superclass and interface
 * still need, including the OBJECT_SCORE and MAX_SCORE maps and the calculate helpers used here.
 */
public abstract class OracleCommonMigrationAssessmentMetaDataProvider extends AbstractCommonProvider implements MigrationAssessmentMetaDataProvider {


    private static final Logger log =  LoggerFactory.getLogger(OracleCommonMigrationAssessmentMetaDataProvider.class);



    /**
     * Counts every account in ALL_USERS except the six listed built-in administrative users;
     * schemaList is not used in the query.
     */
    public Integer getUserTypeCount(Connection connection, List<String> schemaList) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT COUNT(1) FROM ALL_USERS  " +
                        "WHERE USERNAME NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'SYSBACKUP', 'SYSDG', 'SYSKM')");
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("用户数量查询异常(可能权限不足):",e);
        }
        // Also reached when the query returns no row, not only on an exception.
        return  0;
    }


    /**
     * Counts all rows in DBA_ROLES across the whole database, which needs DBA-view privileges;
     * without them the error is logged and 0 is returned.
     */
    public Integer getRoleTypeCount(Connection connection, List<String> schemaList) {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "SELECT COUNT(1) FROM DBA_ROLES ");
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("角色数量查询异常(可能权限不足):",e);
        }
        return 0;

    }


    /**
     * Counts only tablespaces that hold at least one segment owned by one of the given schemas, so
     * tablespaces with no such segments are left out.
     */
    public Integer getTableSpaceTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接为 IN 列表
        String ownerIn = schemaList.stream()
                .map(schema -> schema == null ? null : schema.replace("'", "''"))
                .collect(Collectors.joining("','"));
        // The join only inserts separators, so the outer quotes are added here. For example, A and
        // B'C become 'A','B''C'.
        ownerIn ="'"+ownerIn +"'";
        // 构建带参数的SQL
        String sql = String.format(
                "SELECT COUNT(1) " +
                        "  FROM        dba_tablespaces t " +
                        "  WHERE        EXISTS ( " +
                        "          SELECT 1 " +
                        "           FROM dba_segments s " +
                        "         WHERE s.owner in(%s) " +
                        "         AND s.tablespace_name = t.tablespace_name " +
                        "     )",ownerIn
        );
        try (PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs =  pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("表空间总数查询异常(可能权限不足):",e);
        }
        return  0;
    }

    @Override
    public Integer getSequenceTypeCount(Connection connection, List<String> schemaList) {
        // 单引号转义后拼接为 IN 列表
        String ownerIn = schemaList.stream()
                .map(schema -> schema == null ? null : schema.replace("'", "''"))
                .collect(Collectors.joining("','"));
        // Same quoting as the tablespace count: each owner is wrapped in single quotes and any
        // embedded single quotes are doubled.
        ownerIn ="'"+ownerIn +"'";
        // 构建带参数的SQL
        String sql1 = String.format(
                "SELECT COUNT(1) FROM all_sequences WHERE SEQUENCE_OWNER IN (%s)",ownerIn);
        try (PreparedStatement pstmt = connection.prepareStatement(sql1);
             ResultSet rs =  pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("sequenceTypeCount查询异常:",e);
        }
        return 0;
    }


    @Override
    public int getMaxConnectionsForDataSource(Connection connection) {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT value FROM v$parameter WHERE name = 'sessions'")) {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            log.error("getMaxConnectionsForDataSource查询异常:",e);
        }
        return 0;
    }

    @Override
    public DifficultyMigrationVo getDifficultyMigration(List<MigrationTmp> migrationTmpList) {
        Map<String, Integer> objectCounts = new HashMap<>();
        Map<String, BigDecimal> objectTypeCosts = new HashMap<>();
        Map<String, List<String>> functionDetails = new HashMap<>();
        Map<String, List<String>> procedureDetails = new HashMap<>();
        Map<String, List<String>> triggerDetails = new HashMap<>();
        Map<String, List<String>> viewDetails = new HashMap<>();
        // Fills the six maps in place. Counts hold every object type, while costs hold only the
        // types that OBJECT_SCORE knows.
        parallelProcessDifficulty(migrationTmpList, objectCounts, objectTypeCosts, functionDetails, procedureDetails, triggerDetails, viewDetails);
        // 处理 MAX_SCORE
        for (Map.Entry<String, BigDecimal> entry : objectTypeCosts.entrySet()) {
            String objectType = entry.getKey();
            BigDecimal costValue = entry.getValue();
            // Caps each type's summed cost at its MAX_SCORE entry. Types with no MAX_SCORE entry,
            // or a null cost, are left unchanged.
            if (MAX_SCORE.containsKey(objectType) && Objects.nonNull(costValue) && costValue.compareTo(BigDecimal.valueOf(MAX_SCORE.get(objectType))) > 0) {
                entry.setValue(BigDecimal.valueOf(MAX_SCORE.get(objectType)));
            }
        }
        // 计算总人天
        AtomicInteger sumManDays = new AtomicInteger();
        // Each capped cost is truncated to an int before it is added, so fractional parts are
        // dropped per type. forEach on a HashMap runs sequentially; AtomicInteger is only a
        // mutable holder the lambda can update.
        objectTypeCosts.forEach((objectType, costValue) -> sumManDays.addAndGet(costValue.intValue()));
        // The total cost is multiplied by 5 and divided by 480, rounded HALF_UP to 2 decimals. For
        // example, 96 gives 1.00 and 1000 gives 10.42. An empty input gives 0.00.
        BigDecimal manDays = new BigDecimal(String.valueOf(sumManDays)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(480),2, RoundingMode.HALF_UP);
        // 计算难度等级
        String difficultyLevel = calculateMigrationDifficultyLevel(objectCounts, functionDetails, procedureDetails, triggerDetails, viewDetails, manDays);
        DifficultyMigrationVo difficultyMigrationVo = new DifficultyMigrationVo();
        difficultyMigrationVo.setDifficultyLevel(difficultyLevel);
        // The reported man-days never exceed 7, so the 10.42 from the example above is stored as
        // 7.
        difficultyMigrationVo.setManDays(manDays.compareTo(BigDecimal.valueOf(7)) > 0 ? BigDecimal.valueOf(7) : manDays);
        return difficultyMigrationVo;
    }

    private void parallelProcessDifficulty(List<MigrationTmp> migrationTmpList, Map<String, Integer> objectCounts, Map<String, BigDecimal> objectTypeCosts, Map<String, List<String>> functionDetails, Map<String, List<String>> procedureDetails, Map<String, List<String>> triggerDetails, Map<String, List<String>> viewDetails) {
        // 分批处理数据
        int batchSize = 1000;
        List<List<MigrationTmp>> batches = new ArrayList<>();
        // For 2500 objects this makes three batches: 0–1000, 1000–2000 and 2000–2500. The batches
        // are subList views of the caller's list, so that list must not be structurally changed
        // while they are processed.
        for (int i = 0; i < migrationTmpList.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, migrationTmpList.size());
            batches.add(migrationTmpList.subList(i, endIndex));
        }
        // 并行处理每批数据
        List<Map<String, Integer>> objectCountsList = new ArrayList<>();
        List<Map<String, BigDecimal>> objectTypeCostsList = new ArrayList<>();
        List<Map<String, List<String>>> functionDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> procedureDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> triggerDetailsList = new ArrayList<>();
        List<Map<String, List<String>>> viewDetailsList = new ArrayList<>();
        // Each batch writes only to its own local maps, so workers share nothing until the
        // synchronized hand-off below.
        batches.parallelStream().forEach(batch -> {
            Map<String, Integer> batchObjectCounts = new HashMap<>();
            Map<String, BigDecimal> batchObjectTypeCosts = new HashMap<>();
            Map<String, List<String>> batchFunctionDetails = new HashMap<>();
            Map<String, List<String>> batchProcedureDetails = new HashMap<>();
            Map<String, List<String>> batchTriggerDetails = new HashMap<>();
            Map<String, List<String>> batchViewDetails = new HashMap<>();
            for (MigrationTmp migrationTmp : batch) {
                // Every object is counted by type before the OBJECT_SCORE check, so unscored types
                // still appear in objectCounts.
                batchObjectCounts.merge(migrationTmp.getType(), 1, Integer::sum);
                if (!OBJECT_SCORE.containsKey(migrationTmp.getType())) {
                    continue;
                }
                // These four types go through calculate, which also records per-object details.
                // All other scored types just add their fixed OBJECT_SCORE value.
                switch (migrationTmp.getType()) {
                    case "FUNCTION":
                        calculate(migrationTmp, batchObjectTypeCosts, batchFunctionDetails);
                        break;
                    case "PROCEDURE":
                        calculate(migrationTmp, batchObjectTypeCosts, batchProcedureDetails);
                        break;
                    case "TRIGGER":
                        calculate(migrationTmp, batchObjectTypeCosts, batchTriggerDetails);
                        break;
                    case"VIEW":
                        calculate(migrationTmp, batchObjectTypeCosts, batchViewDetails);
                        break;
                    default:
                        BigDecimal score = BigDecimal.valueOf(OBJECT_SCORE.get(migrationTmp.getType()));
                        batchObjectTypeCosts.merge(migrationTmp.getType(), score, BigDecimal::add);
                }
            }
            // All six appends happen under one lock, so index i in every list belongs to the same
            // batch. Batches finish in any order, which changes only the order of detail entries,
            // not the sums.
            synchronized (objectCountsList) {
                objectCountsList.add(batchObjectCounts);
                objectTypeCostsList.add(batchObjectTypeCosts);
                functionDetailsList.add(batchFunctionDetails);
                procedureDetailsList.add(batchProcedureDetails);
                triggerDetailsList.add(batchTriggerDetails);
                viewDetailsList.add(batchViewDetails);
            }
        });
        // 合并结果
        objectCountsList.forEach(map -> map.forEach((key, value) -> {
            objectCounts.merge(key, value, Integer::sum);
        }));
        objectTypeCostsList.forEach(map -> map.forEach((key, value) -> {
            objectTypeCosts.merge(key, value, BigDecimal::add);
        }));
        // Lists from different batches that share a key are concatenated under that key.
        mergeDetailsMap(functionDetails, functionDetailsList);
        mergeDetailsMap(procedureDetails, procedureDetailsList);
        mergeDetailsMap(triggerDetails, triggerDetailsList);
        mergeDetailsMap(viewDetails, viewDetailsList);
    }

    private <T> void mergeDetailsMap(Map<String, List<T>> target, List<Map<String, List<T>>> sourceList)  {
        sourceList.forEach(map -> map.forEach((key, value) -> {
            // computeIfAbsent creates the target list on first use, so target maps can start empty
            // and keys from later batches append rather than replace.
            target.computeIfAbsent(key, k -> new ArrayList<>()).addAll(value);
        }));
    }


}
