/*
 * Generic JDBC writer of migrated rows into a target table, which the products' write providers
 * extend. prepareWrite reads the target columns' JDBC types with an empty SELECT and keeps them in
 * columnTypeMap (and hands each column's type name, by 1-based position, back in the given map).
 * write inserts a batch through one prepared INSERT, running the JDBC batch every fetchSize rows
 * and committing once at the end; like the Xugu writer it stops on a cancelled job, marks the
 * written page for resumable concurrent reads and reports progress to the job's estimator and the
 * rate manager. Streamed records are a Xugu import format, so writeStream is not supported here.
 */
package com.pelvovex.service.watchDogs.data.common.provider.write;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.provider.AbstractCommonProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRateManager;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationService;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimator;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.MigrationRateSocketManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 默认表数据写入提供者
 */
public class DefaultTableDataWriteProvider extends AbstractCommonProvider implements TableDataWriteProvider {

    private static final Logger log = LoggerFactory.getLogger(DefaultTableDataWriteProvider.class);

    /**
     * Filled by getPrepareInsertTableSql with the quoted table, the quoted column list and one ?
     * placeholder per column, in that order.
     */
    private static final String PREPARED_INSERT_TABLE_TEMPLATE = "INSERT INTO %s ( %s ) VALUES ( %s )";

    /**
     * 目标模式名
     */
    protected String schemaName;

    /**
     * 目标表名
     */
    protected String tableName;

    /**
     * 目标字段名
     */
    protected List<String> fieldNames;

    /**
     * 目标字段名到字段类型的映射
     */
    protected Map<String, ColumnType> columnTypeMap = new HashMap<>();

    public DefaultTableDataWriteProvider(ProductFactoryProvider factoryProvider) {
        super(factoryProvider);
    }

