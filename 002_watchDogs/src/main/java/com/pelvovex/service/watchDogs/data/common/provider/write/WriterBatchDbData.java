package com.pelvovex.service.watchDogs.data.common.provider.write;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * @description: 批量写入数据
 */
@Data
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class WriterBatchDbData {

    /**
     * 数据起始数目
     */
    private int beginRowNum;
    /**
     * 数据结束数目
     */
    private int endRowNum;
    /**
     * 数据数目
     */
    private int fetchSize;
    /**
     * 数据大小
     */
    private Long cacheBytes;
    /**
     * 产品类型
     */
    private String productType;
    /**
     * 临时任务id
     */
    private Long jobTmpTaskId;
    /**
     * 目标字段
     */
    private List<String> targetFields;
    /**
     * 数据
     */
    private List<Object[]> dataList;
    /**
     * 数据流
     */
    private List<byte[]> dataStreamList;

    /**
     * 作业id
     */
    private Long jobId;

    /**
     * 临时配置id
     */
    private Long jobTmpId;

    /**
     * 写入索引
     */
    private int writeIndex;
    /**
     * 读写是否都为并发
     */
    private boolean isReadConcurrent;
    /**
     * 数据起始下标
     */
    private int firstIndex;

}
