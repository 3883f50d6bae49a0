/*
 * Describes a migration job between a source and a target connection, with batch and stream
 * thresholds, parallelism, visibility and read and write counts. Lombok @Data with callSuper =
 * true makes equals and hashCode also call BaseModel's versions, and @Data also generates
 * toString.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 迁移作业
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HoJob extends BaseModel<Long> {

    private Long sourceConnectionId;
    private Long targetConnectionId;
    private String jobName;
    // 批量操作的阈值
    private Long batchSize;
    // 数据批量方式写入阈值
    private Long streamBatchSize;
    private Date createTime;
    private Date updateTime;
    private Long createId;
    private Long updateId;
    /**
     * 作业并发数
     */
    private Integer parallelCount;

    private Integer jobType;

    private Long checkSize;
    /**
     * 可见性 0可见 1 不可见
     */
    private Integer visible;
    private Integer writeCount;
    private Long rafieldId;
    private Integer readCount;

}