    @Override
    public Map<String, ColumnType> prepareWrite(String schemaName, String tableName, List<String> fieldNames,
                                                Map<Integer, String> columnTypeNames) {
        // Kept for later write calls, which build their INSERT from schemaName and tableName, so
        // prepareWrite must run before write.
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.fieldNames = fieldNames;
        Map<String, ColumnType> typeMap = new HashMap<>();
        // 删除的字段没有目标字段名，不参与查询
        List<String> names = fieldNames.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (!names.isEmpty()) {
            // WHERE 1=2 returns no rows, but the result set's metadata still carries each selected
            // column's JDBC type, name, precision and scale.
            String sql = "SELECT " + names.stream().map(this::quoteName).collect(Collectors.joining(","))
                    + " FROM " + quoteSchemaTableName(schemaName, tableName) + " WHERE 1=2";
            try (Connection connection = getDataSource().getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                ResultSetMetaData metaData = rs.getMetaData();
                // Metadata column i matches names[i-1] because the SELECT lists the non-blank
                // names in that order.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    typeMap.put(names.get(i - 1), new ColumnType(metaData.getColumnType(i), metaData.getColumnTypeName(i),
                            metaData.getPrecision(i), metaData.getScale(i)));
                }
            } catch (SQLException e) {
                log.error("查询目标表字段类型失败, sql: {}", sql, e);
                // The failure is rethrown unchecked with the schema and table in the message, so
                // the caller does not get a partial type map.
                throw new RuntimeException("查询目标表" + schemaName + "." + tableName + "字段类型失败: " + e.getMessage(), e);
            }
        }
        // Replaces rather than merges, so a second prepareWrite drops types read for an earlier
        // table.
        this.columnTypeMap = typeMap;
        if (Objects.nonNull(columnTypeNames)) {
            // Walks the unfiltered list so keys keep the original 1-based positions; for
            // fieldNames [id, "", name] only keys 1 and 3 get type names, because the blank one
            // has no type.
            for (int i = 0; i < fieldNames.size(); i++) {
                ColumnType columnType = typeMap.get(fieldNames.get(i));
                if (Objects.nonNull(columnType)) {
                    columnTypeNames.put(i + 1, columnType.getTypeName());
                }
            }
        }
        return typeMap;
    }

    /**
     * <p> 写入数据</p>
     * <p> 返回写入的数据条数</p>
     */
    @Override
    public long write(WriterBatchDbData writerBatchDbData) throws SQLException, InterruptedException {
        List<Object[]> dataList = writerBatchDbData.getDataList();
        List<String> targetFields = writerBatchDbData.getTargetFields();
        Long jobTmpTaskId = writerBatchDbData.getJobTmpTaskId();
        int beginNum = writerBatchDbData.getBeginRowNum();
        int endNum = writerBatchDbData.getEndRowNum();
        // A non-positive fetch size falls back to the whole batch, and at least 1, so the modulo
        // below never divides by zero; with 2500 rows and fetchSize 1000 the batch runs after rows
        // 1000 and 2000, and the last 500 run after the loop.
        int fetchSize = writerBatchDbData.getFetchSize() > 0 ? writerBatchDbData.getFetchSize() : Math.max(dataList.size(), 1);

        int[] argTypes = new int[targetFields.size()];
        // A target field with no entry in columnTypeMap makes get return null and getType throw;
        // any such failure becomes the mismatch message below.
        try {
            for (int i = 0; i < targetFields.size(); i++) {
                argTypes[i] = columnTypeMap.get(targetFields.get(i)).getType();
            }
        } catch (Exception e) {
            throw new RuntimeException("源表与目标表字段不一致，请校正后再试。");
        }

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());
        LogHoUtil.info("开始插入数据:" + beginNum + " to " + endNum + ",时间:" + time, jobTmpTaskId);

        String sqlInsert = getPrepareInsertTableSql(targetFields);
        // Covers the whole call and is used only for the byte-rate report; batchStart below times
        // each JDBC batch for the estimator.
        long startTime = System.currentTimeMillis();
        MigrationTimeEstimator estimator = getEstimator(writerBatchDbData.getJobId());

        // Checked before the writing flag is set, so a job that is already cancelled leaves no
        // flag behind.
        checkInterrupt(writerBatchDbData);
        if (writerBatchDbData.isReadConcurrent()) {
            MigrationService.putIsWritingFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
        }
        try (Connection connection = getDataSource().getConnection()) {
            // The caller's auto-commit setting is saved so the finally block can restore it on the
            // connection.
            boolean autoCommit = connection.getAutoCommit();
            // With auto-commit off, every batch of this call belongs to one transaction and is
            // committed once, after the last batch.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sqlInsert)) {
                long recordCount = 0L;
                long batchStart = System.currentTimeMillis();
                for (int i = 0; i < dataList.size(); i++) {
                    Object[] row = dataList.get(i);
                    for (int j = 0; j < argTypes.length; j++) {
                        // Rows shorter than the target field list are padded with null, which
                        // setValue binds with setNull.
                        setValue(statement, j + 1, j < row.length ? row[j] : null, argTypes[j]);
                    }
                    statement.addBatch();
                    recordCount++;
                    if ((i + 1) % fetchSize == 0) {
                        statement.executeBatch();
                        reportProgress(estimator, jobTmpTaskId, batchStart, recordCount);
                        recordCount = 0L;
                        batchStart = System.currentTimeMillis();
                        // Cancellation is checked only at batch boundaries; the
                        // InterruptedException is caught below and rolls back the uncommitted
                        // batches.
                        checkInterrupt(writerBatchDbData);
                    }
                }
                if (recordCount > 0) {
                    statement.executeBatch();
                    reportProgress(estimator, jobTmpTaskId, batchStart, recordCount);
                }
                connection.commit();
                if (writerBatchDbData.isReadConcurrent()) {
                    // Set only after a successful commit, so a failed or cancelled write never
                    // marks its page as written.
                    MigrationService.putWriteFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
                }
            } catch (Exception e) {
                log.error("数据迁移，写数据时，发生异常", e);
                LogHoUtil.migrateDebug("写入数据发生异常，beginNum=" + beginNum, jobTmpTaskId);
                // Undoes every batch executed in this call, since nothing was committed before the
                // failure.
                connection.rollback();
                if (e instanceof InterruptedException) {
                    // Re-sets the thread's interrupt status before rethrowing, so callers up the
                    // stack can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw (InterruptedException) e;
                }
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                // Checked exceptions other than the two declared ones are wrapped so the method
                // signature holds.
                throw new RuntimeException(e);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } finally {
            // In finally so the writing flag is cleared on success, failure or cancellation; an
            // error here is swallowed so it cannot replace the exception already in flight.
            if (writerBatchDbData.isReadConcurrent()) {
                try {
                    MigrationService.removeIsWritingFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
                } catch (Exception ignore) {
                }
            }
        }

        long endTime = System.currentTimeMillis();
        MigrationRateManager migrationRateManager = SpringUtil.getBean(MigrationRateManager.class);
        MigrationRateSocketManager migrationRateSocketManager = SpringUtil.getBean(MigrationRateSocketManager.class);
        // Written bytes are only recorded when both beans are present and the task has subscribed
        // sessions; a null cache size counts as 0.
        if (migrationRateManager != null && migrationRateSocketManager != null
                && !migrationRateSocketManager.getSubscribedSessions(jobTmpTaskId).isEmpty()) {
            Long bytes = writerBatchDbData.getCacheBytes();
            migrationRateManager.addBytesWritten(jobTmpTaskId, startTime, endTime, bytes == null ? 0L : bytes);
        }
        // The count of rows handed in, not a count of affected rows returned by the driver.
        return dataList.size();
    }

    /**
     * 流式记录为虚谷IMPORT的字节格式，通用JDBC写入不支持
     */
    @Override
    public long writeStream(WriterBatchDbData writerBatchDbData) {
        // Always throws, naming the product type, for every target that does not override it.
        throw new UnsupportedOperationException("目标数据库" + getProductType() + "不支持流式写入，请关闭流式迁移后重试");
    }

    /**
     * 获取插入表的语句
     *
     * @param fieldNames 需要插入的字段
     * @return 返回插入语句
     */
    protected String getPrepareInsertTableSql(List<String> fieldNames) {
        // For fields [a, b, c] this gives INSERT INTO <quoted schema.table> ( <a>,<b>,<c> ) VALUES
        // ( ?,?,? ), with quoting done by the product type.
        return String.format(PREPARED_INSERT_TABLE_TEMPLATE,
                quoteSchemaTableName(schemaName, tableName),
                fieldNames.stream().map(this::quoteName).collect(Collectors.joining(",")),
                StringUtils.join(Collections.nCopies(fieldNames.size(), "?"), ","));
    }

    /**
     * Quoting is left to the product type so each database gets its own identifier syntax.
     */
    protected String quoteSchemaTableName(String schemaName, String tableName) {
        return getProductType().quoteSchemaTableName(schemaName, tableName);
    }

    protected String quoteName(String name) {
        return getProductType().quoteName(name);
    }

    /**
     * 按目标字段的JDBC类型绑定一个值
     */
    protected void setValue(PreparedStatement statement, int index, Object value, int type) throws SQLException {
        // Null is bound with the column's JDBC type, which some drivers need in order to type the
        // parameter.
        if (value == null) {
            statement.setNull(index, type);
            return;
        }
        switch (type) {
            // For these structured or driver-specific types no target type is passed, so the
            // driver maps the Java object itself.
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.REF:
            case Types.DATALINK:
            case Types.ROWID:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
                statement.setObject(index, value);
                break;
            default:
                // For all other types the driver is asked to convert the value to the column's
                // JDBC type.
                statement.setObject(index, value, type);
        }
    }

    /**
     * 任务被手动中断、线程池已终止或任务不存在时抛出中断异常
     */
    private void checkInterrupt(WriterBatchDbData writerBatchDbData) throws InterruptedException {
        // Looked up by the key jobId-jobTmpId; a missing entry counts as a cancelled job, the same
        // as a terminated pool or a set interrupt flag.
        ExecDataMigrationRunnable runnable = ExecDataMigrationRunnable.dataMigrationMap
                .get(writerBatchDbData.getJobId() + "-" + writerBatchDbData.getJobTmpId());
        if (ThreadHOPool.getIsTerminated() || Objects.isNull(runnable)
                || (Objects.nonNull(runnable.getMigrationService()) && runnable.getMigrationService().getInterrupt())) {
            throw new InterruptedException("手动中断任务");
        }
    }

    private MigrationTimeEstimator getEstimator(Long jobId) {
        MigrationTimeEstimatorManager estimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
        // A null estimator is allowed, and reportProgress then skips progress reporting.
        return Objects.isNull(estimatorManager) ? null : estimatorManager.getEstimator(jobId);
    }

    private void reportProgress(MigrationTimeEstimator estimator, Long jobTmpTaskId, long batchStart, long recordCount) {
        if (Objects.nonNull(estimator)) {
            // Both calls get the rows of one executed batch only, since recordCount is reset after
            // each report.
            estimator.updateRowProgress(batchStart, System.currentTimeMillis(), recordCount);
            estimator.refreshWriteTableRow(jobTmpTaskId, recordCount);
        }
    }
}
