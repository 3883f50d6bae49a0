/*
 * Runs one random spot-check that compares sampled rows of a source table with the same row
 * positions in a target table. The constructor stores the job context and fetches the Spring beans
 * it needs, and run calls doRun on the caller's thread. doRun borrows a thread group from
 * ThreadCheckPool and builds one reader parameter set for each side. Both sets share one
 * CheckChannel and one list of sampled row numbers. It hands the two readers and a checker thread
 * to CheckRandExchanger, then writes status 1 to the task record when both result maps are empty
 * and 2 otherwise.
 */
package com.pelvovex.service.watchDogs.service.horse.check;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.entity.LoggingRunnable;
import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.entity.database.DataSourceProperties;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CheckVO;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadCheck;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadCheckPool;
import com.pelvovex.service.watchDogs.service.horse.check.entity.PrinCheckPerfStat;
import com.pelvovex.service.watchDogs.service.horse.check.entity.ReaderCheckParam;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckChannel;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckRandExchanger;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckValue;
import com.pelvovex.service.watchDogs.service.horse.check.handler.CheckThread;
import com.pelvovex.service.watchDogs.service.horse.check.handler.ReaderCheckRandThread;
import com.pelvovex.service.watchDogs.service.horse.core.entity.CheckPropertiesConfiguration;
import com.pelvovex.service.watchDogs.service.horse.core.task.CheckTaskResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 随机抽样校验源表与目标表数据
 */
public class RandCheckService {
    private static final Logger log = LoggerFactory.getLogger(RandCheckService.class);

    /**
     * 性能监控
     */
    private final List<PrinCheckPerfStat> perfStats = new ArrayList<>();

    /**
     * Created anew in each doRun from the borrowed pools, and interrupt delegates to it.
     */
    private CheckRandExchanger exchanger;

    private String path = "./tmp";

    /**
     * 校验配置
     */
    private final CheckPropertiesConfiguration configuration;

    /**
     * 校验条件
     */
    private CheckVO checkVO;

    /**
     * 源库读取线程
     */
    private ReaderCheckRandThread srcReaderThread;

    /**
     * 目标库读取线程
     */
    private ReaderCheckRandThread destReaderThread;

    /**
     * 校验线程
     */
    private CheckThread checkThread;

    private MdcKeyValue mdcKeyValue;

    private RaFileService raFileService;


    private HoJobTmpTaskService hoJobTmpTaskService;
    private HoJobTmpTaskMapper hoJobTmpTaskMapper;

    private HoJobTempCustomMapper hoJobTempCustomMapper;

    private HoJobTmp hoJobTmp;

    private HoJob hoJob;
    /**
     * 源数据量，用于生成随机抽样行号
     */
    private Long souLong;

    private HoJobTmpTask hoJobTmpTask;

