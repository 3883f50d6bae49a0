/*
 * One row of the migration assessment list: the assessment with its source and target data
 * sources filled in.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MigrationAssessmentVo extends MigrationAssessment {

    // 源数据源
    private RaDataSourceVo raDataSource;

    // 目标数据源
    private RaDataSourceVo targetDataSource;
}
