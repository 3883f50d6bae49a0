/*
 * Runs one data comparison for a job and template pair, meant to be executed as a Runnable on a
 * worker thread. The constructor registers the instance in the shared checkMap under the key
 * "jobId-templateId". run() loads the source and target connection records named by the job,
 * merges them with the template's schema, table and field names in buildConf, then hands the
 * resulting configuration to a new CheckService and runs it. Any exception is caught, written to
 * the task record through the mapper and logged, so run() never throws to its caller.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.entity.database.GlobalParamConfigProperties;
import com.pelvovex.service.watchDogs.common.entity.database.SourceDataSourceProperties;
import com.pelvovex.service.watchDogs.common.entity.database.TargetDataSourceProperties;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.horse.job.CheckVO;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobTmpTaskMapper;
import com.pelvovex.service.watchDogs.service.horse.check.CheckService;
import com.pelvovex.service.watchDogs.service.horse.core.entity.CheckPropertiesConfiguration;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecCheckRunnable implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(ExecCheckRunnable.class);

    /**
     * Shared across threads and keyed "jobId-templateId": job 7 with template 3 gives "7-3". A
     * second runnable for the same pair replaces the earlier entry.
     */
    public final static ConcurrentHashMap<String, ExecCheckRunnable> checkMap = new ConcurrentHashMap<>();
    private static final String MDC_KEY = "LogUuid";
    /**
     * Built once from the task id and passed to CheckService together with the other task objects.
     */
    private MdcKeyValue mdcKeyValue;

    //rabbit
    private RaDataSourceService raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);

    /**
     * Assigned only inside run(), so it stays null until a run starts.
     */
    private CheckService checkService;

    //任务
    private HoJob hoJob;
    private HoJobTmp hoJobTmp;
    private CheckVO cHeckVO;
    //任务执行的信息
    private HoJobTmpTask hoJobTmpTask;

    private HoJobTmpTaskMapper hoJobTmpTaskMapper = SpringUtil.getBean(HoJobTmpTaskMapper.class);

    /**
     * hoJobTmpTask must be non-null here, since its id is read at once for the MDC value; the job
     * and template ids form the map key.
     */
    public ExecCheckRunnable(HoJob hoJob, CheckVO cHeckVO, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask) {
        this.hoJob = hoJob;
        this.cHeckVO = cHeckVO;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTmpTask = hoJobTmpTask;
        this.mdcKeyValue = new MdcKeyValue(MDC_KEY, String.valueOf(hoJobTmpTask.getId()));
        String key = String.format("%s-%s", hoJob.getId(), hoJobTmp.getId());
        checkMap.put(key, this);
    }

    @Override
    public void run() {
        LogHoUtil.info("==========开始数据对比==========", hoJobTmpTask.getId());
        try {
            //哪个库叫什么来自rabbit配置
            RaDataSource source = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
            RaDataSource target = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());

            CheckPropertiesConfiguration properties = buildConf(source, target);

            //初始化类
            checkService = new CheckService(properties, mdcKeyValue, cHeckVO, hoJobTmp, hoJob, hoJobTmpTask);
            //执行
            checkService.run();

        } catch (Exception e) {
            // Failure path: the task row is updated with the value 2 and the current time, then
            // the error is logged. The exception is not rethrown, so the executor sees a normal
            // completion.
            hoJobTmpTaskMapper.updateByIdException(hoJobTmpTask, 2, new Date());
            LogHoUtil.error("----对比错误----" + e, hoJobTmpTask.getId());
        }
        // Reached after both success and failure.
        LogHoUtil.info("==========结束数据对比==========", hoJobTmpTask.getId());
    }

    /**
     * Builds the check configuration from the two connection records, the job's sizes and the
     * template's object and field names. It reads the hoJob, hoJobTmp and hoJobTmpTask fields, so
     * it depends on constructor state.
     */
    private CheckPropertiesConfiguration buildConf(RaDataSource source, RaDataSource target) {
        CheckPropertiesConfiguration propertiesConfiguration = new CheckPropertiesConfiguration();

        SourceDataSourceProperties sourceDataSourceProperties = new SourceDataSourceProperties();
        sourceDataSourceProperties.setUrl(source.getUrl());
        sourceDataSourceProperties.setDriverPath(source.getDriverPath());
        sourceDataSourceProperties.setUsername(source.getUserName());
        sourceDataSourceProperties.setDriverClassName(source.getDriver());
        sourceDataSourceProperties.setPassword(source.getUserPassword());
        sourceDataSourceProperties.setDataBaseType(source.getDatabaseType());
        sourceDataSourceProperties.setVersion(source.getVersion());
        //todo 初始化默认值
        sourceDataSourceProperties.setFetchSize((hoJob.getBatchSize() == null || hoJob.getBatchSize() == 0) ? 5000 : hoJob.getBatchSize().intValue());
        sourceDataSourceProperties.setStreamBatchSize((hoJob.getStreamBatchSize() == null || hoJob.getStreamBatchSize() == 0) ? 5000 : hoJob.getStreamBatchSize().intValue());
        sourceDataSourceProperties.setSourceSchema(hoJobTmp.getSrcSchemaName());
        sourceDataSourceProperties.setSourceTables(hoJobTmp.getSrcObjectName());
        sourceDataSourceProperties.setVersion(source.getVersion());
        sourceDataSourceProperties.setDataBaseType(source.getDatabaseType());


        TargetDataSourceProperties targetDataSourceProperties = new TargetDataSourceProperties();
        targetDataSourceProperties.setUrl(target.getUrl());
        targetDataSourceProperties.setDriverPath(target.getDriverPath());
        targetDataSourceProperties.setUsername(target.getUserName());
        targetDataSourceProperties.setPassword(target.getUserPassword());
        targetDataSourceProperties.setDriverClassName(target.getDriver());
        targetDataSourceProperties.setDataBaseType(target.getDatabaseType());
        targetDataSourceProperties.setVersion(target.getVersion());
        targetDataSourceProperties.setTargetSchema(hoJobTmp.getDestSchemaName());
        targetDataSourceProperties.setTargetTables(hoJobTmp.getDestObjectName());
        targetDataSourceProperties.setVersion(target.getVersion());
        targetDataSourceProperties.setDataBaseType(target.getDatabaseType());


        //全是默认值
        GlobalParamConfigProperties globalParamConfigProperties = new GlobalParamConfigProperties();
        propertiesConfiguration.setConfig(globalParamConfigProperties);
        propertiesConfiguration.setSource(sourceDataSourceProperties);
        propertiesConfiguration.setTarget(targetDataSourceProperties);
        propertiesConfiguration.setJobId(hoJob.getId());
        // checkSize is copied from the job unchanged, with no default, so it can be null.
        propertiesConfiguration.setCheckSize(hoJob.getCheckSize());
        propertiesConfiguration.setJobTmpId(hoJobTmp.getId());
        // The task entity itself is passed, not only its id.
        propertiesConfiguration.setHoJobTmpTask(this.hoJobTmpTask);
        propertiesConfiguration.setSrcField(hoJobTmp.getSrcField());
        propertiesConfiguration.setDestField(hoJobTmp.getDestField());

        return propertiesConfiguration;
    }


}
