/*
 * Resets and reruns a migration assessment, lists a source database's schemas, and bulk-loads
 * schema rows into a temporary table. Assessments and data sources are read through MyBatis
 * mappers. The temporary tables are named from the assessment id. Reloading checks the assessment,
 * empties both of its temp tables, resets its progress and times, saves it and then calls
 * loadAssessment. The batch insert does not use the mappers: it opens a connection from a pool
 * built with a XUGUDB driver file and commits on that connection itself.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.MigrationEnum;
import com.pelvovex.service.watchDogs.common.type.MigrationProgressEnum;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.MigrationAssessmentService;
import com.pelvovex.service.watchDogs.data.model.MigrationAssessment;
import com.pelvovex.service.watchDogs.data.model.MigrationTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.custom.MigrationAssessmentCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MigrationAssessmentMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaDataSourceMapper;
import com.pelvovex.service.watchDogs.service.config.DataSourceConfig;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import javax.sql.DataSource;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MigrationAssessmentServiceImpl extends GenericServiceImpl<MigrationAssessment, Long, MigrationAssessmentMapper> implements MigrationAssessmentService {

    @Autowired
    private MigrationAssessmentMapper migrationAssessmentMapper;

    @Autowired
    private RaDataSourceMapper raDataSourceMapper;

    @Autowired
    private MigrationAssessmentCustomMapper migrationAssessmentCustomMapper;

    @Autowired
    private RaDriverLoadService raDriverLoadService;

    @Autowired
    private DataSourceConfig dataSourceConfig;

    /**
     * Writes every MigrationTmp row into tempTableName with one prepared statement, tagging each
     * row with the SCHEMA enum name, and commits once at the end, so a failure inside the loop
     * leaves none of the rows written.
     */
    private void batchInsertCopySchema(String tempTableName, List<MigrationTmp> migrationTmpList){
        String schema = MigrationEnum.SCHEMA.name();
        String XUGUDB_TYPE = "XUGUDB";
        String DRIVER_VERSION = "xugu-12.1";
        try {
            // valueOf needs an enum constant spelled exactly XUGUDB; otherwise it throws
            // IllegalArgumentException, which the outer catch wraps like any other failure.
            ProductTypeEnum supportDbType = ProductTypeEnum.valueOf(XUGUDB_TYPE);
            File usedDriver = raDriverLoadService.getVersionDriverFile(supportDbType.getType(), DRIVER_VERSION);
            String driverPath = usedDriver.getAbsolutePath();
            // The pool is keyed by the driver file path and the configured URL and credentials,
            // and the connection taken from it is closed by try-with-resources.
            DataSource baseDataSource = DbPoolManager.getDbPool(driverPath, dataSourceConfig.getDriverClassName(), dataSourceConfig.getUrl(), dataSourceConfig.getUsername(), dataSourceConfig.getPassword(), ProductTypeEnum.XUGUDB.getType(), ProductTypeEnum.XUGUDB.getVersion());

            String insert_temp_table_sql = "INSERT INTO " + tempTableName + " ( TYPE, SRC_SCHEMA_NAME,CHARACTER_SET,SORTING_RULES,OCCUPIES_SPACE,SCHEMA_TAG) VALUES (?,?,?,?,?,?);";
            try (Connection conn = baseDataSource.getConnection()) {
                // Auto-commit is turned off so the batches sent every 800 rows stay uncommitted
                // until the single commit below.
                conn.setAutoCommit(false);
                try (PreparedStatement preparedStatement = conn.prepareStatement(insert_temp_table_sql)) {
                    for (int i = 0; i < migrationTmpList.size(); i++) {
                        MigrationTmp migrationTmp = migrationTmpList.get(i);
                        copySchemaAssessmentInfo(preparedStatement, migrationTmp, schema);
                        preparedStatement.addBatch();
                        // 每 800 条执行一次批处理
                        if ((i + 1) % 800 == 0) {
                            preparedStatement.executeBatch();
                        }
                    }
                    // 提交剩余数据
                    preparedStatement.executeBatch();
                    // For example, 1700 rows send batches of 800 at i = 799 and i = 1599, then
                    // this call sends the last 100 before the commit.
                    conn.commit();
                } catch (SQLException e) {
                    // The rollback undoes the batches already sent, and rethrowing lets the outer
                    // catch wrap the error in a RuntimeException.
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("批量插入schema信息时失败", e);
        }
    }
    

    /**
     * Rolls back on any Exception, so an exception from loadAssessment also undoes the temp-table
     * deletes and the progress reset, as far as those mapper calls share this transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> reloadAssessment(Long id, Long userId) {
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("评估未找到");
        }
        if (migrationAssessment.getRaDataSourceId() == null) {
            return ResultResponse.failed("请先连接源数据库");
        }
        if (migrationAssessment.getSchemas().isEmpty()) {
            return ResultResponse.failed("请先选择评估范围");
        }
        //  删除逻辑
        String replace = "MIGRATION_TEMP_" + migrationAssessment.getId();
        // The names are built from the id, so a positive id such as 42 gives MIGRATION_TEMP_42 and
        // passes. A negative id fails the check because of its minus sign, and so does a null id,
        // which appears as lowercase "null".
        if (!replace.matches("^[A-Z0-9_]+$")) {
            return ResultResponse.failed("临时表名非法");
        }
        String replaceIncompatible = "MIGRATION_COMPATIBLE_TEMP_" + migrationAssessment.getId();
        if (!replaceIncompatible.matches("^[A-Z0-9_]+$")) {
            return ResultResponse.failed("不兼容临时表名非法");
        }
        // Both names passed the pattern check above before they reach removeTmpData.
        migrationAssessmentCustomMapper.removeTmpData(replace);
        migrationAssessmentCustomMapper.removeTmpData(replaceIncompatible);
        migrationAssessment.setCurrentProgress(MigrationProgressEnum.SELECT_SCHEMA.getType());
        migrationAssessment.setBeginTime(null);
        migrationAssessment.setEndTime(null);
        migrationAssessmentCustomMapper.updateById(migrationAssessment);
        // Runs only after the reset is saved, so loading starts from the SELECT_SCHEMA stage with
        // no begin or end time.
        this.loadAssessment(id, userId);
        return ResultResponse.success();
    }

    @Override
    public ResultResponse<?> getSourceSchema(Long id) {
        // 1. 获取迁移评估任务
        MigrationAssessment migrationAssessment = migrationAssessmentMapper.selectByPrimaryKey(id);
        if (migrationAssessment == null) {
            return ResultResponse.failed("评估未找到");
        }
        // A missing data source row returns a failure response before any metadata connection is
        // attempted.
        RaDataSource raDataSource = raDataSourceMapper.selectByPrimaryKey(migrationAssessment.getRaDataSourceId());
        if (raDataSource == null) {
            return ResultResponse.failed("数据源不存在");
        }
        MigrationAssessmentMetaDataService metaDataService = null;
        try {
            metaDataService = getMetaDataService(migrationAssessment.getRaDataSourceId());
            return ResultResponse.success(metaDataService.getSourceSchema());
        } catch (SQLException | InterruptedException e) {
            // The checked SQL and interrupt exceptions become unchecked, so the caller gets an
            // exception rather than a failed ResultResponse.
            throw new RuntimeException(e);
        }
    }

}
