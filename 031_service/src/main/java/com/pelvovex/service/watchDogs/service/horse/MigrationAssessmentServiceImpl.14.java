/*
 * Builds a migration assessment report from rows of temporary assessment tables. buildOverview
 * turns a list of MigrationTmp rows into one DatabaseOverview with totals, special-table counts
 * and a compatibility rate. buildProfile turns the same kind of list into one DatabaseProfile per
 * schema, holding detail lists. Both methods group the rows by schemaId and then walk the schema
 * rows that have SCHEMA type and a true schemaTag. Each schema's child rows are split by
 * assessmentType (object, big table, partition, table space), and compatibility data come from the
 * custom mapper, queried by the temp table names passed in. Sizes are treated as bytes and shown
 * in megabytes by dividing by 1024*1024 to two decimals; some passes overwrite tableSize on the
 * row objects themselves.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.assess.BigDataTableStats;
import com.pelvovex.service.watchDogs.data.model.assess.BigFieldTable;
import com.pelvovex.service.watchDogs.data.model.assess.CompatibilityAnalysis;
import com.pelvovex.service.watchDogs.data.model.assess.CompatibilityDetail;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseInfo;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseOverview;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseProfile;
import com.pelvovex.service.watchDogs.data.model.assess.DatabaseStats;
import com.pelvovex.service.watchDogs.data.model.assess.IncompatibleObject;
import com.pelvovex.service.watchDogs.data.model.assess.InitParam;
import com.pelvovex.service.watchDogs.data.model.assess.ObjectStat;
import com.pelvovex.service.watchDogs.data.model.assess.PartitionTable;
import com.pelvovex.service.watchDogs.data.model.assess.SpecialTableStats;
import com.pelvovex.service.watchDogs.data.model.assess.TableStats;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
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

/**
 * Spring service that inherits generic CRUD for MigrationAssessment keyed by Long from
 * MigrationAssessmentMapper, and adds report assembly on top.
 */
