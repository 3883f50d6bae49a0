/*
 * Holds the settings for one check run: the source and target data source properties and the
 * global parameters, each created empty so they start non-null, plus job identifiers, a size, a
 * task and the source and target field strings. Lombok @Data generates the accessors, equals,
 * hashCode and toString, and @Configuration has Spring register the class as a bean.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import com.pelvovex.service.watchDogs.common.entity.database.GlobalParamConfigProperties;
import com.pelvovex.service.watchDogs.common.entity.database.SourceDataSourceProperties;
import com.pelvovex.service.watchDogs.common.entity.database.TargetDataSourceProperties;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

/**
 * 配置信息类
 **/
@Configuration
@Data

public class CheckPropertiesConfiguration {

    private SourceDataSourceProperties source = new SourceDataSourceProperties();

    private TargetDataSourceProperties target = new TargetDataSourceProperties();

    private GlobalParamConfigProperties config = new GlobalParamConfigProperties();

    /**
     * 迁移任务ID
     */

    private Long jobId;

    /**
     * 大小
     */
    private Long checkSize;

    /**
     * 迁移任务TMP_ID
     */

    private Long jobTmpId;

    /**
     * 迁移任务
     */
    private HoJobTmpTask hoJobTmpTask;

    /**
     * 目标表字段
     */
    private String destField;

    /**
     * 源表字段
     */
    private String srcField;

}
