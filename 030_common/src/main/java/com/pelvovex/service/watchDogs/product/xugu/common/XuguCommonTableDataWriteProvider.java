/*
 * Writes one batch of migrated rows into the target table and returns the batch's input row count,
 * either as JDBC batched inserts or as a streamed import. write looks up each target field's type
 * in columnTypeMap, binds every row through XuguCastUtils, runs the batch every fetchSize rows and
 * commits once at the end. Between batches it checks cancellation through ThreadHOPool and
 * ExecDataMigrationRunnable.dataMigrationMap, and it reports timing to the job's
 * MigrationTimeEstimator and byte counts to MigrationRateManager. In concurrent-read mode it sets
 * per-task write flags in MigrationService and clears them on every exit path. writeStream instead
 * opens an IMPORT statement and pushes pre-encoded byte records through driver methods reached by
 * reflection.
 */
package com.pelvovex.service.watchDogs.product.xugu.common;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.DefaultTableDataWriteProvider;
import com.pelvovex.service.watchDogs.data.common.provider.write.WriterBatchDbData;
import com.pelvovex.service.watchDogs.service.config.thread.ThreadHOPool;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRateManager;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationService;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimator;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationTimeEstimatorManager;
import com.pelvovex.service.watchDogs.service.horse.exec.ExecDataMigrationRunnable;
import com.pelvovex.service.watchDogs.service.horse.websocket.MigrationRateSocketManager;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XuguCommonTableDataWriteProvider extends DefaultTableDataWriteProvider {

    private static final Logger log = LoggerFactory.getLogger(XuguCommonTableDataWriteProvider.class);

    /**
     * Filled by getPrepareInsertTableSql with the quoted table, the quoted column list and one "?"
     * per column.
     */
    private static final String PREPARED_INSERT_TABLE_TEMPLATE = "INSERT INTO %s ( %s ) VALUES ( %s )";

    /**
     * Filled by writeStream with the quoted schema and table and the mode value 2.
     */
    private static final String IMPORT_INSERT_TABLE_TEMPLATE = "IMPORT APPEND TABLE %s FROM STREAM RECORDS DELIMITED BY NEWLINE FIELDS TERMINATED BY '' USE MODE %s";

    protected XuguCommonTableDataWriteProvider(ProductFactoryProvider factoryProvider) {

        super(factoryProvider);
    }

    /**
     * <p> 写入数据</p>
     * <p> 返回写入的数据条数</p>
     *
     */
    @Override
    public long write(WriterBatchDbData writerBatchDbData) throws SQLException, InterruptedException {

        // The fields are read once up front, so the logs, the flags and the estimator all use the
        // same task id, row range, fetch size and byte count.
        List<Object[]> dataList = writerBatchDbData.getDataList();
        List<String> fieldNames = writerBatchDbData.getTargetFields();
        Long jobTmpTaskId = writerBatchDbData.getJobTmpTaskId();
        int beginNum = writerBatchDbData.getBeginRowNum();
        int endNum = writerBatchDbData.getEndRowNum();
        int fetchSize = writerBatchDbData.getFetchSize();
        Long bytes = writerBatchDbData.getCacheBytes();
        String productType = writerBatchDbData.getProductType();

        // These are parallel arrays indexed by field position and reused for every row, so the
        // target field order must match the value order inside each Object[] row.
        int[] argTypes = new int[fieldNames.size()];
        int[] argPrecisions = new int[fieldNames.size()];
        String[] argTypeNames = new String[fieldNames.size()];

        try{
            for (int i = 0; i < fieldNames.size(); i++) {
                String col = fieldNames.get(i);
                // A field that is missing from columnTypeMap yields null here, and the resulting
                // exception is turned into the "fields differ between source and target" error
                // before any connection is opened.
                argTypes[i] = columnTypeMap.get(col).getType();
                argPrecisions[i] = columnTypeMap.get(col).getPrecision();
                argTypeNames[i] = columnTypeMap.get(col).getTypeName();
            }
        } catch (Exception e){
            throw new RuntimeException("源表与目标表字段不一致，请校正后再试。");
        }


		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());
		LogHoUtil.info("开始插入数据:" + beginNum + " to " + endNum + ",时间:" + time, jobTmpTaskId);

        // 获取插入语句
        String sqlInsert = getPrepareInsertTableSql(fieldNames);

        long startTime = System.currentTimeMillis();
        MigrationTimeEstimatorManager estimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
        MigrationTimeEstimator estimator = estimatorManager.getEstimator(writerBatchDbData.getJobId());

        // Auto-commit is off, so all batches of this call become visible together at the commit in
        // finally.
        Connection connection = getDataSource().getConnection();
		connection.setAutoCommit(false);

        try (PreparedStatement statement = connection.prepareStatement(sqlInsert)) {

            // The key is "jobId-jobTmpId". A missing runnable, a terminated pool or a set
            // interrupt flag aborts the call before any row is bound.
            ExecDataMigrationRunnable execDataMigrationRunnable = ExecDataMigrationRunnable.dataMigrationMap.get(writerBatchDbData.getJobId() + "-" + writerBatchDbData.getJobTmpId());
            if (ThreadHOPool.getIsTerminated() || Objects.isNull(execDataMigrationRunnable) || execDataMigrationRunnable.getMigrationService().getInterrupt()) {
                throw new InterruptedException("手动中断任务");
            }

			if (writerBatchDbData.isReadConcurrent()) {
				// Marks this writeIndex as currently writing. The finally block removes the mark
				// whatever the outcome.
				MigrationService.putIsWritingFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
			}
			long recordCount = 0L;
            for (int i = 0; i < dataList.size(); i++) {
                // 数据格式转换
               	XuguCastUtils.castByType(statement, argTypes, argPrecisions, argTypeNames, dataList.get(i), productType, i + 1);
                statement.addBatch();
				recordCount++;

                // fetchSize must be positive, because zero makes the modulo throw. With fetchSize
                // 1000 and 2500 rows, batches run at i=999 and i=1999, and the last 500 rows run
                // at the final executeBatch. recordCount resets each time, so the estimator
                // receives per-batch counts.
                if ((i + 1) % fetchSize == 0) {
					long batchInsertStart = System.currentTimeMillis();
                    statement.executeBatch();
					if (writerBatchDbData.isReadConcurrent()) {
						MigrationService.putWriteFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
					}
					long batchInsertEnd = System.currentTimeMillis();

					if (Objects.nonNull(estimator)) {
						estimator.updateRowProgress(batchInsertStart, batchInsertEnd, recordCount);
						estimator.refreshWriteTableRow(jobTmpTaskId, recordCount);
					}
					recordCount = 0L;
                }
            }
			long batchInsertStart = System.currentTimeMillis();
            // This flushes the remainder. When the row count is an exact multiple of fetchSize,
            // the batch here is empty and the estimator receives 0.
            statement.executeBatch();
			if (writerBatchDbData.isReadConcurrent()) {
				MigrationService.putWriteFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
			}
			long batchInsertEnd = System.currentTimeMillis();

			if (Objects.nonNull(estimator)) {
				estimator.updateRowProgress(batchInsertStart, batchInsertEnd, recordCount);
				estimator.refreshWriteTableRow(jobTmpTaskId, recordCount);
			}
			long endTime = System.currentTimeMillis();

			MigrationRateManager migrationRateManager = SpringUtil.getBean(MigrationRateManager.class);
			MigrationRateSocketManager migrationRateSocketManager = SpringUtil.getBean(MigrationRateSocketManager.class);
			// Bytes are recorded only while some websocket session subscribes to this task. The
			// interval runs from before the connection was taken to after the last batch.
			if (migrationRateManager != null && migrationRateSocketManager != null && !migrationRateSocketManager.getSubscribedSessions(jobTmpTaskId).isEmpty()) {
				migrationRateManager.addBytesWritten(jobTmpTaskId, startTime, endTime, bytes);
			}
        } catch (Exception e) {

			log.error("数据迁移，写数据时，发生异常", e);
			LogHoUtil.migrateDebug("写入数据发生异常，beginNum=" + beginNum, writerBatchDbData.getJobTmpTaskId());
			// For the two driver error codes, or for an interruption, the connection is closed and
			// cancellation is checked again. If the job was cancelled, the write flag is cleared,
			// the thread's interrupt status is restored and an InterruptedException replaces the
			// original error. Otherwise the error is wrapped below.
			if (StringUtils.contains(e.getMessage(), "[E50020]") || StringUtils.contains(e.getMessage(), "[E50022]") || e instanceof InterruptedException) {


				connection.close();

                ExecDataMigrationRunnable execDataMigrationRunnable = ExecDataMigrationRunnable.dataMigrationMap.get(writerBatchDbData.getJobId() + "-" + writerBatchDbData.getJobTmpId());
                if (ThreadHOPool.getIsTerminated() || Objects.isNull(execDataMigrationRunnable) || execDataMigrationRunnable.getMigrationService().getInterrupt()) {
					if (writerBatchDbData.isReadConcurrent()) {
						try {
							MigrationService.removeIsWritingFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
						} catch (Exception ignore) {
						}
					}
					Thread.currentThread().interrupt();
                    throw new InterruptedException("手动中断任务");
                }
            } else {
				// Any other failure rolls back, restores auto-commit and closes the connection
				// before it is rethrown.
				if (!connection.isClosed()) {
					try {
						connection.rollback();
						connection.setAutoCommit(true);
					} finally {
						connection.close();
					}
				}
            }
			throw new RuntimeException(e);
        } finally {
			// Clearing the flag is best effort: any exception it raises is discarded so that the
			// commit and close still run.
			if (writerBatchDbData.isReadConcurrent()) {
				try {
					MigrationService.removeIsWritingFlag(jobTmpTaskId, writerBatchDbData.getWriteIndex());
				} catch (Exception ignore) {
				}
			}
			if (!connection.isClosed()) {
				try {
					connection.commit();
					connection.setAutoCommit(true);
				} finally {
					connection.close();
				}
			}
		}

        // This is the size of the input list, not the update counts the driver reports.
        return dataList.size();
    }

    /**
     * <p> 批量文件形式插入</p>
     * <p> 返回写入的数据条数</p>
     * @param writerBatchDbData 写入数据
     */
    @Override
    public long writeStream(WriterBatchDbData writerBatchDbData) {

        // The streaming path has no cancellation check and sets no write flags. It only reports
        // elapsed time to the job's estimator.
        MigrationTimeEstimatorManager estimatorManager = SpringUtil.getBean(MigrationTimeEstimatorManager.class);
        MigrationTimeEstimator estimator = estimatorManager.getEstimator(writerBatchDbData.getJobId());

        List<byte[]> dataList = writerBatchDbData.getDataStreamList();
        Long jobTmpTaskId = writerBatchDbData.getJobTmpTaskId();
        int beginNum = writerBatchDbData.getBeginRowNum();
        int endNum = writerBatchDbData.getEndRowNum();


        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date());

        LogHoUtil.info("开始插入数据:" + beginNum + " to " + endNum + ",时间:" + time, jobTmpTaskId);


        // 获取插入语句
        String sqlInsert = IMPORT_INSERT_TABLE_TEMPLATE;
        String insertTable = quoteSchemaTableName(schemaName, tableName);
        sqlInsert = String.format(sqlInsert, insertTable, 2);
        // Try-with-resources closes the connection and the statement, and no explicit commit is
        // issued on this path.
        try (Connection connection = getDataSource().getConnection()) {

			try (Statement statement = connection.createStatement();) {
				// This opens the import. The records themselves then go through methods on the
				// driver's concrete statement class. getDeclaredMethod finds only methods declared
				// on that exact class, so a different driver class raises NoSuchMethodException,
				// which is wrapped below.
				statement.execute(sqlInsert);

				// 使用反射调用 sendTaskNum 方法
				Class<?> statementClass = statement.getClass();
				Method sendTaskNumMethod = statementClass.getDeclaredMethod("sendTaskNum", long.class);
				sendTaskNumMethod.setAccessible(true);
				// sendTaskNum receives 0 before any record is streamed.
				sendTaskNumMethod.invoke(statement, 0);

				Method executeStreamMethod = statementClass.getDeclaredMethod("executeStream", byte[].class);
				executeStreamMethod.setAccessible(true);

				Method flushMethod = statementClass.getDeclaredMethod("flush");
				flushMethod.setAccessible(true);

				long startTime = System.currentTimeMillis();
				// Each byte[] is sent in list order, and flush is called once after the last one.
				for (byte[] columnValue : dataList) {
					executeStreamMethod.invoke(statement, columnValue);
				}
				flushMethod.invoke(statement);
				long endTime = System.currentTimeMillis();

				if (Objects.nonNull(estimator)) {
					// The number of byte arrays is passed as the row count.
					estimator.updateRowProgress(startTime, endTime, (long) dataList.size());
				}
			}
        } catch (Exception e) {
            // Failures inside invoked methods arrive as InvocationTargetException, so the driver's
            // own message sits in the cause and is written to the task log before rethrow.
            Throwable cause = e.getCause();
            if (cause != null) {
                LogHoUtil.error(cause.getMessage(), jobTmpTaskId);
            }
            throw new RuntimeException(e);
        }

        return dataList.size();
    }


    /**
     * 获取插入表的语句
     *
     * @param fieldNames 需要插入的字段
     * @return 返回插入语句
     */
    protected String getPrepareInsertTableSql(List<String> fieldNames) {
        // 拼接不同部分
        String insertTable = quoteSchemaTableName(schemaName, tableName);
        // For fields [a, b], the join uses "`,`" as separator and the outer quoteName wraps the
        // whole list. This gives INSERT INTO `s`.`t` ( `a`,`b` ) VALUES ( ?,? ).
        return String.format(PREPARED_INSERT_TABLE_TEMPLATE,
                insertTable,
                quoteName(StringUtils.join(fieldNames, quoteName(","))),
                StringUtils.join(Collections.nCopies(fieldNames.size(), "?"), ","));
    }


	protected String quoteSchemaTableName(String schemaName, String tableName) {

		// The schema and the table are backquoted separately, and the dot between them stays
		// unquoted.
		String QUOTATION_MARK = "`";
		return QUOTATION_MARK + schemaName + QUOTATION_MARK + "." + QUOTATION_MARK + tableName + QUOTATION_MARK;
	}

	public String quoteName(String s) {

		String QUOTATION_MARK = "`";
		return QUOTATION_MARK + s + QUOTATION_MARK;
	}
}
