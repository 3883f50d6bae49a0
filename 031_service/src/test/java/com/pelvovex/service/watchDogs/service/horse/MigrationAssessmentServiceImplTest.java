/*
 * Migration strategy of an assessment (MigrationAssessmentServiceImpl.getMigrationStrategy): the
 * compatibility rate counts a table once even with several findings (an incompatible one wins),
 * the scope sums table rows and sizes, and table risks rank before others.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.assess.RiskWarning;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationCompatibleTempVo;
import com.pelvovex.service.watchDogs.data.vo.horse.assessment.MigrationStrategyVo;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Drives getMigrationStrategy for assessment 9 with both mappers mocked. Five object rows come
 * from MIGRATION_TEMP_9 and three compatibility findings from the pair MIGRATION_TEMP_9 and
 * MIGRATION_COMPATIBLE_TEMP_9. The stubs name those tables with id 9, so they answer only if the
 * service builds the names from the id it is given. The test then checks the object overview, the
 * migration scope, the disk suggestion, the order of the risk warnings and which finding supplies
 * the table's reason.
 */
class MigrationAssessmentServiceImplTest {

    @Test
    void strategyCountsEachIncompatibleObjectOnceAndRanksTableRisksFirst() {
        MigrationAssessmentMapper assessmentMapper = mock(MigrationAssessmentMapper.class);
        MigrationAssessmentCustomMapper customMapper = mock(MigrationAssessmentCustomMapper.class);
        MigrationAssessmentServiceImpl service = new MigrationAssessmentServiceImpl();
        ReflectionTestUtils.setField(service, "migrationAssessmentMapper", assessmentMapper);
        ReflectionTestUtils.setField(service, "migrationAssessmentCustomMapper", customMapper);
        // An empty assessment record; each checked value below comes from the stubbed temp-table
        // rows.
        when(assessmentMapper.selectByPrimaryKey(9L)).thenReturn(new MigrationAssessment());
        // The SCHEMA row is not expected in objectTotal: two tables plus two views give "4 个". The
        // table rows add to 125000, shown rounded as about 13 times ten thousand. The sizes add to
        // 2097152 + 1048576 = 3145728 bytes, which is 3.00 MB at 1024 bytes per KB.
        when(customMapper.selectAssessmentInfoTempList("MIGRATION_TEMP_9")).thenReturn(Arrays.asList(
                tmp("SCHEMA", null, null), tmp("TABLE", 100000L, 2097152L), tmp("TABLE", 25000L, 1048576L),
                tmp("VIEW", null, null), tmp("VIEW", null, null)));
        // Table t1 has two findings, one with conversion 0 and one with 1, and view v1 has one.
        // Each object must count once, and for t1 the conversion-0 finding must win.
        when(customMapper.selectStrategyCompatibleInfoTempList("MIGRATION_TEMP_9", "MIGRATION_COMPATIBLE_TEMP_9")).thenReturn(Arrays.asList(
                finding("TABLE", "t1", 1, "字段类型:JSON 在xugu数据库中不兼容"),
                finding("TABLE", "t1", 0, "字段类型:GEOMETRY 在xugu数据库中不兼容"),
                finding("VIEW", "v1", 1, "[E19132 语法错误]")));

        ResultResponse<?> response = service.getMigrationStrategy(9L);

        assertThat(response.isSucceeded()).isTrue();
        MigrationStrategyVo vo = (MigrationStrategyVo) response.get("data");
        // Worked: 4 objects, of which 2 (t1 and v1) have findings, gives 2 not compatible and (4 −
        // 2) / 4 = 50.00 %.
        assertThat(vo.getObjectOverview()).containsEntry("objectTotal", "4 个").containsEntry("notCompatibleTotal", "2 个")
                .containsEntry("conversionRate", "50.00 %");
        assertThat(vo.getMigrationScope()).containsEntry("tableTotal", "2 张").containsEntry("tableRowTotal", "约13万行")
                .containsEntry("tableSizeTotal", "3.00 MB");
        // The expected 4.5 is one and a half times the 3 MB total.
        assertThat(vo.getDiskSuggestions()).isEqualByComparingTo(new BigDecimal("4.5"));
        // The table's incompatibility ranks before the view's syntax error, although it is only
        // one of three findings.
        assertThat(vo.getRiskWarningList().stream().map(RiskWarning::getTop5RiskType).collect(Collectors.toList()))
                .containsExactly("对象不兼容", "语法错误");
        // The reason comes from the GEOMETRY finding, whose conversion is 0, not from the JSON
        // finding listed before it.
        assertThat(vo.getRiskWarningList().get(0).getErrorReason()).isEqualTo("对象:TABLE,不支持 GEOMETRY 类型");
    }

    /**
     * Rows and size may be null, as for the schema and view rows; size becomes a BigDecimal only
     * when present, so those rows add nothing to the sums.
     */
    private static MigrationTmp tmp(String type, Long rows, Long size) {
        MigrationTmp tmp = new MigrationTmp();
        tmp.setType(type);
        tmp.setAssessmentType(1);
        tmp.setTableRow(rows);
        tmp.setTableSize(size == null ? null : BigDecimal.valueOf(size));
        return tmp;
    }

    /**
     * All findings share schema "s", so they differ only by type, object name, conversion flag and
     * message.
     */
    private static MigrationCompatibleTempVo finding(String type, String name, int conversion, String info) {
        MigrationCompatibleTempVo vo = new MigrationCompatibleTempVo();
        vo.setType(type);
        vo.setSrcSchemaName("s");
        vo.setSrcObjectName(name);
        vo.setConversion(conversion);
        vo.setCompatibleInfo(info);
        return vo;
    }
}
