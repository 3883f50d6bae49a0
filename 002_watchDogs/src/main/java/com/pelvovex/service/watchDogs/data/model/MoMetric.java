/*
 * One stored metric sample of an instance or one of its nodes: the metric key, its value as text,
 * whether it is instance-wide or per node, and when it was taken.
 */
package com.pelvovex.service.watchDogs.data.model;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.mybatis.extend.generic.model.BaseModel;

/**
 * 实例指标
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MoMetric extends BaseModel<Long> {

    private Long actualId;
    private Long actualDetailId;
    // 指标键
    private String metricKey;
    // 指标值
    private String metricValue;
    // 数据类型
    private Integer dataType;
    private Date createTime;
}
