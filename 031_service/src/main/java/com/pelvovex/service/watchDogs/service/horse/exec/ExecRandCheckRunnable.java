/*
 * Runs a sampled comparison of one object's data between the job's source and target databases.
 * run loads both data sources, and buildConf turns them, together with the job and object
 * settings, into a CheckPropertiesConfiguration. That configuration goes to a RandCheckService,
 * which does the comparison on the calling thread. Each instance registers itself in the static
 * checkMap when it is built, so other code can find it by job and object and call interrupt.
 * interrupt has an effect only after run has created the service.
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
import com.pelvovex.service.watchDogs.service.horse.check.RandCheckService;
import com.pelvovex.service.watchDogs.service.horse.core.entity.CheckPropertiesConfiguration;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 抽样比较任务
 */
public class ExecRandCheckRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ExecRandCheckRunnable.class);
    /**
     * Keyed by "jobId-jobTmpId"; an instance built later for the same pair replaces the earlier
     * one. This class only ever adds to the map.
     */
    public static final ConcurrentHashMap<String,ExecRandCheckRunnable> checkMap = new ConcurrentHashMap<>();
    private static final String MDC_KEY = "LogUuid";
    /**
     * Pairs the LogUuid key with the step id and is handed to RandCheckService.
     */
    private MdcKeyValue mdcKeyValue;
    private RaDataSourceService raDataSourceService;
    private RandCheckService randCheckService;
    private  HoJob hoJob;
    private CheckVO cHeckVO;
    private HoJobTmp hoJobTmp;
    private HoJobTmpTask hoJobTmpTask;
    /**
     * Passed unchanged to RandCheckService.
     */
    private Long souLong;

    public ExecRandCheckRunnable( HoJob hoJob, CheckVO cHeckVO,HoJobTmp hoJobTmp,HoJobTmpTask hoJobTmpTask,Long souLong) {
        this.raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        this.hoJob = hoJob;
        this.cHeckVO = cHeckVO;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTmpTask = hoJobTmpTask;
        this.souLong = souLong;
        this.mdcKeyValue = new MdcKeyValue(MDC_KEY,String.valueOf(hoJobTmpTask.getId()));
        // With job id 12 and object id 34 the key is "12-34".
        String key = String.format("%s-%s",hoJob.getId(),hoJobTmp.getId());
        checkMap.put(key,this);
    }

    /**
     * Until run has assigned randCheckService this does nothing, so a stop asked for before then
     * is not remembered.
     */
    public synchronized void interrupt(){
        if (null != this.randCheckService){
            LogHoUtil.error("---------手动中止任务---------",hoJobTmpTask.getId());
            this.randCheckService.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            RaDataSource source = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
            RaDataSource target = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
            CheckPropertiesConfiguration  properties= buildConf(source, target);
            randCheckService = new RandCheckService(properties,mdcKeyValue,cHeckVO,souLong,hoJobTmp,hoJob,hoJobTmpTask);
            randCheckService.run();
        } catch (Exception e){
            LogHoUtil.error("----对比错误----"+ e,hoJobTmpTask.getId());
        }
        LogHoUtil.info("==========结束数据对比==========",hoJobTmpTask.getId());
    }

    /**
     * Copies each data source's connection details, type and version, plus the object's schema and
     * name, into source and target properties. It then adds the job's ids, check size, step and
     * compared fields.
     */
    private CheckPropertiesConfiguration buildConf(RaDataSource source, RaDataSource target) {
        CheckPropertiesConfiguration propertiesConfiguration = new CheckPropertiesConfiguration();
        SourceDataSourceProperties sourceDataSourceProperties = new SourceDataSourceProperties();
        sourceDataSourceProperties.setUrl(source.getUrl());
        sourceDataSourceProperties.setDriverPath(source.getDriverPath());
        sourceDataSourceProperties.setUsername(source.getUserName());
        sourceDataSourceProperties.setDriverClassName(source.getDriver());
        sourceDataSourceProperties.setPassword(source.getUserPassword());
        sourceDataSourceProperties.setVersion(source.getVersion());
        sourceDataSourceProperties.setDataBaseType(source.getDatabaseType());
        // A null or zero batch size falls back to 5000; for example, a batch size of 2000 gives
        // 2000 and a null gives 5000. The stream batch size below uses the same rule.
        sourceDataSourceProperties.setFetchSize(hoJob.getBatchSize() == null || hoJob.getBatchSize() == 0 ? 5000 : hoJob.getBatchSize().intValue());
        sourceDataSourceProperties.setStreamBatchSize(hoJob.getStreamBatchSize() == null || hoJob.getStreamBatchSize() == 0 ? 5000 : hoJob.getStreamBatchSize().intValue());
        sourceDataSourceProperties.setSourceSchema(hoJobTmp.getSrcSchemaName());
        sourceDataSourceProperties.setSourceTables(hoJobTmp.getSrcObjectName());
        TargetDataSourceProperties targetDataSourceProperties = new TargetDataSourceProperties();
        targetDataSourceProperties.setUrl(target.getUrl());
        targetDataSourceProperties.setDriverPath(target.getDriverPath());
        targetDataSourceProperties.setUsername(target.getUserName());
        targetDataSourceProperties.setPassword(target.getUserPassword());
        targetDataSourceProperties.setDriverClassName(target.getDriver());
        targetDataSourceProperties.setVersion(target.getVersion());
        targetDataSourceProperties.setDataBaseType(target.getDatabaseType());
        targetDataSourceProperties.setTargetSchema(hoJobTmp.getDestSchemaName());
        targetDataSourceProperties.setTargetTables(hoJobTmp.getDestObjectName());
        // Passed as a new default instance with no values set here.
        GlobalParamConfigProperties  globalParamConfigProperties= new GlobalParamConfigProperties();
        propertiesConfiguration.setConfig(globalParamConfigProperties);
        propertiesConfiguration.setSource(sourceDataSourceProperties);
        propertiesConfiguration.setTarget(targetDataSourceProperties);
        propertiesConfiguration.setJobId(hoJob.getId());
        // Passed as stored on the job, with no default applied, unlike the batch sizes above.
        propertiesConfiguration.setCheckSize(hoJob.getCheckSize());
        propertiesConfiguration.setJobTmpId(hoJobTmp.getId());
        propertiesConfiguration.setHoJobTmpTask(hoJobTmpTask);
        propertiesConfiguration.setSrcField(hoJobTmp.getSrcField());
        propertiesConfiguration.setDestField(hoJobTmp.getDestField());
        return propertiesConfiguration;
    }
}
