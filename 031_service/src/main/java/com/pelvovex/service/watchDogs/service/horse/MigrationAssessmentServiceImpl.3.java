/*
 * Builds the full migration-assessment report for one assessment id. It loads the assessment and
 * its data source, then reads two per-assessment temp tables whose names are derived from the id.
 * Rows are grouped by schema id. A single loop over the tagged schema rows builds each schema's
 * detail view and also adds to running totals declared before the loop. Only after that loop ends
 * are the totals turned into the overview: space, compatibility rate, table statistics, the
 * incompatible-object text and user/role statistics. The overview must therefore be built after
 * the loop, never before it.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.SdFocusObject;
import com.pelvovex.service.watchDogs.data.model.SdInfo;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObject;
import com.pelvovex.service.watchDogs.data.model.SdSourceDbObjectInfo;
import com.pelvovex.service.watchDogs.data.model.SdoCompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.SdoDbObjectSatistics;
import com.pelvovex.service.watchDogs.data.model.SdoInfo;
import com.pelvovex.service.watchDogs.data.model.SdoTableDataSatistics;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationAssessmentInfoVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.SourceDbInfoVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.SourceDbOverviewVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {
    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    /**
     * Returns a failed response when the assessment or its data source is missing. When the temp
     * table is empty it returns success with only the basic fields filled. Otherwise the result
     * carries per-schema detail plus an aggregated overview.
     */
    public ResultResponse<?> getAssessmentInfo(Long id) {
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("迁移评估不存在");
        }
        // The data source is looked up through the id stored on the assessment, so a dangling
        // reference is reported as a failure rather than producing a partial report.
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (raDataSource == null) {
            return ResultResponse.failed("数据源不存在");
        }
        MigrationAssessmentInfoVo migrationAssessmentInfoVo = new MigrationAssessmentInfoVo();
        migrationAssessmentInfoVo.setId(migrationAssessment.getId());
        migrationAssessmentInfoVo.setAssessmentName(migrationAssessment.getAssessmentName());
        migrationAssessmentInfoVo.setAssessmentStatus(migrationAssessment.getAssessmentStatus());
        migrationAssessmentInfoVo.setCurrentProgress(migrationAssessment.getCurrentProgress());
        migrationAssessmentInfoVo.setRaDataSourceId(migrationAssessment.getRaDataSourceId());
        migrationAssessmentInfoVo.setRaDataSource(raDataSource);
        // The schemas column holds a comma-separated list, for example "A,B" becomes [A, B]. Parts
        // are not trimmed. A null or empty column yields an empty list, so split is never called
        // on an empty string.
        String schemasStr = migrationAssessment.getSchemas();
        if (schemasStr != null && !schemasStr.isEmpty()) {
            migrationAssessmentInfoVo.setSchemaName(Arrays.asList(schemasStr.split(",")));
        } else {
            migrationAssessmentInfoVo.setSchemaName(Collections.emptyList());
        }
        // Temp table names are built from the assessment id, for example id 7 gives
        // MIGRATION_TEMP_7 and MIGRATION_COMPATIBLE_TEMP_7. Both custom mapper queries take these
        // names, so the tables must exist under exactly these names.
        String tempTableName = "MIGRATION_TEMP_" + migrationAssessment.getId();
        String compatibleTempTableName = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();
        List<MigrationTmp> migrationTmpList = migrationAssessmentCustomMapper.selectAssessmentInfoTempList(tempTableName);
        // Early return: sourceDbInfoList and sourceDbOverview stay unset on the view when no temp
        // rows exist.
        if (CollectionUtil.isEmpty(migrationTmpList)) {
            return ResultResponse.success(migrationAssessmentInfoVo);
        }
        // 返回的数据
        List<SourceDbInfoVo> sourceDbInfoList = new ArrayList<>();
        // These two references are reassigned to fresh objects on every schema iteration, so no
        // state carries over between schemas.
        SourceDbInfoVo sourceDbInfoVo;
        SdInfo sdInfo;
        // 总计空间大小
        Long totalSpace = 0L;
        // 不兼容对象
        long incompatibleObjectNum = 0;
        // 总计对象数量
        long totalObjectNum = 0;
        // 大数据量表数量
        long largeQuantityTableNum = 0;
        // 分区表数量
        long partitionTableNum = 0;
        // 普通表数量
        long normalTableNum = 0;
        // 表汇总行数
        long totalTableRows = 0;
        // 表汇总大小
        long totalTableSize = 0;
        // Receives one statistics entry per schema, in the same order as schemaList.
        List<SdoDbObjectSatistics> sdoDbObjectSatisticsList = new ArrayList<>();
        // 将所有schema_id相同的数据转为map集合
        Map<Long, List<MigrationTmp>> groupedByParentId = migrationTmpList.stream()
                .filter(migrationTmp -> migrationTmp.getSchemaId() != null)
                .collect(Collectors.groupingBy(MigrationTmp::getSchemaId));
        // Schema header rows are those whose type is SCHEMA and whose schemaTag is true.
        // getSchemaTag is unboxed here, so each SCHEMA row must carry a non-null tag.
        List<MigrationTmp> schemaList = migrationTmpList.stream().filter(migrationTmp -> MigrationEnum.SCHEMA.name().equals(migrationTmp.getType()) && migrationTmp.getSchemaTag()).collect(Collectors.toList());
        // 查询兼容性对象信息
        List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectCompatibleInfoTempList(tempTableName, compatibleTempTableName, null);
        // 将相容性以schemaId分组
        Map<Long, List<MigrationCompatibleTempVo>> groupedBySchemaId = tempVoList.stream()
                .collect(Collectors.groupingBy(MigrationCompatibleTempVo::getSchemaId));
        // Each iteration fills one SourceDbInfoVo and one SdoDbObjectSatistics, and adds to the
        // outer totals.
        for (MigrationTmp info : schemaList) {
            // 当前库对象数量
            Long schemaObjectNum = 0L;
            sourceDbInfoVo = new SourceDbInfoVo();
            sourceDbInfoVo.setSchemaName(info.getSrcSchemaName());
            sourceDbInfoVo.setSchemaId(info.getId());
            sdInfo = new SdInfo();
            // A null space is written back as 0 on the row itself, because the MB conversions at
            // 123 and 271 and the sum at 124 all read it and new BigDecimal(Long) cannot take
            // null.
            if (info.getOccupiesSpace() == null) {
                info.setOccupiesSpace(0L);
            }
            sdInfo.setCharset(info.getCharacterSet());
            sdInfo.setCollation(info.getSortingRules());
            // Converted to MB with two decimals, half-up. For example 5242880 / 1048576 gives
            // 5.00, and 1500000 gives 1.43.
            sdInfo.setTotalSpace(new BigDecimal(info.getOccupiesSpace()).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
            totalSpace += info.getOccupiesSpace();
            sourceDbInfoVo.setSdInfo(sdInfo);
            SdFocusObject sdFocusObject = new SdFocusObject();
            SdSourceDbObjectInfo sdSourceDbObjectInfo = new SdSourceDbObjectInfo();
            List<SdSourceDbObject> sdSourceDbObjectList = new ArrayList<>();
            // Child rows of this schema that belong to the object-type assessment category. These
            // drive the object counts and the normal-table totals.
            List<MigrationTmp> tmpList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpList)) {
                // 用于存储结果的Map
                Map<String, Long> typeCountMap = tmpList.stream()
                        // 过滤条件
                        .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                        // 按照type字段进行分组并计数
                        .collect(Collectors.groupingBy(
                                MigrationTmp::getType, // 按照type字段分组
                                Collectors.counting() // 计算每个type的数量
                        ));
                // 将结果转换为SdSourceDbObject对象
                for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                    SdSourceDbObject sdSourceDbObject = new SdSourceDbObject();
                    sdSourceDbObject.setObjectType(entry.getKey());
                    sdSourceDbObject.setObjectNum(entry.getValue().intValue());
                    sdSourceDbObjectList.add(sdSourceDbObject);
                }
                // The list is set only when object rows exist. Otherwise sdSourceDbObjectInfo
                // keeps a null list and no description text.
                sdSourceDbObjectInfo.setSdSourceDbObjectList(sdSourceDbObjectList);

                // 存储除"COMMENT_TYPE"类型外的所有"objectNum"的总和
                long objectCount = sdSourceDbObjectList.stream()
                        // 过滤条件
                        .filter(sdSourceDbObject -> !"COMMENT_TYPE".equals(sdSourceDbObject.getObjectType()))
                        // 取出objectNum字段
                        .mapToInt(SdSourceDbObject::getObjectNum)
                        // 将所有值相加
                        .sum();
                // 批注数量
                long commentCount = tmpList.size() - objectCount;
                // The type count uses sdSourceDbObjectList.size(), so COMMENT_TYPE counts as one
                // type here even though its rows are excluded from objectCount.
                sdSourceDbObjectInfo.setSdSourceDbObjectComment("该数据库下共包含 " + sdSourceDbObjectList.size() + " 种对象类型， " + objectCount + " 个数据库对象，" + "注释 " + commentCount + " 个。");
                // Every object-type row, comments included, adds one to the grand total and the
                // schema total. Only TABLE rows add rows and raw size to the table totals and
                // count as normal tables.
                for (MigrationTmp obj : tmpList) {
                    totalObjectNum += 1;
                    schemaObjectNum++;
                    if ("TABLE".equals(obj.getType())) {
                        normalTableNum += 1;
                        totalTableRows += obj.getTableRow();
                        totalTableSize += obj.getTableSize().longValue();
                    }
                }
            }
            // Always set, so callers get a non-null object-info holder even for a schema without
            // object rows.
            sourceDbInfoVo.setSdSourceDbObjectInfo(sdSourceDbObjectInfo);
            // 大字段情况
            List<MigrationTmp> tmpBigColumnList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> migrationTmp.getBigColumnStatus() == 1)
                    .collect(Collectors.toList());
            // 含多个大字段列的表数量
            int bigColumnSum = 0;
            // bigColumnStr lists the large columns separated by commas. "C1,C2" splits into 2
            // parts and counts as a multi-column table, while "C1" does not.
            for (MigrationTmp migrationTmp : tmpBigColumnList) {
                // 使用Arrays.asList和split方法将分割后的子字符串转换为List
                List<String> parts = Arrays.asList(migrationTmp.getBigColumnStr().split(","));
                if (parts.size() > 1) {
                    bigColumnSum++;
                }
            }
            sdFocusObject.setSdBigColumnTableComment("该数据库下共计含有 " + tmpBigColumnList.size() + " 张大字段表，其中 " + bigColumnSum + " 个表对象含多个大字段列。");
            // 大数据量情况
            List<MigrationTmp> tmpBigList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType()))
                    .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(tmpBigList)) {
                largeQuantityTableNum += tmpBigList.size();
                totalTableRows += tmpBigList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                totalTableSize += tmpBigList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }
            sdFocusObject.setSdLargeQuantityTableComment("该数据库下共计含有大数据量表(未分区) " + tmpBigList.size() + " 张。");
            // 分区表情况
            List<MigrationTmp> tmpPartitionList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream()
                    .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType()))
                    .collect(Collectors.toList());
            // Partition sizes are converted to MB in place before the sums at 215–216, so those
            // sums add the converted values truncated by longValue. For example 3145728 becomes
            // 3.00 and adds 3.
            tmpPartitionList.forEach(
                    tmp -> {
                        if (tmp.getTableSize() != null) {
                            BigDecimal tableSizeInMB = tmp.getTableSize().divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP);
                            tmp.setTableSize(tableSizeInMB);
                        }
                    }
            );
            // Partition tables add to the partition count and to the shared row and size totals.
            // The text at 218 is written even when the list is empty, with a count of 0.
            if (CollectionUtil.isNotEmpty(tmpPartitionList)) {
                partitionTableNum += tmpPartitionList.size();
                totalTableRows += tmpPartitionList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                totalTableSize += tmpPartitionList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }
            sdFocusObject.setSdPartitionTableComment("该数据库下共计含有分区表对象 " + tmpPartitionList.size() + " 张。");
            // 兼容性问题描述
            List<MigrationCompatibleTempVo> compatibleTempList = groupedBySchemaId.getOrDefault(info.getId(), new ArrayList<>());
            // 筛选出需要转换的对象
            long conversionCount = compatibleTempList.stream().filter(mct -> mct.getConversion().equals(1)).count();
            long compatibleCount = compatibleTempList.size() - conversionCount;
            StringBuilder sb = new StringBuilder();
            sb.append("该数据库下共计包含语法不兼容的对象 ")
                    .append(compatibleCount)
                    .append(" 个，需要转换的对象 ")
                    .append(conversionCount)
                    .append(" 个。");
            // With rows present, the sentence is rebuilt and then extended with a per-type
            // breakdown of the distinct incompatible objects.
            if (CollectionUtil.isNotEmpty(compatibleTempList)) {
                sb.setLength(0);
                sb.append("该数据库下共计包含语法不兼容的对象 ")
                        .append(compatibleCount)
                        .append(" 个，需要转换的对象 ")
                        .append(conversionCount)
                        .append(" 个。");
                // 去重
                List<MigrationCompatibleTempVo> uniqueByNameList = compatibleTempList.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toMap(MigrationCompatibleTempVo::getSrcObjectName, Function.identity(), (existing, replacement) -> existing),
                                map -> new ArrayList<>(map.values())
                        ));
                // Distinct objects are counted per type. The sum of those counts is added to the
                // global incompatibleObjectNum used for the compatibility rate.
                Map<String, Long> incompatibleObjectTypeCountMap = uniqueByNameList.stream()
                        .collect(Collectors.groupingBy(MigrationCompatibleTempVo::getType, Collectors.counting()));
                incompatibleObjectNum += incompatibleObjectTypeCountMap.values().stream().mapToLong(Long::longValue).sum();
                // index decides the separator: the first type is prefixed with the opening word,
                // later ones with a comma. A different measure word is used when the description
                // equals the table word.
                int index = 0;
                for (Map.Entry<String, Long> entry : incompatibleObjectTypeCountMap.entrySet()) {
                    String objectType = entry.getKey();
                    Long count = entry.getValue();
                    String description = getObjectTypeDescription(objectType);
                    String unitStr = "表".equals(description) ? " 张" : " 个";
                    if (index == 0) {
                        sb.append("其中").append(description).append(" ").append(count).append(unitStr);
                    } else {
                        sb.append("，").append(description).append(" ").append(count).append(unitStr);
                    }
                    index++;
                }
            }
            sdFocusObject.setSdIncompatibleObjectComment(String.valueOf(sb));
            // The invalid-object text is produced from this schema row together with the complete
            // temp list, not just this schema's group.
            sdFocusObject.setSdInvalidObjectComment(getInvalidObjectComment(info, migrationTmpList));
            sourceDbInfoVo.setSdFocusObject(sdFocusObject);
            sourceDbInfoList.add(sourceDbInfoVo);
            // 初始化sdoDbObjectSatistics对象
            SdoDbObjectSatistics sdoDbObjectSatistics = new SdoDbObjectSatistics();
            sdoDbObjectSatistics.setId(info.getId());
            // 设置属性值
            sdoDbObjectSatistics.setCharset(info.getCharacterSet());
            sdoDbObjectSatistics.setCollation(info.getSortingRules());
            sdoDbObjectSatistics.setDbName(info.getSrcSchemaName());
            sdoDbObjectSatistics.setSpace(new BigDecimal(info.getOccupiesSpace()).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
            sdoDbObjectSatistics.setStatus(migrationAssessment.getAssessmentStatus());
            sdoDbObjectSatistics.setObjectNum(schemaObjectNum);
            // 添加对象到列表中
            sdoDbObjectSatisticsList.add(sdoDbObjectSatistics);
        }
        // From here the totals gathered in the loop are turned into the overview, so nothing below
        // runs per schema.
        migrationAssessmentInfoVo.setSourceDbInfoList(sourceDbInfoList);
        SourceDbOverviewVo sourceDbOverviewVo = new SourceDbOverviewVo();
        // 汇总数据库信息
        SdoInfo sdoInfo = new SdoInfo();
        sdoInfo.setClientCharset(migrationAssessment.getCharacterSetClient());
        sdoInfo.setCaseSensitive(migrationAssessment.getCaseSensitive());
        // Total space is the raw sum from 124, converted once to MB, for example 10485760 gives
        // 10.00.
        sdoInfo.setTotalSpace(new BigDecimal(totalSpace).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
        sourceDbOverviewVo.setSdoInfo(sdoInfo);
        // 汇总相容性分析
        SdoCompatibilityAnalysis sdoCompatibilityAnalysis = new SdoCompatibilityAnalysis();
        // 相容性数量
        long compatibleObjectNum = totalObjectNum - incompatibleObjectNum;
        // 定义BigDecimal变量来存储兼容率，初始值为0
        BigDecimal compatibleRate = BigDecimal.ZERO;
        // 判断总对象数量是否不为零
        if (totalObjectNum != 0) {
            // 计算兼容率
            compatibleRate = BigDecimal.valueOf((double) compatibleObjectNum / totalObjectNum)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }
        sdoCompatibilityAnalysis.setCompatibleRate(compatibleRate);
        sdoCompatibilityAnalysis.setCompatibleObjectNum(compatibleObjectNum);
        sdoCompatibilityAnalysis.setIncompatibleObjectNum(incompatibleObjectNum);
        sdoCompatibilityAnalysis.setTotalObjectNum(totalObjectNum);
        sourceDbOverviewVo.setSdoCompatibilityAnalysis(sdoCompatibilityAnalysis);
        // 汇总表数据对象
        SdoTableDataSatistics sdoTableDataSatistics = new SdoTableDataSatistics();
        // The total table count is the sum of the three categories counted in the loop:
        // large-quantity, partition and normal TABLE rows.
        long totalTableNum = largeQuantityTableNum + partitionTableNum + normalTableNum;
        sdoTableDataSatistics.setTotalTableNum(totalTableNum);
        sdoTableDataSatistics.setLargeQuantityTableNum(largeQuantityTableNum);
        sdoTableDataSatistics.setPartitionTableNum(partitionTableNum);
        sdoTableDataSatistics.setNormalTableNum(normalTableNum);
        sdoTableDataSatistics.setTotalTableRows(totalTableRows);
        // The accumulated size sum is divided by 1048576 with two decimals, half-up, like the
        // other MB values.
        sdoTableDataSatistics.setTotalTableSize(new BigDecimal(totalTableSize).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP));
        sourceDbOverviewVo.setSdoTableDataSatistics(sdoTableDataSatistics);
        sourceDbOverviewVo.setSdoDbObjectSatistics(sdoDbObjectSatisticsList);
        // 汇总不兼容对象信息
        long conversionCount = tempVoList.stream().filter(mct -> mct.getConversion().equals(1)).count();
        long compatibleCount = tempVoList.size() - conversionCount;
        StringBuilder sb = new StringBuilder();
        sb.append("该数据库下共计包含语法不兼容的对象 ")
                .append(compatibleCount)
                .append(" 个，需要转换的对象 ")
                .append(conversionCount)
                .append(" 个。");
        if (CollectionUtil.isNotEmpty(tempVoList)) {
            sb.setLength(0);
            sb.append("该数据库下共计包含语法不兼容的对象 ")
                    .append(compatibleCount)
                    .append(" 个，需要转换的对象 ")
                    .append(conversionCount)
                    .append(" 个。");
            // 去重
            List<MigrationCompatibleTempVo> uniqueByNameList = tempVoList.stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toMap(m -> m.getSrcSchemaName() + "." + m.getSrcObjectName(), Function.identity(), (existing, replacement) -> existing),
                            map -> new ArrayList<>(map.values())
                    ));
            Map<String, Long> incompatibleObjectTypeCountMap = uniqueByNameList.stream().
                    collect(Collectors.groupingBy(MigrationCompatibleTempVo::getType, Collectors.counting()));
            int index = 0;
            for (Map.Entry<String, Long> entry : incompatibleObjectTypeCountMap.entrySet()) {
                String objectType = entry.getKey();
                Long count = entry.getValue();
                String description = getObjectTypeDescription(objectType);
                String unitStr = "表".equals(description) ? " 张" : " 个";
                if (index == 0) {
                    sb.append("其中").append(description).append(" ").append(count).append(unitStr);
                } else {
                    sb.append("，").append(description).append(" ").append(count).append(unitStr);
                }
                index++;
            }
        }
        sourceDbOverviewVo.setSdoNotCompatibleDescription(sb.toString());
        // User and role statistics are derived from the complete temp row list, independent of the
        // schema loop.
        sourceDbOverviewVo.setSdoUserRoleStatistics(getUserRoleStatistic(migrationTmpList));
        migrationAssessmentInfoVo.setSourceDbOverview(sourceDbOverviewVo);
        return ResultResponse.success(migrationAssessmentInfoVo);
    }
}
