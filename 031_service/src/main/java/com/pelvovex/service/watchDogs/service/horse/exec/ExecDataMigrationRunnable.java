/*
 * Runs one data migration for a job and template pair, either fresh or resuming earlier progress.
 * The constructor registers the instance in dataMigrationMap under "jobId-templateId", and run()
 * removes that entry in its finally block. interrupt() lets another thread stop the work by
 * forwarding to the MigrationService once run() has created it. run() logs any custom WHERE
 * clause, loads the source and target connection records, builds a PropertiesConfiguration,
 * configures the MigrationService with the MDC value and the resume flag, and runs it. Failures
 * are logged and rethrown as RuntimeException.
 */
package com.pelvovex.service.watchDogs.service.horse.exec;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.entity.database.GlobalParamConfigProperties;
import com.pelvovex.service.watchDogs.common.entity.database.SourceDataSourceProperties;
import com.pelvovex.service.watchDogs.common.entity.database.TargetDataSourceProperties;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationService;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PropertiesConfiguration;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecDataMigrationRunnable implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(ExecDataMigrationRunnable.class);
    /**
     * Keyed "jobId-templateId", for example "12-4" for job 12 and template 4. An entry lives from
     * construction until the end of run().
     */
    public final static ConcurrentHashMap<String, ExecDataMigrationRunnable> dataMigrationMap = new ConcurrentHashMap<>();
    public final static ConcurrentHashMap<String, Boolean> isFirstStartMap = new ConcurrentHashMap<>();
    private static final String MDC_KEY = "LogUuid";

    //rabbit
    private RaDataSourceService raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
    /**
     * Written by run() and read by interrupt() and getMigrationService(). It is null until run()
     * reaches the construction step.
     */
    private volatile MigrationService migrationService;

    //任务
    private HoJob hoJob;
    private HoJobTmp hoJobTmp;
    //任务执行的信息
    private HoJobTmpTask hoJobTmpTask;
    //是不是继续执行。
    private Boolean isResume;


    /**
     * Starts a fresh migration by delegating with resume set to FALSE.
     */
    public ExecDataMigrationRunnable(HoJob hoJob, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask) {
        this(hoJob, hoJobTmp, hoJobTmpTask, Boolean.FALSE);
    }

    public ExecDataMigrationRunnable(HoJob hoJob, HoJobTmp hoJobTmp, HoJobTmpTask hoJobTmpTask, Boolean isResume) {
        this.hoJob = hoJob;
        this.hoJobTmp = hoJobTmp;
        this.hoJobTmpTask = hoJobTmpTask;
        this.isResume = isResume;
        String key = String.format("%s-%s", hoJob.getId(), hoJobTmp.getId());
        // Registration happens here, before run() is called.
        dataMigrationMap.put(key, this);
    }

    /**
     * Synchronized on this instance. If run() has not yet created the service, the call only
     * returns; the request is not stored for later.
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
        String migrateTableWhere = hoJobTmp.getMigrateTableWhere();
        //如果有自定义查询 就记录一下sql
        if (null != migrateTableWhere && !migrateTableWhere.isEmpty()) {
            LogHoUtil.info("---------自定义查询sql: " + migrateTableWhere, hoJobTmpTask.getId());
        }
        try {
            //哪个库叫什么来自rabbit配置
            RaDataSource source = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
            RaDataSource target = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());

            // The task id becomes the MDC value, so each migration's log lines can be told apart.
            MdcKeyValue mdcKeyValue = new MdcKeyValue(MDC_KEY, String.valueOf(hoJobTmpTask.getId()));

            PropertiesConfiguration properties = buildConf(source, target);

            //初始化类
            migrationService = new MigrationService(properties);
            migrationService.setMdcKeyValue(mdcKeyValue);
            migrationService.setResume(isResume);
            migrationService.run();

        } catch (Exception e) {
            LogHoUtil.error("迁移错误：" + e, hoJobTmpTask.getId());
            // Wrapped because run() cannot throw checked exceptions. The failure reaches the
            // executing thread or executor. The finally block still runs first.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure. The key is rebuilt in the same format as in the
            // constructor.
            String key = String.format("%s-%s", hoJob.getId(), hoJobTmp.getId());
            dataMigrationMap.remove(key, this);
        }
        // Reached only on success, because the catch block rethrows.
        LogHoUtil.info("==========结束数据迁移==========", hoJobTmpTask.getId());
    }

    /**
     * Builds the migration configuration from the connection records, the job's batch sizes and
     * the template's schema, table, filter and stream settings.
     */
    private PropertiesConfiguration buildConf(RaDataSource source, RaDataSource target) {
        PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();

        SourceDataSourceProperties sourceDataSourceProperties = new SourceDataSourceProperties();
        sourceDataSourceProperties.setUrl(source.getUrl());
        sourceDataSourceProperties.setDriverPath(source.getDriverPath());
        sourceDataSourceProperties.setUsername(source.getUserName());
        sourceDataSourceProperties.setDriverClassName(source.getDriver());
        sourceDataSourceProperties.setPassword(source.getUserPassword());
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
        propertiesConfiguration.setJobTmpId(hoJobTmp.getId());
        propertiesConfiguration.setJobTmpTaskId(hoJobTmpTask.getId());
        propertiesConfiguration.setMigrateTableWhere(buildMigrateTableWhere(hoJobTmp, source));
        // Null counts as false, so only an explicit TRUE turns streaming on.
        propertiesConfiguration.setMigrateTableStream(hoJobTmp.getMigrateTableStream() != null && hoJobTmp.getMigrateTableStream());
        propertiesConfiguration.setMigrateTableStreamLowerLimit(hoJobTmp.getMigrateTableStreamLowerLimit());
        propertiesConfiguration.setDestField(hoJobTmp.getDestField());
        return propertiesConfiguration;
    }

    /**
     * The source query of a table's data step, used by the migration and the data check alike.
     * sqlType为1时保存的是where条件，按源库类型引用拼成整条查询；否则为整条查询，原样传递（可为空）
     */
    static String buildMigrateTableWhere(HoJobTmp hoJobTmp, RaDataSource source) {
        String where = hoJobTmp.getMigrateTableWhere();
        if (Objects.equals(hoJobTmp.getSqlType(), 1) && StrUtil.isNotBlank(where)) {
            where = "select * from " + ProductTypeEnum.getProductTypeName(source.getDatabaseType())
                    .quoteSchemaTableName(hoJobTmp.getSrcSchemaName(), hoJobTmp.getSrcObjectName()) + " where " + where;
        }
        return where;
    }

    /**
     * Returns null until run() has created the service.
     */
    public MigrationService getMigrationService() {
        return migrationService;
    }
}
