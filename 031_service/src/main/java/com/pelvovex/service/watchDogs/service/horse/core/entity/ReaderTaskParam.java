/*
 * Carries everything a ReaderTaskThread needs for one table: the source and target data sources,
 * the source table description, the channel its batches go to, the job configuration, the target
 * tables that already exist, the latch it counts down when it ends, the executor for paged reads
 * and the resume flag.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import com.pelvovex.service.watchDogs.data.common.schema.meta.TableDescription;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.MemChannel;
import com.pelvovex.service.watchDogs.service.horse.core.task.TaskParam;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReaderTaskParam implements TaskParam {

    /**
     * 源端数据源
     */
    private DataSource sourceDataSource;

    /**
     * 目标端数据源
     */
    private DataSource targetDataSource;

    /**
     * 源表信息
     */
    private TableDescription tableDescription;

    /**
     * 读写交换队列
     */
    private MemChannel memChannel;

    /**
     * 迁移任务配置
     */
    private PropertiesConfiguration configuration;

    /**
     * 目标端已存在的表
     */
    private Set<String> targetExistTables;

    /**
     * 读取结束时计数
     */
    private CountDownLatch countDownLatch;

    /**
     * 分页并发读取使用的线程池
     */
    private ThreadPoolExecutor threadExecutor;

    /**
     * 是否断点续传
     */
    private Boolean isResume;
}
