/*
 * Builds the migration strategy report for one assessment from two per-assessment temp tables
 * whose names carry the assessment id. The object rows give totals, table row and size figures and
 * a per-type count, while the compatibility rows are deduplicated and split into incompatible
 * (conversion 0) and needs-conversion (conversion 1) groups. The two groups then drive a per-type
 * compatibility analysis list, which is reused twice: once merged into one entry per type, and
 * once, unmerged, ranked into at most five risk warnings. Disk and memory suggestions come last,
 * and everything after the assessment lookup runs in one try block, so any exception yields a
 * generic failure instead of a partial report.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.assess.RiskWarning;
import com.pelvovex.service.watchDogs.data.model.assess.TechnicalCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationStrategyVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose generic base supplies CRUD for MigrationAssessment keyed by Long; this
 * class adds only the strategy report built from the temp tables.
 */
@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {

    private static final Logger log = LoggerFactory.getLogger(MigrationAssessmentServiceImpl.class);

    /**
     * Used here only for the primary-key lookup whose end time becomes the report time.
     */
    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;


    /**
     * Runs the queries against the per-assessment temp tables, whose names are passed in on each
     * call rather than fixed in the mapper.
     */
    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    /**
     * Returns a failed response for a null id or an unknown assessment before any temp table is
     * queried; on success the payload is the filled MigrationStrategyVo.
     */
    @Override
    public ResultResponse<?> getMigrationStrategy(Long assessmentId) {
        if (assessmentId == null) {
            // The message means the parameter must not be empty.
            return ResultResponse.failed("参数不能为空");
        }
        MigrationStrategyVo migrationStrategyVo = new MigrationStrategyVo();
        // For id 42 the queries read MIGRATION_TEMP_42 and MIGRATION_COMPATIBLE_TEMP_42; if these
        // tables do not exist, the query throws and the catch below turns it into the generic
        // failure.
        String tempTableName = "MIGRATION_TEMP_" + assessmentId;
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + assessmentId;
        MigrationAssessment assessment = migrationAssessmentMapper.selectByPrimaryKey(assessmentId);
        if (assessment == null) {
            // The message means the migration assessment does not exist.
            return ResultResponse.failed("迁移评估不存在");
        }
        migrationStrategyVo.setReportTime(assessment.getEndTime());
        try {
            List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectAssessmentInfoTempList(tempTableName);
            // Null query results become empty lists so every stream below yields zero counts
            // instead of throwing.
            if (migrationTmpList == null) {
                migrationTmpList = Collections.emptyList(); // 处理为空的情况
            }
            // This query takes both table names, so it reads from both temp tables at once.
            List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectStrategyCompatibleInfoTempList(tempTableName, compatibleTempTableName);
            if (tempVoList == null) {
                tempVoList = Collections.emptyList(); // 处理为空的情况
            }


            HashMap<String, String> objectOverview = new HashMap<>();
            // SCHEMA rows and rows of other assessment types are left out, so for 3 schemas and 50
            // other object rows the total is 50.
            long objectTotal = migrationTmpList.stream().filter(tmp -> !"SCHEMA".equals(tmp.getType())
                    && Objects.equals(tmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType())
            ).count();
            objectOverview.put("objectTotal", objectTotal + " 个");
            // partitioningBy always fills both the true and false keys, so the get calls below
            // never return null even when one side is empty.
            Map<Boolean, List<MigrationCompatibleTempVo>> partitioned = tempVoList.stream()
                    .collect(Collectors.partitioningBy(vo -> MigrationEnum.TABLE.name().equals(vo.getType())));
            List<MigrationCompatibleTempVo> uniqueByNameList = new ArrayList<>();
            // TABLE rows are deduplicated by schema.object; when one key has rows with conversions
            // 1 and 0 the 0 row wins, and when neither is 0 the first row met is kept. The result
            // comes from HashMap values, so its order is not the query order.
            List<MigrationCompatibleTempVo> uniqueTables = partitioned.get(true).stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toMap(
                                    item -> item.getSrcSchemaName() + "." + item.getSrcObjectName(),
                                    Function.identity(),
                                    (existing, replacement) -> {
                                        // 优先保留不兼容（conversion=0）的项
                                        if (replacement.getConversion() == 0) return replacement;
                                        if (existing.getConversion() == 0) return existing;
                                        // 两者都不是 conversion=0 时保留首个
                                        return existing;
                                    }
                            ),
                            map -> new ArrayList<>(map.values())
                    ));
            // Non-TABLE rows are passed through without deduplication, so repeated rows of other
            // types each count once.
            List<MigrationCompatibleTempVo> otherTypes = partitioned.get(false);
            uniqueByNameList.addAll(uniqueTables);
            uniqueByNameList.addAll(otherTypes);
            // 按对象类型分组统计不兼容（conversion=0）和需转换（conversion=1）的对象
            Map<String, List<MigrationCompatibleTempVo>> incompatibleObjectTypeCountMap = uniqueByNameList.stream()
                    .filter(tempVo -> Integer.valueOf(0).equals(tempVo.getConversion()))
                    .collect(Collectors.groupingBy(
                            MigrationCompatibleTempVo::getType,
                            Collectors.toList()
                    ));

            // Same grouping for conversion 1; rows whose conversion is null or any other value
            // land in neither map and are therefore counted as compatible below.
            Map<String, List<MigrationCompatibleTempVo>> incompatibleConversionObjectTypeCountMap = uniqueByNameList.stream()
                    .filter(tempVo -> Integer.valueOf(1).equals(tempVo.getConversion()))
                    .collect(Collectors.groupingBy(
                            MigrationCompatibleTempVo::getType,
                            Collectors.toList()
                    ));
            // 1. 不兼容对象总数 - 处理null情况
            long notCompatibleTotal = 0;
            long conversionnotCompatibleTotal = 0;
            // Sums list sizes across types, e.g. {TABLE:[a,b], VIEW:[c]} gives 3 incompatible
            // entries.
            notCompatibleTotal = incompatibleObjectTypeCountMap.values() // ← 直接遍历2D结构
                    .stream()
                    .filter(java.util.Objects::nonNull) // 过滤空内部列表
                    .mapToLong(List::size) // 累加实际数据量
                    .sum();

            conversionnotCompatibleTotal = incompatibleConversionObjectTypeCountMap.values() // ← 直接遍历2D结构
                    .stream()
                    .filter(java.util.Objects::nonNull) // 过滤空内部列表
                    .mapToLong(List::size) // 累加实际数据量
                    .sum();
            // Both incompatible and needs-conversion entries count as not compatible, e.g. 5 plus
            // 3 gives 8.
            long notTotal = notCompatibleTotal + conversionnotCompatibleTotal;
            objectOverview.put("notCompatibleTotal", notTotal + " 个");

            // 2. 兼容对象计数 = 总对象数 - 不兼容对象数
            long compatibleTotal = objectTotal - notTotal;
            // With 50 objects and 8 not compatible, 42 are reported as compatible.
            objectOverview.put("compatibleSize", compatibleTotal + " 个");

            // 3. 兼容转换率 = 兼容对象数 / 总对象数 * 100%，并保留两位小数
            BigDecimal conversionRate = BigDecimal.ZERO;
            // The rate is computed only when the compatible count is nonzero, otherwise it stays
            // zero; e.g. 42 × 100 / 50 = 84.00, rounded half up to two decimals.
            if (compatibleTotal != 0) {
                conversionRate = new BigDecimal(compatibleTotal)
                        .multiply(BigDecimal.valueOf(100))
                        .divide(new BigDecimal(objectTotal), 2, RoundingMode.HALF_UP);
            }
            // BigDecimal.toString gives "84.00 %" for a computed rate but "0 %" for the untouched
            // zero.
            objectOverview.put("conversionRate", conversionRate + " %");
            migrationStrategyVo.setObjectOverview(objectOverview);


            // 初始化迁移范围统计
            long[] tableTotalArr = {0L};
            // One-element arrays serve as counters because the forEach lambda can only capture
            // effectively final locals.
            long[] tableRowTotalArr = {0L};
            long[] tableSizeTotalArr = {0L};
            long[] maxTableRowCountArr = {0L}; // 记录最大表行数
            migrationTmpList.forEach(tmp -> {
                if (MigrationEnum.TABLE.name().equals(tmp.getType())) {
                    tableTotalArr[0]++;
                    // Every TABLE row adds its row count to the total and may raise the largest
                    // single-table row count, which later drives the memory suggestion.
                    long rows = tmp.getTableRow();
                    tableRowTotalArr[0] += rows;
                    maxTableRowCountArr[0] = Math.max(maxTableRowCountArr[0], rows); // 更新最大表行数
                    // A null table size is skipped, so it adds nothing to the size total.
                    if (tmp.getTableSize() != null) {
                        tableSizeTotalArr[0] += tmp.getTableSize();
                    }
                }
            });

            HashMap<String, String> migrationScope = new HashMap<>();
            migrationScope.put("tableTotal", tableTotalArr[0] + " 张");
            long tableRowTotal = tableRowTotalArr[0];
            BigDecimal rowTotal = new BigDecimal(tableRowTotal);
            // Totals from 10000 up are shown in units of ten thousand rounded half up to a whole
            // number, e.g. 125000 gives 13 and 9999 is shown as is.
            if (tableRowTotal >= 10000) {
                String formattedValue = rowTotal.divide(BigDecimal.valueOf(10000)
                        , 0
                        , RoundingMode.HALF_UP)
                        .toString();
                migrationScope.put("tableRowTotal", "约" + formattedValue + "万行");
            } else {
                migrationScope.put("tableRowTotal", rowTotal + "行");
            }
            // The size total is treated as bytes and shown in MB with two decimals, e.g. 3145728
            // becomes 3.00 MB.
            migrationScope.put("tableSizeTotal", new BigDecimal(tableSizeTotalArr[0]).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP) + " MB");
            migrationStrategyVo.setMigrationScope(migrationScope);

            // Collects one entry per object type, except a TABLE type with both incompatible and
            // conversion rows, which gets two entries that are merged later.
            List<TechnicalCompatibilityAnalysis> technicalCompatibilityAnalysisList = new ArrayList<>();

            // 获取所有对象分类及其数量
            Map<String, Long> typeCountMap = migrationTmpList.stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                    .collect(Collectors.groupingBy(
                            MigrationTmp::getType, // 按对象分类分组
                            Collectors.counting()     // 统计每组的数量
                    ));

            // Types come from the object rows, where SCHEMA is not excluded, and each total is the
            // raw row count per type; a type present only among the compatibility rows produces no
            // entry.
            for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                long total = entry.getValue();

                // 该类型没有不兼容或需转换的对象，视为完全兼容
                if (!incompatibleObjectTypeCountMap.containsKey(entry.getKey()) && !incompatibleConversionObjectTypeCountMap.containsKey(entry.getKey())) {
                    // Status 0 marks a fully compatible type, with every text field set to the
                    // word for none and zero adjustments.
                    TechnicalCompatibilityAnalysis detail = new TechnicalCompatibilityAnalysis();
                    detail.setObjectClassification(entry.getKey());
                    detail.setTotalNumber(total);
                    detail.setIncompatibleCount(0L);
                    detail.setCompatibilityStatus(0);
                    detail.setMainIssue("无");
                    detail.setErrorReason("无");
                    detail.setAdjustmentNumber(0L);
                    detail.setAnalysisAndSuggestions("无");
                    technicalCompatibilityAnalysisList.add(detail);
                    continue;
                }

                // 2. 获取指定对象类型的数量 - 处理null值
                List<MigrationCompatibleTempVo> incompatibleCount = incompatibleObjectTypeCountMap
                        .getOrDefault(entry.getKey(), new ArrayList<>());
                // Defaulting to empty lists lets the size and isEmpty checks below work for a type
                // found in only one of the two maps.
                List<MigrationCompatibleTempVo> conversionCount = incompatibleConversionObjectTypeCountMap.getOrDefault(entry.getKey(), new ArrayList<>());


                // Only a TABLE type with both kinds of rows takes this branch and emits two
                // entries, one with status 2 and one with status 1; every other case builds a
                // single entry in the else branch.
                if (MigrationEnum.TABLE.name().equals(entry.getKey()) && !incompatibleCount.isEmpty() && !conversionCount.isEmpty()) {

                    if (!incompatibleCount.isEmpty()) {
                        // 创建第一个 TechnicalCompatibilityAnalysis 对象（无此对象部分）
                        TechnicalCompatibilityAnalysis incompatibleDetail = new TechnicalCompatibilityAnalysis();
                        // Status 2 pairs with the main issue meaning no such object, and the
                        // adjustment number equals the incompatible count.
                        incompatibleDetail.setObjectClassification(entry.getKey());
                        incompatibleDetail.setTotalNumber(total);
                        incompatibleDetail.setIncompatibleCount(incompatibleCount.size());
                        incompatibleDetail.setCompatibilityStatus(2);
                        incompatibleDetail.setMainIssue("无此对象");
                        incompatibleDetail.setAdjustmentNumber(incompatibleCount.size());
                        // Compatible info strings pass through extractIncompatibleType, null
                        // strings and null results are dropped, and the remaining values are
                        // counted per result.
                        Map<String, Long> incompatibleTypeCountMap = incompatibleCount.stream()
                                .filter(Objects::nonNull)
                                .filter(item -> item.getConversion().equals(0))
                                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                .filter(Objects::nonNull) // 过滤空值错误码
                                .map(this::extractIncompatibleType)
                                .filter(Objects::nonNull) // 过滤非法类型
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                        // Picks the value with the highest count; when counts tie, the winner is
                        // whichever entry the HashMap yields first.
                        String mostFrequentType = incompatibleTypeCountMap.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        // The reason reads as object X does not support the picked type.
                        incompatibleDetail.setErrorReason("对象:" + entry.getKey() + ",不支持 " + mostFrequentType + " 类型");
                        incompatibleDetail.setAnalysisAndSuggestions("请手动调整，采用用其它对象");
                        technicalCompatibilityAnalysisList.add(incompatibleDetail);
                    }

                    // Status 1 pairs with the main issue meaning syntax conversion is needed, with
                    // adjustment equal to the conversion count.
                    if (!conversionCount.isEmpty()) {
                        // 创建第二个 TechnicalCompatibilityAnalysis 对象（需要进行语法转换部分）
                        TechnicalCompatibilityAnalysis conversionDetail = new TechnicalCompatibilityAnalysis();
                        conversionDetail.setObjectClassification(entry.getKey());
                        conversionDetail.setTotalNumber(total);
                        conversionDetail.setIncompatibleCount(conversionCount.size());
                        conversionDetail.setCompatibilityStatus(1);
                        conversionDetail.setMainIssue("需要进行语法转换");
                        conversionDetail.setAdjustmentNumber(conversionCount.size());
                        Map<String, Long> conversionTypeCountMap = conversionCount.stream()
                                .filter(Objects::nonNull)
                                .filter(item -> item.getConversion().equals(1))
                                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                .filter(Objects::nonNull) // 过滤空值错误码
                                .map(this::extractIncompatibleType)
                                .filter(Objects::nonNull) // 过滤非法类型
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                        // Same most-frequent selection, this time over the conversion rows.
                        String mostFrequentType = conversionTypeCountMap.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        // The reason reads as object X, the picked type needs syntax conversion.
                        conversionDetail.setErrorReason("对象:" + entry.getKey() + "," + mostFrequentType + "类型需要进行语法转换");
                        conversionDetail.setAnalysisAndSuggestions("字段类型需转换");
                        technicalCompatibilityAnalysisList.add(conversionDetail);
                    }


                } else {
                    // Compatible is total minus the incompatible list size when that list has
                    // entries, else minus the conversion list size; e.g. VIEW total 10 with 2
                    // incompatible and 3 conversion rows gives 8.
                    long compatible = 0;
                    if (incompatibleCount.isEmpty()) {
                        compatible = total - conversionCount.size();
                    } else {
                        compatible = total - incompatibleCount.size();
                    }
                    // 创建 TechnicalCompatibilityAnalysis 对象
                    TechnicalCompatibilityAnalysis detail = new TechnicalCompatibilityAnalysis();
                    detail.setObjectClassification(entry.getKey());
                    detail.setTotalNumber(total);
                    // Only the incompatible list size is stored as the count here, even though the
                    // adjustment number below adds both lists.
                    detail.setIncompatibleCount(incompatibleCount.size());

                    // 判断兼容状态
                    if (total == compatible) {
                        detail.setCompatibilityStatus(0);
                        detail.setMainIssue("无");
                        detail.setErrorReason("无");
                        detail.setAdjustmentNumber(0l);
                        detail.setAnalysisAndSuggestions("无");
                    } else if (incompatibleCount.size() > conversionCount.size()) {
                        detail.setCompatibilityStatus(2);
                        detail.setMainIssue("无此对象");
                        detail.setAdjustmentNumber(incompatibleCount.size() + conversionCount.size());
                        Map<String, Long> incompatibleTypeCountMap = incompatibleCount.stream()
                                .filter(Objects::nonNull)
                                .filter(item -> item.getConversion().equals(0))
                                .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                .filter(Objects::nonNull) // 过滤空值错误码
                                .map(this::extractIncompatibleType)
                                .filter(Objects::nonNull) // 过滤非法类型
                                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                        String mostFrequentType = incompatibleTypeCountMap.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .orElse(null);

                        detail.setErrorReason("对象:" + entry.getKey() + ",不支持 " + mostFrequentType + " 类型");
                        detail.setAnalysisAndSuggestions("请手动调整，采用用其它对象");
                    } else {
                        detail.setCompatibilityStatus(1);
                        detail.setAdjustmentNumber(incompatibleCount.size() + conversionCount.size());
                        // A TABLE reaching this point has only one kind of row, and its reason
                        // names a column type the same way as above, whereas other types get a
                        // reason built from analyzeErrorLogs.
                        if (MigrationEnum.TABLE.name().equals(entry.getKey())) {
                            Map<String, Long> conversionTypeCountMap = conversionCount.stream()
                                    .filter(Objects::nonNull)
                                    .filter(item -> item.getConversion().equals(1))
                                    .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                    .filter(Objects::nonNull) // 过滤空值错误码
                                    .map(this::extractIncompatibleType)
                                    .filter(Objects::nonNull) // 过滤非法类型
                                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                            String mostFrequentType = conversionTypeCountMap.entrySet().stream()
                                    .max(Map.Entry.comparingByValue())
                                    .map(Map.Entry::getKey)
                                    .orElse(null);

                            detail.setErrorReason("对象:" + entry.getKey() + "," + mostFrequentType + "类型需要进行语法转换");
                            detail.setMainIssue("需要进行语法转换");
                            detail.setAnalysisAndSuggestions("字段类型需转换");
                        } else {
                            // 4. 提取所有兼容性信息
                            List<String> errorLogs = conversionCount.stream()
                                    .filter(Objects::nonNull)
                                    .filter(item -> item.getConversion().equals(1))
                                    .map(MigrationCompatibleTempVo::getCompatibleInfo)
                                    .collect(Collectors.toList());
                            // 5. 调用分析方法
                            Map<String, Object> result = analyzeErrorLogs(errorLogs);

                            // 6. 输出结果
                            String mostFrequentErrorCode = (String) result.get("mostFrequentErrorCode");
                            // The value under mostFrequentErrorCode is cast to String, so the map
                            // must hold a String or null under that key.
                            detail.setErrorReason("对象:" + entry.getKey() + "," + mostFrequentErrorCode);

                            detail.setMainIssue("需要进行语法转换");
                            detail.setAnalysisAndSuggestions("请确定SQL命令是否正确");
                        }

                    }

                    // Exactly one entry is added per type in this branch.
                    technicalCompatibilityAnalysisList.add(detail);
                }
            }

            // 按 objectClassification 分组
            List<TechnicalCompatibilityAnalysis> mergedDetails = technicalCompatibilityAnalysisList.stream()
                    .collect(Collectors.groupingBy(
                            TechnicalCompatibilityAnalysis::getObjectClassification,
                            Collectors.reducing(
                                    new TechnicalCompatibilityAnalysis(),
                                    (detail1, detail2) -> {
                                        // 如果是第一个元素，直接返回
                                        if (detail1.getObjectClassification() == null) {
                                            // The identity object has no classification, so the
                                            // first entry of each group passes through unchanged
                                            // and a type with a single entry comes out as is.
                                            return detail2;
                                        }
                                        // A fresh object is built so neither input is changed; the
                                        // total comes from the first entry while the adjustment
                                        // and incompatible counts add up, e.g. TABLE entries with
                                        // 3 and 5 give 8 for each.
                                        TechnicalCompatibilityAnalysis merged = new TechnicalCompatibilityAnalysis();
                                        merged.setObjectClassification(detail1.getObjectClassification());
                                        merged.setTotalNumber(detail1.getTotalNumber());
                                        merged.setAdjustmentNumber(detail1.getAdjustmentNumber() + detail2.getAdjustmentNumber());
                                        merged.setIncompatibleCount(detail1.getIncompatibleCount() + detail2.getIncompatibleCount());
                                        // For TABLE the text fields and status come from the
                                        // no-such-object entry when either input has one,
                                        // otherwise from the first input.
                                        if (MigrationEnum.TABLE.name().equals(detail1.getObjectClassification())) {
                                            // 检查是否有 "无此对象"，如果有则优先保留，否则保留第一个对象的信息
                                            if (!"无此对象".equals(detail1.getMainIssue()) && !"无此对象".equals(detail2.getMainIssue())) {
                                                merged.setMainIssue(detail1.getMainIssue());
                                                merged.setErrorReason(detail1.getErrorReason());
                                                merged.setAnalysisAndSuggestions(detail1.getAnalysisAndSuggestions());
                                                merged.setCompatibilityStatus(detail1.getCompatibilityStatus());
                                            } else {
                                                // 优先保留 "无此对象" 的信息
                                                TechnicalCompatibilityAnalysis incompatibleDetail1 = "无此对象".equals(detail1.getMainIssue()) ? detail1 : detail2;
                                                TechnicalCompatibilityAnalysis otherDetail = "无此对象".equals(detail1.getMainIssue()) ? detail2 : detail1;

                                                merged.setMainIssue(incompatibleDetail1.getMainIssue());
                                                merged.setErrorReason(incompatibleDetail1.getErrorReason());
                                                merged.setAnalysisAndSuggestions(incompatibleDetail1.getAnalysisAndSuggestions());
                                                merged.setCompatibilityStatus(incompatibleDetail1.getCompatibilityStatus());
                                                merged.setAdjustmentNumber(incompatibleDetail1.getAdjustmentNumber() + otherDetail.getAdjustmentNumber());
                                            }
                                        } else {
                                            // Only TABLE can reach the combiner with two real
                                            // entries, since the loop adds one entry per other
                                            // type, so this path just copies the first entry's
                                            // text.
                                            merged.setMainIssue(detail1.getMainIssue());
                                            merged.setErrorReason(detail1.getErrorReason());
                                            merged.setAnalysisAndSuggestions(detail1.getAnalysisAndSuggestions());
                                            merged.setCompatibilityStatus(detail1.getCompatibilityStatus());
                                        }


                                        return merged;
                                    }
                            )
                    ))
                    .values() // 获取合并后的 Map 的所有值
                    .stream()
                    .filter(detail -> detail.getObjectClassification() != null) // 过滤掉初始的空对象
                    .collect(Collectors.toList());

            // 将合并后的结果设置到 migrationStrategyVo 中
            migrationStrategyVo.setTechnicalCompatibilityAnalysisList(mergedDetails);

            // Step 1: 过滤掉 compatibilityStatus 为 0 的记录
            List<TechnicalCompatibilityAnalysis> filteredList = technicalCompatibilityAnalysisList.stream()
                    .filter(item -> item.getCompatibilityStatus() != 0)
                    .collect(Collectors.toList());

            // Step 2: 按 objectClassification 进行分组
            List<TechnicalCompatibilityAnalysis> tableTypeList = new ArrayList<>();
            // Ranking reads the unmerged list with status 0 removed, so a TABLE type with both
            // kinds of rows contributes its status 2 and status 1 entries separately.
            List<TechnicalCompatibilityAnalysis> otherTypeList = new ArrayList<>();
            // 按是否为 TABLE 分类
            for (TechnicalCompatibilityAnalysis analysis : filteredList) {
                if (MigrationEnum.TABLE.name().equals(analysis.getObjectClassification())) {
                    tableTypeList.add(analysis);
                } else {
                    otherTypeList.add(analysis);
                }
            }

            // Step 3: 对于 objectClassification 为 "TABLE" 的记录，特殊处理
            List<TechnicalCompatibilityAnalysis> tableTopRisks = new ArrayList<>();
            // 3.1：选出 mainIssue 为 "无此对象" 的前三个，按 incompatibleCount 排序
            List<TechnicalCompatibilityAnalysis> tableIncompatible = tableTypeList.stream()
                    .filter(item -> "无此对象".equals(item.getMainIssue()))
                    .sorted((a, b) -> Long.compare(b.getIncompatibleCount(), a.getIncompatibleCount()))
                    .limit(3)
                    .collect(Collectors.toList());

            // 3.2：选出 mainIssue 为 "需要进行语法转换" 的前两个，按 adjustmentNumber 排序
            List<TechnicalCompatibilityAnalysis> tableSyntaxError = tableTypeList.stream()
                    .filter(item -> "需要进行语法转换".equals(item.getMainIssue()))
                    .sorted((a, b) -> Long.compare(b.getAdjustmentNumber(), a.getAdjustmentNumber()))
                    .limit(2)
                    .collect(Collectors.toList());

            // The unmerged list holds at most one TABLE entry per main issue, so at most two table
            // risks come first: the no-such-object one, then the syntax one.
            tableTopRisks.addAll(tableIncompatible);
            tableTopRisks.addAll(tableSyntaxError);

            // Step 4: 对于 objectClassification 不为 "TABLE" 的记录，按风险等级排序
            List<TechnicalCompatibilityAnalysis> otherTopRisks = otherTypeList.stream()
                    .sorted((a, b) -> {
                        // 获取 Top5RiskType
                        String riskTypeA = getRiskType(a.getMainIssue());
                        // Sorting is by the priority number from getRiskTypePriority, lowest
                        // first, for the risk type that getRiskType derives from each main issue.
                        String riskTypeB = getRiskType(b.getMainIssue());

                        // 按模块优先级排序
                        int typePriorityA = getRiskTypePriority(riskTypeA);
                        int typePriorityB = getRiskTypePriority(riskTypeB);

                        if (typePriorityA != typePriorityB) {
                            return Integer.compare(typePriorityA, typePriorityB);
                        }

                        // 若优先级相同，按细分规则排序
                        // 对象不兼容按 incompatibleCount 降序
                        if ("对象不兼容".equals(riskTypeA)) {
                            // Among equal priorities, object-incompatible risks sort by
                            // incompatible count and syntax-error risks by adjustment number, both
                            // descending; any other type keeps its stream order.
                            return Long.compare(b.getIncompatibleCount(), a.getIncompatibleCount());
                        } else if ("语法错误".equals(riskTypeA)) {
                            // 语法错误按 adjustmentNumber 降序
                            return Long.compare(b.getAdjustmentNumber(), a.getAdjustmentNumber());
                        }
                        // 默认不排序
                        return 0;
                    })
                    .limit(5 - tableTopRisks.size()) // 补充到总共 5 条
                    .collect(Collectors.toList());

            // Step 5: 合并两部分结果
            List<TechnicalCompatibilityAnalysis> allTopRisks = new ArrayList<>();
            // Other types fill the slots left after the table risks, e.g. two table risks leave
            // three.
            allTopRisks.addAll(tableTopRisks);
            allTopRisks.addAll(otherTopRisks);

            // 限制总数为 5
            if (allTopRisks.size() > 5) {
                // Cuts the list to five entries as a safeguard; subList returns a view backed by
                // the combined list.
                allTopRisks = allTopRisks.subList(0, 5);
            }

            List<RiskWarning> riskWarningList = new ArrayList<>();
            for (TechnicalCompatibilityAnalysis analysis : allTopRisks) {
                RiskWarning riskWarning = new RiskWarning();
                // The risk type is derived again from the main issue so that the label and the
                // impact level match the sort order used above.
                String riskType = getRiskType(analysis.getMainIssue());
                riskWarning.setTop5RiskType(riskType);
                // Impact is high for object incompatibility, medium for syntax errors and low for
                // any other risk type.
                if ("对象不兼容".equals(riskType)) {
                    riskWarning.setImpactLevel("高");
                } else if ("语法错误".equals(riskType)) {
                    riskWarning.setImpactLevel("中");
                } else {
                    riskWarning.setImpactLevel("低");
                }
                riskWarning.setErrorReason(analysis.getErrorReason());
                riskWarning.setAnalysisAndSuggestions(analysis.getAnalysisAndSuggestions());
                riskWarningList.add(riskWarning);
            }
            migrationStrategyVo.setRiskWarningList(riskWarningList);

            // 磁盘建议：总表大小（tableSizeTotalArr[0]）换算成 MB → 乘以倍率 1.5（如 1.5 倍）
            // 假设 tableSizeTotalArr[0] 是字节数，除以 (1024*1024) 转 MB，再乘以 1.5 得到建议磁盘空间

            migrationStrategyVo.setDiskSuggestions(new BigDecimal(tableSizeTotalArr[0]).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(1.5)));

            // 内存建议：最大表行数（maxTableRowCountArr[0]）按单行 40 Byte → 乘除换算成 GB
            // 公式：最大表行数 × 40 Byte（每行字节数） ÷ 1024³ Byte/GB → 保留2位小数
            if (maxTableRowCountArr[0] > 0) {
                // E.g. 10,000,000 rows × 40 = 400,000,000 bytes, divided by 1073741824 gives 0.37
                // after rounding half up; the int product 1024³ still fits in an int.
                BigDecimal memorySuggestion = BigDecimal.valueOf(maxTableRowCountArr[0])
                        .multiply(BigDecimal.valueOf(40)) // 单行字节数
                        .divide(BigDecimal.valueOf(1024 * 1024 * 1024), 2, RoundingMode.HALF_UP); // 字节转GB，保留2位小数
                migrationStrategyVo.setMemorySuggestions(memorySuggestion);
            } else {
                // Zero is also the result when every table row count is zero.
                migrationStrategyVo.setMemorySuggestions(BigDecimal.ZERO); // 无表数据时设为0
            }


            return ResultResponse.success(migrationStrategyVo);
        } catch (Exception e) {
            // The id and the stack trace go to the log, while the caller only receives the generic
            // message asking to retry later.
            log.error("获取迁移策略失败，assessmentId={}", assessmentId, e);
            return ResultResponse.failed("系统异常，请稍后重试");
        }
    }

}
