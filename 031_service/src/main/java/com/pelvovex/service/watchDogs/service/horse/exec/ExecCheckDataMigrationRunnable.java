/*
 * Runs one table migration for a job, job template and template task on an executor thread. The
 * constructor registers the instance in a static map under "jobId-jobTmpId" so other code can find
 * it and call interrupt. run loads the source and target connection records, builds a
 * PropertiesConfiguration from them and the job settings, and hands it to a MigrationService.
 * Failures are only logged against the task id, and the map entry is always removed when run ends.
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
import com.pelvovex.service.watchDogs.service.horse.core.MigrationService;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PropertiesConfiguration;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecCheckDataMigrationRunnable implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ExecCheckDataMigrationRunnable.class);
    /**
     * Shared registry of live runnables; entries are added in the constructor and removed in the
     * finally block of run.
     */
    public static final ConcurrentHashMap<String, ExecCheckDataMigrationRunnable> dataMigrationMap = new ConcurrentHashMap<>();
    private static final String MDC_KEY = "LogUuid";
    /**
     * Looked up from the Spring context when the object is created, so instances must only be
     * built once that context is running.
     */
    private RaDataSourceService raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);

    private volatile MigrationService migrationService;
    private HoJob hoJob;
    private HoJobTmp hoJobTmp;
    private HoJobTmpTask hoJobTmpTask;

    public ExecCheckDataMigrationRunnable(HoJob hoJob, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask) {
        this.hoJob = hoJob;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTmpTask = hoJobTmpTask;
        // For job id 7 and template id 3 the key is "7-3"; a second runnable for the same pair
        // replaces the first in the map.
        String key = String.format("%s-%s", hoJob.getId(), hoJobTmp.getId());
        dataMigrationMap.put(key, this);
    }

    /**
     * migrationService stays null until run creates it, so an interrupt before that point only
     * does nothing.
     */
    public synchronized void interrupt() {
        if (null != migrationService) {
            LogHoUtil.error("---------手动中止任务---------", hoJobTmpTask.getId());
            migrationService.interrupt();
        }
    }

    @Override
    public void run() {
        LogHoUtil.info("==========开始数据迁移==========", hoJobTmpTask.getId());
        if (hoJobTmp.getMigrateTableWhere() != null && !hoJobTmp.getMigrateTableWhere().isEmpty()){
            LogHoUtil.info("---------自定义查询sql: " + hoJobTmp.getMigrateTableWhere(), hoJobTmpTask.getId());
        }
        try {
            RaDataSource source = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
            RaDataSource target = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
            // Tags this migration's logging with the task id under the LogUuid key so its lines
            // can be grouped.
            MdcKeyValue mdcKeyValue = new MdcKeyValue(MDC_KEY, String.valueOf(hoJobTmpTask.getId()));
            PropertiesConfiguration properties = buildConf(source, target);
            // Stored in the field so a concurrent interrupt call can reach the running service.
            migrationService = new MigrationService(properties);
            migrationService.setMdcKeyValue(mdcKeyValue);
            migrationService.run();
        } catch (Exception e) {
            LogHoUtil.error("迁移错误：" + e, hoJobTmpTask.getId());
        }finally {
            String key = String.format("%s-%s", hoJob.getId(), hoJobTmp.getId());
            dataMigrationMap.remove(key, this);

        }
        // Printed after both normal and failed runs, since the catch block swallows the exception.
        LogHoUtil.info("==========结束数据迁移==========", hoJobTmpTask.getId());
    }


    private PropertiesConfiguration buildConf(RaDataSource source, RaDataSource target) {
        PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();
        SourceDataSourceProperties sourceDataSourceProperties = new SourceDataSourceProperties();
        sourceDataSourceProperties.setUrl(source.getUrl());
        sourceDataSourceProperties.setDriverPath(source.getDriverPath());
        sourceDataSourceProperties.setUsername(source.getUserName());
        sourceDataSourceProperties.setDriverClassName(source.getDriver());
        sourceDataSourceProperties.setPassword(source.getUserPassword());
        sourceDataSourceProperties.setDataBaseType(source.getDatabaseType());
        sourceDataSourceProperties.setVersion(source.getVersion());
        // A missing or zero batch size falls back to 5000; a job set to 2000 gets a fetch size of
        // 2000.
        sourceDataSourceProperties.setFetchSize(hoJob.getBatchSize() != null && hoJob.getBatchSize() != 0 ?
                hoJob.getBatchSize().intValue() : 5000);
        // Same rule as the fetch size: null or 0 gives 5000.
        sourceDataSourceProperties.setStreamBatchSize(hoJob.getStreamBatchSize() != null && hoJob.getStreamBatchSize() != 0 ?
                hoJob.getStreamBatchSize().intValue() : 5000);
        sourceDataSourceProperties.setSourceSchema(hoJobTmp.getSrcSchemaName());
        sourceDataSourceProperties.setSourceTables(hoJobTmp.getSrcObjectName());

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

        // Global parameters use their default values; nothing from the job is copied into them.
        GlobalParamConfigProperties globalParamConfigProperties = new GlobalParamConfigProperties();
        propertiesConfiguration.setConfig(globalParamConfigProperties);
        propertiesConfiguration.setSource(sourceDataSourceProperties);
        propertiesConfiguration.setTarget(targetDataSourceProperties);
        propertiesConfiguration.setJobId(hoJob.getId());
        propertiesConfiguration.setJobTmpId(hoJobTmp.getId());
        propertiesConfiguration.setJobTmpTaskId(hoJobTmpTask.getId());
        propertiesConfiguration.setMigrateTableWhere(ExecDataMigrationRunnable.buildMigrateTableWhere(hoJobTmp, source));
        // A null stream flag is treated as false, so streaming only happens when it is explicitly
        // enabled.
        propertiesConfiguration.setMigrateTableStream(hoJobTmp.getMigrateTableStream() == null ? false : hoJobTmp.getMigrateTableStream());
        // Passed through unchanged and may be null.
        propertiesConfiguration.setMigrateTableStreamLowerLimit(hoJobTmp.getMigrateTableStreamLowerLimit());
        propertiesConfiguration.setDestField(hoJobTmp.getDestField());
        return propertiesConfiguration;
    }
}