@Service
public class MigrationAssessmentServiceImpl
        extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper>
        implements MigrationAssessmentService {

    /**
     * Runs the queries that take temporary table names as arguments, so the report can read the
     * per-assessment temp tables.
     */
    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    /**
     * Assembles four sections: init params, per-schema database stats, table stats and
     * compatibility analysis. Counters are accumulated across all flagged schemas in one pass.
     * source and migrationAssessment are dereferenced directly, so both must be non-null.
     */
    private DatabaseOverview buildOverview(MigrationAssessment migrationAssessment, RaDataSource source, List<MigrationTmp> migrationTmpList, String tempTableName, String compatibleTempTableName) {
        DatabaseOverview overview = new DatabaseOverview();

        // 1. 设置初始化参数
        List<InitParam> initParams = Arrays.asList(
                new InitParam("连接信息", source.getAddress() + ":" + source.getPort() + "@" + source.getUserName()),
                new InitParam(source.getDatabaseType() + "版本", source.getDatabaseVersion()),
                new InitParam("客户端字符集", migrationAssessment.getCharacterSetClient()),
                new InitParam("是否大小写敏感", migrationAssessment.getCaseSensitive())
        );
        // Connection text is address:port@user, for example host:5138@admin; values are taken
        // as-is from the data source and assessment.
        overview.setInitParams(initParams);

        // 2. 设置数据库统计信息
        DatabaseStats databaseStats = new DatabaseStats();

        // 给对象分组
        Map<Long, List<MigrationTmp>> groupedByParentId = migrationTmpList.stream()
                .filter(migrationTmp -> migrationTmp.getSchemaId() != null)
                .collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        // Schema rows are the parents; their id is matched against the schemaId of other rows in
        // groupedByParentId, which drops any row with a null schemaId.
        List<MigrationTmp> schemaList = migrationTmpList.stream()
                .filter(migrationTmp -> MigrationEnum.SCHEMA.name().equals(migrationTmp.getType()) && migrationTmp.getSchemaTag())
                .collect(Collectors.toList());

        // 创建数据库信息列表
        List<DatabaseInfo> databases = new ArrayList<>();
        // Gets one entry per schema and object type; entries for the same type across schemas are
        // summed into mergedDetails later.
        List<CompatibilityDetail> details = new ArrayList<>();
        // 计算统计值
        int totalSchemaObjectNum = 0, normalTableNum = 0;
        // Row, size and special-table counters are long because they sum over every schema; only
        // the object counts are int.
        long totalTableRows = 0L, totalTableSize = 0L, largeQuantityTableNum = 0, bigColumnTableNum = 0, partitionTableNum = 0, incompatibleObjectNum = 0,
                totalSchemaObjectSize = 0L;

        // 统计兼容性信息
        List<MigrationTmp> incompatibleList = migrationAssessmentCustomMapper.selectCompatibleInfoBySchema(tempTableName, compatibleTempTableName);

        // 检查是否有不兼容对象
        int checkedIncompatibleObject = migrationAssessmentCustomMapper.checkIncompatibleObject(compatibleTempTableName);

        // Incompatible rows are keyed by source schema name, not id, so the lookup below uses
        // info.getSrcSchemaName(); one object may appear in several rows.
        Map<String, List<MigrationTmp>> srcSchemaObjectNum = incompatibleList
                .stream().collect(Collectors.groupingBy(MigrationTmp::getSrcSchemaName));

        // Each pass adds this schema's share to every running total and appends one DatabaseInfo
        // row.
        for (MigrationTmp info : schemaList) {
            // 处理这个schema下的对象
            int schemaObjectNum = 0;
            // Only object-assessment rows count as schema objects; big-table, partition and
            // table-space rows are handled separately below.
            List<MigrationTmp> tmpList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType())).collect(Collectors.toList());
            // A schema with no object rows adds no compatibility details or object counts, but its
            // size and special-table counts below are still added.
            if (CollectionUtil.isNotEmpty(tmpList)) {
                // Counts rows per type, e.g. three TABLE rows and one VIEW row give {TABLE=3,
                // VIEW=1}; the filter repeats the one used for tmpList.
                Map<String, Long> typeCountMap = tmpList.stream()
                        .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                        .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));

                // 1. 先获取当前 schema 的原始数据列表
                List<MigrationTmp> objectNumOrDefault = srcSchemaObjectNum
                        .getOrDefault(info.getSrcSchemaName(), Collections.emptyList());

                // 2. 按 SrcObjectName 去重，保留第一个元素
                List<MigrationTmp> uniqueByNameList = objectNumOrDefault.stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toMap(
                                        MigrationTmp::getSrcObjectName,  // 以名称为 Key
                                        Function.identity(),             // Value 为元素本身
                                        (existing, replacement) -> existing // 若 Key 重复，保留已存在的元素（即第一个）
                                ),
                                map -> new ArrayList<>(map.values())      // 收集 Map 的值为新的 List
                        ));

                // 3. 对去重后的列表按 type 统计数量
                Map<String, Long> incompatibleObjectTypeCountMap = uniqueByNameList.stream()
                        .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));
                // Adds the number of distinct incompatible object names in this schema. Rows T1,
                // T1 and V1 reduce to T1 and V1, adding 2. Names are deduplicated regardless of
                // type, so a name shared by two types counts once, under the type of the first
                // row.
                incompatibleObjectNum = incompatibleObjectNum + incompatibleObjectTypeCountMap.values().stream().mapToLong(Long::longValue).sum();
                // Builds one detail per type that exists in this schema. A type that appears only
                // among the incompatible rows gets no detail here.
                for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                    // 为每个兼容项创建CompatibilityDetail
                    long total = entry.getValue();
                    if (incompatibleObjectTypeCountMap.containsKey(entry.getKey())){
                        long incompatibleCount = incompatibleObjectTypeCountMap.get(entry.getKey());
                        // Example: 10 tables with 3 incompatible names give a compatible count of
                        // 7.
                        long compatibleCount = total - incompatibleCount;
                        details.add(createCompatibilityDetail(entry.getKey(), total, compatibleCount, incompatibleCount));
                    }else {
                        // A type with no incompatible rows is counted as fully compatible.
                        details.add(createCompatibilityDetail(entry.getKey(), total, total, 0L));
                    }
                }

                // Rows other than SCHEMA raise both the per-schema and the global object counts;
                // TABLE rows also add their row count and size.
                for (MigrationTmp obj : tmpList) {
                    if (!"SCHEMA".equals(obj.getType())) {
                        schemaObjectNum++;
                        totalSchemaObjectNum++;
                    }
                    if ("TABLE".equals(obj.getType())) {
                        normalTableNum++;
                        // getTableRow and getTableSize are unboxed or converted directly, so TABLE
                        // rows must carry both values.
                        totalTableRows += obj.getTableRow();
                        totalTableSize += obj.getTableSize().longValue();
                    }
                }
            }
            // 更新总计
            long occ = info.getOccupiesSpace() == null ? 0L : info.getOccupiesSpace().longValue();
            // The schema's own occupiesSpace, with null taken as 0, is the size shown per schema
            // and summed into the total.
            totalSchemaObjectSize += occ;

            // 计算大字段个数
            List<MigrationTmp> tmpBigColumnList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> migrationTmp.getBigColumnStatus() == 1).collect(Collectors.toList());
            // Counts children of any assessment type whose bigColumnStatus is 1, so one table may
            // be counted here and also as a big or partition table.
            if (CollectionUtil.isNotEmpty(tmpBigColumnList)) {
                bigColumnTableNum = bigColumnTableNum + tmpBigColumnList.size();
            }

            // 计算大数据量
            List<MigrationTmp> tmpBigList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType())).collect(Collectors.toList());
            // Big-table rows add to the big-table count and also to the overall row and size
            // totals.
            if (CollectionUtil.isNotEmpty(tmpBigList)) {
                largeQuantityTableNum = largeQuantityTableNum + tmpBigList.size();
                totalTableRows += tmpBigList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                totalTableSize += tmpBigList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }

            // 计算分区表
            List<MigrationTmp> tmpPartitionList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType())).collect(Collectors.toList());
            tmpPartitionList.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    // Overwrites the partition row's size with megabytes in place; for example,
                    // 5,242,880 becomes 5.00.
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
            });
            if (CollectionUtil.isNotEmpty(tmpPartitionList)) {
                partitionTableNum = partitionTableNum + tmpPartitionList.size();
                totalTableRows += tmpPartitionList.stream().mapToLong(MigrationTmp::getTableRow).sum();
                // Sums the sizes as converted just above, and longValue drops the fraction, so
                // 5.75 adds 5.
                totalTableSize += tmpPartitionList.stream().mapToLong(size -> size.getTableSize().longValue()).sum();
            }
            // Shows the schema size as a megabyte string; for example, occ=3,145,728 gives
            // "3.00Mb".
            databases.add(createDatabaseInfo(info.getSrcSchemaName(), schemaObjectNum, new BigDecimal(occ)
                    .divide(new BigDecimal(1024 * 1024),2, RoundingMode.HALF_UP)+"Mb", info.getCharacterSet(), info.getSortingRules()));
        }

        // Merges details by object type. The reduction starts from an empty CompatibilityDetail;
        // the first real detail replaces it, and later ones are summed into a new object. For
        // example, TABLE (10,7,3) plus TABLE (4,4,0) gives (14,11,3). The result order follows the
        // map's iteration order, not the order of input.
        List<CompatibilityDetail> mergedDetails = details.stream()
                .collect(Collectors.groupingBy(
                        CompatibilityDetail::getObjectType, // 按兼容项分组
                        Collectors.reducing(
                                new CompatibilityDetail(), // 初始值（空对象）
                                (detail1, detail2) -> {
                                    // An identity whose objectType is null means nothing has been
                                    // merged yet, so the other side is taken unchanged.
                                    if (detail1.getObjectType() == null) {
                                        return detail2;
                                    }
                                    // A new object is built instead of mutating detail1, so the
                                    // shared identity instance is never altered.
                                    CompatibilityDetail merged = new CompatibilityDetail();
                                    merged.setObjectType(detail1.getObjectType());
                                    merged.setObjectCount(detail1.getObjectCount() + detail2.getObjectCount());
                                    merged.setCompatibleCount(detail1.getCompatibleCount() + detail2.getCompatibleCount());
                                    merged.setIncompatibleCount(detail1.getIncompatibleCount() + detail2.getIncompatibleCount());
                                    return merged;
                                }
                        )
                ))
                .values() // 提取所有聚合结果
                .stream()
                .filter(detail -> detail.getObjectType() != null) // 过滤掉空对象
                .collect(Collectors.toList());

        databaseStats.setDatabases(databases);
        // The total row reuses the DatabaseInfo shape, with empty character set and sorting rules.
        databaseStats.setTotal(createDatabaseInfo("总计", totalSchemaObjectNum, new BigDecimal(totalSchemaObjectSize)
                .divide(new BigDecimal(1024 * 1024),2, RoundingMode.HALF_UP)+"Mb", "", ""));
        // User and role stats come from the full row list, not from the per-schema grouping.
        databaseStats.setUserRoleStats(buildUserRoleStats(migrationTmpList));
        overview.setDatabaseStats(databaseStats);

        // 3. 设置表统计信息
        TableStats tableStats = new TableStats();
        // tableCount covers only TABLE rows of the object type, while totalRows and totalSize also
        // include big-table and partition rows.
        tableStats.setTableCount(normalTableNum);
        // Concatenation turns the long into a plain decimal string.
        tableStats.setTotalRows(totalTableRows + "");
        tableStats
                .setTotalSize(
                        new BigDecimal(totalTableSize).divide(new BigDecimal(1024 * 1024),2, RoundingMode.HALF_UP) + "Mb");

        SpecialTableStats specialTables = new SpecialTableStats();
        // Special-table counts are passed as strings; a big-column count can overlap with the
        // other two.
        specialTables.setBigDataTableCount(String.valueOf(largeQuantityTableNum));
        specialTables.setPartitionTableCount(String.valueOf(partitionTableNum));
        specialTables.setBigColumnTableCount(String.valueOf(bigColumnTableNum));
        tableStats.setSpecialTables(specialTables);

        overview.setTableStats(tableStats);

        // 4. 设置兼容性分析
        CompatibilityAnalysis compatibility = new CompatibilityAnalysis();
        compatibility.setTotalObjects(totalSchemaObjectNum);
        // Example: 50 objects with 5 distinct incompatible names give 45 compatible.
        long compatibleObjectNum = totalSchemaObjectNum - incompatibleObjectNum;
        compatibility.setCompatibleObjects((int) compatibleObjectNum);
        compatibility.setIncompatibleObjects((int) incompatibleObjectNum);

        // With no objects the rate is 100. Otherwise the double ratio is scaled by 100 and
        // truncated to two places: 45/50 gives 90.00, and 2/3 gives 66.66, not 66.67, because the
        // rounding mode is DOWN.
        BigDecimal compatibleRate = totalSchemaObjectNum == 0
                ? BigDecimal.valueOf(100)
                : (BigDecimal.valueOf((double) compatibleObjectNum / totalSchemaObjectNum))
                .multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.DOWN);

        compatibility.setCompatibilityRate(compatibleRate + "%");
        // Passes the mapper's integer result through unchanged as the incompatible-table flag.
        compatibility.setHasIncompatibleTable(checkedIncompatibleObject);
        // Uses the type-merged details, so each object type appears once across all schemas.
        compatibility.setDetails(mergedDetails);
        overview.setCompatibility(compatibility);

        return overview;
    }

    /**
     * Builds one DatabaseProfile per flagged schema, in schemaList order. Four lookup lists are
     * fetched once before the loop and grouped by schemaId, so each schema needs only map lookups.
     */
    private List<DatabaseProfile> buildProfile(List<MigrationTmp> migrationTmpList, String tempTableName, String compatibleTempTableName) {
        List<DatabaseProfile> profiles = new ArrayList<>();

        // 给对象分组
        Map<Long, List<MigrationTmp>> groupedByParentId = migrationTmpList.stream()
                .filter(migrationTmp -> migrationTmp.getSchemaId() != null)
                .collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        List<MigrationTmp> schemaList = migrationTmpList.stream()
                .filter(migrationTmp -> MigrationEnum.SCHEMA.name().equals(migrationTmp.getType()) && migrationTmp.getSchemaTag())
                .collect(Collectors.toList());
        // Compatibility rows for both temp tables are grouped by schemaId, unlike buildOverview,
        // which groups by schema name.
        List<MigrationCompatibleTempVo> tempVoList = migrationAssessmentCustomMapper.selectCompatibleTempList(tempTableName, compatibleTempTableName, null);
        Map<Long, List<MigrationCompatibleTempVo>> compatibleGroupedBySchemaId = tempVoList.stream().collect(Collectors.groupingBy(MigrationCompatibleTempVo::getSchemaId));

        // Partition and big-table rows are read from the temp table through the mapper, not taken
        // from migrationTmpList.
        List<MigrationTmp> partitionMigrationTmps = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, null, null, null, MigrationTypeEnum.MIGRATION_PARTITION_TYPE.getType());
        Map<Long, List<MigrationTmp>> partitionGroupedBySchemaId = partitionMigrationTmps.stream().collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        List<MigrationTmp> bigMigrationTmps = migrationAssessmentCustomMapper.selectObjInfoList(tempTableName, null, null, null, MigrationTypeEnum.MIGRATION_BIG_TABLE_TYPE.getType());
        Map<Long, List<MigrationTmp>> bigGroupedBySchemaId = bigMigrationTmps.stream().collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        // Big-column rows carry a comma-joined bigColumnStr that is split per table below.
        List<MigrationTmp> migrationBigColumnTmpList = migrationAssessmentCustomMapper.selectBigColumnInfo(tempTableName, null);
        Map<Long, List<MigrationTmp>> bigColumnGroupedBySchemaId = migrationBigColumnTmpList.stream().collect(Collectors.groupingBy(MigrationTmp::getSchemaId));

        for (MigrationTmp info : schemaList) {
            DatabaseProfile profile = new DatabaseProfile();
            profile.setDatabaseName(info.getSrcSchemaName());

            // 1. 数据库数据对象统计
            List<MigrationTmp> tmpList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType())).collect(Collectors.toList());
            List<ObjectStat> objectStats = new ArrayList<>();
            // Object stats count object-assessment rows per type, so a schema without such rows
            // gets an empty list.
            if (CollectionUtil.isNotEmpty(tmpList)) {
                Map<String, Long> typeCountMap = tmpList.stream()
                        .filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_OBJECT_TYPE.getType()))
                        .collect(Collectors.groupingBy(MigrationTmp::getType, Collectors.counting()));
                for (Map.Entry<String, Long> entry : typeCountMap.entrySet()) {
                    objectStats.add(createObjectStat(entry.getKey(), entry.getValue()));
                }
            }
            profile.setObjectStats(objectStats);

            // 2. 大字段表统计
            List<BigFieldTable> bigFieldTables = new ArrayList<>();
            List<MigrationTmp> bySchemaIdOrDefault = bigColumnGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());
            // Converts sizes to megabytes in place and splits bigColumnStr on commas, e.g.
            // "CLOB,BLOB" becomes [CLOB, BLOB]; bigColumnStr must be non-null.
            bySchemaIdOrDefault.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
                tmp.setBigColumnList(Arrays.asList(tmp.getBigColumnStr().split(",")));
                });

            for (MigrationTmp bigMigrationTmp : bySchemaIdOrDefault) {
                BigFieldTable bigFieldTable = new BigFieldTable();
                bigFieldTable.setTableName(bigMigrationTmp.getSrcObjectName());
                // Row count and size become strings without units; the size is the already
                // converted megabyte value, and a null size becomes the text "null".
                bigFieldTable.setRowCount(String.valueOf(bigMigrationTmp.getTableRow()));
                bigFieldTable.setSpaceUsed(String.valueOf(bigMigrationTmp.getTableSize()));
                bigFieldTable.setBigFieldTypes(bigMigrationTmp.getBigColumnList());
                bigFieldTables.add(bigFieldTable);
            }
            profile.setBigFieldTables(bigFieldTables);

            // 3. 大数据量表统计
            List<BigDataTableStats> bigDataStatsList = new ArrayList<>();

            List<MigrationTmp> bigGroupedBySchemaIdOrDefault = bigGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());

            // Converts big-table sizes to megabytes in place before copying them; a null size
            // stays null.
            bigGroupedBySchemaIdOrDefault.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
            });
            for (MigrationTmp bigMigrationTmp : bigGroupedBySchemaIdOrDefault) {
                BigDataTableStats bigDataStats = new BigDataTableStats();
                bigDataStats.setTableName(bigMigrationTmp.getSrcObjectName());
                // Unlike the big-field section, row count and size are stored as values rather
                // than strings.
                bigDataStats.setRowCount(bigMigrationTmp.getTableRow());
                bigDataStats.setSpaceUsed(bigMigrationTmp.getTableSize());
                bigDataStatsList.add(bigDataStats);
            }
            profile.setBigDataTableStats(bigDataStatsList);

            // 4. 分区表统计
            List<PartitionTable> partitionTables = new ArrayList<>();

            List<MigrationTmp> partitionGroupedBySchemaIdOrDefault = partitionGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());

            // Partition sizes are converted the same way, in place, before formatting.
            partitionGroupedBySchemaIdOrDefault.forEach(tmp -> {
                if(tmp.getTableSize() != null){
                    tmp.setTableSize(tmp.getTableSize().divide(new BigDecimal(1024*1024),2, RoundingMode.HALF_UP));
                }
            });

            for (MigrationTmp partitionMigrationTmp : partitionGroupedBySchemaIdOrDefault) {
                PartitionTable partitionTable = new PartitionTable();
                partitionTable.setTableName(partitionMigrationTmp.getSrcObjectName());
                // Row count gets a rows suffix and size gets "Mb", e.g. "1200行" and "5.00Mb".
                partitionTable.setRowCount(partitionMigrationTmp.getTableRow() + "行");
                partitionTable.setSpaceUsed(partitionMigrationTmp.getTableSize()+"Mb");
                partitionTable.setPartitionType(partitionMigrationTmp.getPartitionType());
                // Only the value 1 means a subpartition is present; getSubpartition and
                // getPartitionNum are unboxed, so both must be non-null.
                partitionTable.setHasSubPartition(partitionMigrationTmp.getSubpartition().intValue() == 1);
                partitionTable.setPartitionCount(partitionMigrationTmp.getPartitionNum().intValue());
                partitionTables.add(partitionTable);
            }
            profile.setPartitionTables(partitionTables);

            // 5. 不兼容对象统计
            List<IncompatibleObject> incompatibleObjects = new ArrayList<>();
            // Each compatibility row becomes its own IncompatibleObject with no deduplication, so
            // an object with several issues appears several times.
            List<MigrationCompatibleTempVo> compatibleTempVoList = compatibleGroupedBySchemaId.getOrDefault(info.getId(), Collections.emptyList());

            for (MigrationCompatibleTempVo migrationCompatibleTempVo : compatibleTempVoList) {
                IncompatibleObject incompatibleObject = new IncompatibleObject();
                incompatibleObject.setObjectType(migrationCompatibleTempVo.getType());
                incompatibleObject.setObjectName(migrationCompatibleTempVo.getSrcObjectName());
                incompatibleObject.setIncompatibilityDetails(migrationCompatibleTempVo.getCompatibleInfo());
                incompatibleObjects.add(incompatibleObject);
            }
            profile.setIncompatibleObjects(incompatibleObjects);

            // 6. 无效对象统计
            processInvalidObjectStat(profile, tmpList);

            // 7. 表空间统计
            List<MigrationTmp> tableSpaceList = groupedByParentId.getOrDefault(info.getId(), Collections.emptyList())
                    .stream().filter(migrationTmp -> Objects.equals(migrationTmp.getAssessmentType(), MigrationTypeEnum.MIGRATION_TABLE_SPACE_TYPE.getType())).collect(Collectors.toList());
            // Table-space rows are filtered from this schema's children by assessment type and
            // passed on together with the profile.
            processTableSpaceStat(profile, tableSpaceList);
            profiles.add(profile);
        }

        // Empty when no schema row is flagged.
        return profiles;
    }

}
