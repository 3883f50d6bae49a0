/*
 * Carries the settings for one migration run: the source and target data source properties and the
 * global parameters, created empty so they start non-null, along with job and task identifiers, a
 * where condition, source and target field strings and stream options. Lombok @Data generates the
 * accessors, and @Configuration makes Spring register the class as a bean; the boxed stream flag
 * can be null when unset, while the primitive limit defaults to 0.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import com.pelvovex.service.watchDogs.common.entity.database.GlobalParamConfigProperties;
import com.pelvovex.service.watchDogs.common.entity.database.SourceDataSourceProperties;
import com.pelvovex.service.watchDogs.common.entity.database.TargetDataSourceProperties;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

/**
 * 配置信息类
 **/

@Configuration
@Data

public class PropertiesConfiguration {

    private SourceDataSourceProperties source = new SourceDataSourceProperties();

    private TargetDataSourceProperties target = new TargetDataSourceProperties();

    private GlobalParamConfigProperties config = new GlobalParamConfigProperties();

    /**
     * 迁移任务ID
     */

    private Long jobId;

    /**
     * 迁移任务TMP_ID
     */

    private Long jobTmpId;

    /**
     * 迁移任务和表关联ID
     */
    private Long jobTmpTaskId;

    /**
     * 迁移where条件
     */
    private String migrateTableWhere;

    /**
     * 是否是流式数据
     */
    private Boolean migrateTableStream;

    /**
     * 流式数据比较大数据的边界值
     */
    private long migrateTableStreamLowerLimit;


    /**
     * 目标表字段
     */
    private String destField;


    /**
     * 源表字段
     */
    private String srcField;

}