    /**
     * properties and mdcKeyValue must be non-null, and the other arguments are stored as given.
     * Services and mappers are looked up through SpringUtil, so construction needs an initialised
     * Spring context.
     */
    public RandCheckService(final CheckPropertiesConfiguration properties,
                            final MdcKeyValue mdcKeyValue,
                            CheckVO checkVO,
                            Long souLong, HoJobTmp hoJobTmp, HoJob hoJob,
                            HoJobTmpTask hoJobTmpTask) {
        this.configuration = Objects.requireNonNull(properties, "properties is null");
        this.mdcKeyValue = Objects.requireNonNull(mdcKeyValue, "mdcKeyValue is null");
        this.checkVO = checkVO;
        this.souLong = souLong;
        this.hoJobTmp = hoJobTmp;
        this.hoJob = hoJob;
        this.raFileService = SpringUtil.getBean(RaFileService.class);
        this.hoJobTmpTaskService = SpringUtil.getBean(HoJobTmpTaskService.class);
        hoJobTempCustomMapper = SpringUtil.getBean(HoJobTempCustomMapper.class);
        hoJobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);
        this.hoJobTmpTask = hoJobTmpTask;
    }

    /**
     * Synchronized, and only forwards to the exchanger built by the current doRun.
     */
    public synchronized void interrupt() {
        exchanger.interrupt();
    }

    public void run() {
        //创建校验任务
        if (Objects.nonNull(mdcKeyValue)) {
            // The LoggingRunnable is invoked directly, not submitted to an executor, so run blocks
            // until the check finishes.
            Runnable runnable = new LoggingRunnable(this::doRun, mdcKeyValue);
            runnable.run();
        } else {
            this.doRun();
        }
    }

    private void doRun() {
        ThreadCheck threadCheck = null;
        try {
            // The checked InterruptedException is rethrown unchecked, so an interrupted wait ends
            // the run before any task status is written.
            threadCheck = ThreadCheckPool.getThreadPool();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        exchanger = new CheckRandExchanger(threadCheck.getReadIoPool(), threadCheck.getCheckPool(), perfStats);
        //初始化读参数
        ReaderCheckParam srcReaderParam = new ReaderCheckParam();
        ReaderCheckParam destReaderParam = new ReaderCheckParam();

        // This one channel goes to both readers and to the checker thread, so source and target
        // rows meet through it.
        CheckChannel checkChannel = CheckChannel.createNewChannel(10);
        String sourceSchemaName = configuration.getSource().getSourceSchema();
        String sourceTableName = configuration.getSource().getSourceTables();

        List<ColumnMetaDataPojo> sourceColumn = new ArrayList<>();
        List<ColumnMetaDataPojo> descColumn = new ArrayList<>();
        // Field lists are JSON arrays of ColumnMetaDataPojo. An empty setting leaves an empty
        // list, which the checks below treat as missing metadata.
        if (ObjectUtil.isNotEmpty(configuration.getSrcField())) {
            sourceColumn = JSONObject.parseArray(configuration.getSrcField(), ColumnMetaDataPojo.class);
        }
        if (ObjectUtil.isNotEmpty(configuration.getDestField())) {
            descColumn = JSONObject.parseArray(configuration.getDestField(), ColumnMetaDataPojo.class);
        }
        // Missing metadata on either side marks the task with status 2 and returns before any
        // reader or checker is created.
        if (CollectionUtil.isEmpty(sourceColumn)) {
            LogHoUtil.error("----未找到源元数据信息----", configuration.getHoJobTmpTask().getId());
            hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
            ThreadCheckPool.recycle(threadCheck);
            return;
        }

        if (CollectionUtil.isEmpty(descColumn)) {
            LogHoUtil.error("----未找到目标元数据信息----", configuration.getHoJobTmpTask().getId());
            hoJobTmpTaskMapper.updateById(hoJobTmpTask, 2, new Date());
            ThreadCheckPool.recycle(threadCheck);
            return;
        }
        List<String> souKey = null;
        // checkVO may be null, and then both key lists stay null and are passed to the readers as
        // null column descriptions.
        if (ObjectUtil.isNotEmpty(checkVO)) {
            souKey = checkVO.getSrcMajorKey();
        }
        List<String> targetKey = null;
        if (ObjectUtil.isNotEmpty(checkVO)) {
            targetKey = checkVO.getTargetMajorKey();
        }
        // Sampled row numbers are drawn once and given to both readers, so both tables are read at
        // the same positions.
        List<Integer> res = selectRandomData(souLong);
        List<String> srcColumn = sourceColumn.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
        srcReaderParam.setSrc(true);
        srcReaderParam.setMdcKeyValue(mdcKeyValue);
        srcReaderParam.setCheckChannel(checkChannel);
        // Each side receives a clone of its DataSourceProperties rather than the configuration's
        // own object.
        srcReaderParam.setDataSourceProperties(ObjectUtils.clone(configuration.getSource(), DataSourceProperties.class));
        srcReaderParam.setColumnDescriptions(souKey);
        srcReaderParam.setCheckSize(configuration.getCheckSize());
        srcReaderParam.setShemaName(sourceSchemaName);
        srcReaderParam.setTableName(sourceTableName);
        srcReaderParam.setColumn(srcColumn);
        // Only the source parameters carry the row count, and the destination parameters get the
        // sampled positions alone.
        srcReaderParam.setSouLong(souLong);
        srcReaderParam.setRandNum(res);

        List<String> desColumn = descColumn.stream().map(ColumnMetaDataPojo::getColumnName).collect(Collectors.toList());
        destReaderParam.setSrc(false);
        destReaderParam.setMdcKeyValue(mdcKeyValue);
        destReaderParam.setCheckChannel(checkChannel);
        destReaderParam.setDataSourceProperties(ObjectUtils.clone(configuration.getTarget(), DataSourceProperties.class));
        destReaderParam.setColumnDescriptions(targetKey);
        destReaderParam.setCheckSize(configuration.getCheckSize());
        destReaderParam.setShemaName(configuration.getTarget().getTargetSchema());
        destReaderParam.setTableName(configuration.getTarget().getTargetTables());
        destReaderParam.setColumn(desColumn);
        destReaderParam.setRandNum(res);

        // 初始化读写线程
        srcReaderThread = new ReaderCheckRandThread(srcReaderParam);
        destReaderThread = new ReaderCheckRandThread(destReaderParam);

        // 初始化校验的任务
        checkThread = new CheckThread(checkChannel, configuration.getHoJobTmpTask().getId(), configuration.getCheckSize() * 2L);
        try {
            // Status 1 requires both the source and the target CheckValue maps to be empty or
            // null. A single entry on either side gives status 2.
            CheckTaskResult exchange = exchanger.exchange(srcReaderThread, destReaderThread, checkThread);
            Map<String, CheckValue> souResult = exchange.getSouResult();
            Map<String, CheckValue> desResult = exchange.getDesResult();
            Integer checkStatus = 0;
            if (MapUtil.isEmpty(souResult) && MapUtil.isEmpty(desResult)) {
                LogHoUtil.info("----校验结束: 源对象与目标对象数据一致----", configuration.getHoJobTmpTask().getId());
                checkStatus = 1;
            } else {
                checkStatus = 2;
            }
            hoJobTmpTaskMapper.updateById(hoJobTmpTask, checkStatus, new Date());
        } catch (Exception e) {
            LogHoUtil.error("----数据校验失败,请联系管理员---- ", configuration.getHoJobTmpTask().getId());
            log.error("数据校验失败", e);
            hoJobTmpTaskService.checkFail(configuration.getHoJobTmpTask().getId());
        } finally {
            // Returns the borrowed thread group on success and on failure once the exchange has
            // been attempted.
            ThreadCheckPool.recycle(threadCheck);
        }
    }

    /**
     * Draws one random row number from each block of 10000. For size 25000, ceil is 2, so the
     * draws fall in 1..10000 and 10001..20000. lastGroupSize is 5000, so a third draw falls in
     * 20001..25000, and three numbers are returned. A size of 0 returns an empty list.
     */
    public static List<Integer> selectRandomData(Long size) {
        List<Integer> rand = new ArrayList<>();
        long groupSize = 10000L;   // 每组的大小
        long lastGroupSize = size % groupSize;
        Long ceil = size / 10000;
        Random random = new Random();
        for (int i = 0; i < ceil; i++) {
            // Full blocks are 1-based and inclusive: block i covers i*10000+1 through (i+1)*10000.
            int min = i * 10000 + 1;
            int max = min + 10000 - 1;
            int randomInt = random.nextInt(max - min + 1) + min;
            rand.add(randomInt);
        }
        if (lastGroupSize > 0) {
            // The tail range begins at ceil*groupSize+1 and spans lastGroupSize values.
            int start = (int) (ceil * groupSize + 1);
            int end = (int) (start + lastGroupSize - 1);
            int randomInt = random.nextInt(end - start + 1) + start;
            rand.add(randomInt);
        }
        return rand;
    }
}
