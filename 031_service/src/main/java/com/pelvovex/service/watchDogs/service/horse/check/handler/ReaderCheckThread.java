/*
 * Streams a whole table for one side of a check and hands it to the shared CheckChannel in batches
 * of checkSize rows. Each row is normalised per database product, turned into strings and keyed by
 * the SHA-256 of their concatenation. Before adding each full batch, the reader waits on the
 * Phaser so both sides publish in step, and it stops with an error if the check thread has
 * terminated the Phaser. The remaining rows are added at the end and the side is marked finished.
 * A finally block always closes the result set wrapper, marks the side finished and leaves the
 * Phaser, even on failure. setPhaser must be called before doProcess.
 */
package com.pelvovex.service.watchDogs.service.horse.check.handler;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultSetWrapper;
import com.pelvovex.service.watchDogs.common.entity.database.DataSourceProperties;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.DataUtils;
import com.pelvovex.service.watchDogs.common.util.DatabaseAwareUtils;
import com.pelvovex.service.watchDogs.common.util.HashUtils;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.data.common.provider.ProductFactoryProvider;
import com.pelvovex.service.watchDogs.data.common.provider.ProductProviderFactory;
import com.pelvovex.service.watchDogs.data.common.provider.query.TableDataQueryProvider;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.check.entity.ReaderCheckParam;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckChannel;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckValue;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.task.TaskProcessor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分批读取数据库表里的数据，写入校验通道
 */
public class ReaderCheckThread extends TaskProcessor<ReaderTaskResult> {
    private static final Logger log = LoggerFactory.getLogger(ReaderCheckThread.class);
    private final CheckChannel checkChannel;
    private ReaderCheckParam checkParam;
    /**
     * Shared with the other reader and the check thread. The check thread force-terminates it on
     * failure, and this reader then stops at its isTerminated checks.
     */
    private Phaser phaser;

    public ReaderCheckThread(ReaderCheckParam checkParam) {
        this.checkParam = checkParam;
        this.checkChannel = checkParam.getCheckChannel();
        // Copied from the param so every log call in this reader carries the task id.
        this.jobTmpTaskId = checkParam.getHoJobTmpTaskId();
    }

    @Override
    protected ReaderTaskResult doProcess() {
        try {
            if (checkParam.getSrc()) {
                LogHoUtil.info("源端开始读取校验数据。", jobTmpTaskId);
            } else {
                LogHoUtil.info("目标端开始读取校验数据。", jobTmpTaskId);
            }

            DataSourceProperties dataSourceProperties = checkParam.getDataSourceProperties();
            final DataSource dataSource = DbPoolManager.getDbPool(dataSourceProperties.getDriverPath(), dataSourceProperties.getDriverClassName(), dataSourceProperties.getUrl(), dataSourceProperties.getUsername(),
                    dataSourceProperties.getPassword(), dataSourceProperties.getDataBaseType(), dataSourceProperties.getVersion());
            ProductFactoryProvider sourceFactoryProvider = ProductProviderFactory.newProvider(DatabaseAwareUtils.getProductTypeByDataSource(dataSource), dataSource);

            final TableDataQueryProvider sourceQuerier = sourceFactoryProvider.createTableDataQueryProvider();

            List<String> by = checkParam.getColumnDescriptions();
            sourceQuerier.setQueryFetchSize(checkParam.getCheckSize().intValue());
            ResultSetWrapper srs = null;
            // Used only to number the batches printed to the console. For example, the third full
            // batch on the source side prints "源端:第3批".
            AtomicInteger atomicInteger = new AtomicInteger();
            // When type is true the query is built without the column list. Otherwise the
            // configured columns are passed.
            if (checkParam.getType()) {
                srs = sourceQuerier.queryTableData(checkParam.getShemaName(), checkParam.getTableName(), null, null, null);
            } else {
                srs = sourceQuerier.queryTableData(checkParam.getShemaName(), checkParam.getTableName(), by, by, null);
            }
            try (final ResultSet resultSet = srs.getResultSet()) {
                //get column descriptions metadata
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                HashMap<String, CheckValue> checkMap = new HashMap<String, CheckValue>();
                // Counter used to make keys unique, only when the row text is exactly "null".
                Integer count = 1;
                while (resultSet.next()) {
                    checkInterrupt();
                    final Object[] record;
                    // With type true the record holds every returned column. Otherwise it is sized
                    // to the configured column list.
                    if (checkParam.getType()) {
                        record = new Object[columnCount];
                    } else {
                        record = new Object[by.size()];
                    }
                    StringBuilder key = new StringBuilder();
                    for (int i = 1; i <= columnCount; i++) {
                        Object object = resultSet.getObject(i);
                        try {
                            ProductTypeEnum type = sourceQuerier.getProductType();
                            switch (type) {
                                case GAUSS:
                                    object = DataUtils.processColumnForGauss(resultSet, i, object, 1);
                                    break;
                                case MYSQL:
                                    object = DataUtils.processColumnForMysql(resultSet, i, object, 1);
                                    break;
                                case XUGUDB:
                                    object = DataUtils.processColumnForXUGUDB(resultSet, i, object, 1);
                                    break;
                                case DB2:
                                    object = DataUtils.processColumnForDB2(resultSet, i, object, 1);
                                    break;
                                case DM:
                                case ORACLE:
                                    object = DataUtils.processColumnForDmOrOracle(resultSet, i, object, 1);
                                    break;
                                case OPENGAUSS:
                                case KINGBASE:
                                    object = DataUtils.processColumnForOpenGaussKingbaseOrPostgresql(resultSet, i, object, 1, new HashMap<>());
                                    break;
                                case POSTGRESQL:
                                    object = DataUtils.jobOpenGaussKingbaseOrPostgresql(resultSet, i, object, 1, new HashMap<>());
                                    break;
                            }
                            record[i - 1] = object;
                        } catch (Exception e) {
                            LogHoUtil.error(e.toString(), jobTmpTaskId);
                            log.warn("!!! Read data from table use function ResultSet.getObject() error", e);
                            record[i - 1] = null;
                            throw new RuntimeException(e);
                        }
                    }
                    // A non-empty array always yields a non-empty list, even when every value is
                    // null, so each row is stored.
                    if (CollectionUtil.isNotEmpty(Arrays.asList(record))) {
                        String[] stringArray = Arrays.stream(record)
                                .map(obj -> obj == null ? null : obj.toString())
                                .toArray(String[]::new);

                        for (int i = 0; i < record.length; i++) {
                            key.append(stringArray[i] == null ? "null" : stringArray[i].length() + ":" + stringArray[i]);
                        }
                        String keys = null;
                        if (checkParam.getType()) {
                            keys = key.toString();
                        } else {
                            // 如果拼接后的字符串是"null",用计数器生成唯一键
                            if (key.toString().equals("null")) {
                                keys = count + key.toString();
                                count++;
                            } else {
                                keys = key.toString();
                            }
                        }
                        checkMap.put(HashUtils.digestBySHA256(keys), new CheckValue(stringArray));

                        // Order matters here: the thread waits at the barrier first and adds the
                        // full batch only after the other parties arrive. A new batch then starts
                        // from an empty map.
                        if (checkMap.size() >= checkParam.getCheckSize()) {
                            if (checkParam.getSrc()) {
                                System.out.println("源端:第" + atomicInteger.incrementAndGet() + "批");
                            } else {
                                System.out.println("目标端:第" + atomicInteger.incrementAndGet() + "批");
                            }
                            // A terminated phaser means the check thread has given up. Throwing
                            // here stops reading instead of adding more data.
                            if (!phaser.isTerminated()) {
                                phaser.arriveAndAwaitAdvance();
                            } else {
                                throw new RuntimeException("线程终止");
                            }
                            checkChannel.add(checkMap, checkParam.getSrc(), true);
                            checkMap.clear();
                        }
                    }
                }

                // Leftover rows below checkSize still wait at the barrier, unless the phaser is
                // terminated, in which case the read is aborted.
                if (!checkMap.isEmpty()) {
                    if (phaser.isTerminated()) {
                        throw new RuntimeException("线程终止");
                    }
                    phaser.arriveAndAwaitAdvance();
                }
                // The final add runs even when the map is empty, and is followed by marking this
                // side as finished.
                checkChannel.add(checkMap, checkParam.getSrc(), true);
                checkChannel.finishRead(checkParam.getSrc());
                checkMap.clear();
                if (checkParam.getSrc()) {
                    LogHoUtil.info("源端读取校验数据完成。", jobTmpTaskId);
                } else {
                    LogHoUtil.info("目标端读取校验数据完成。", jobTmpTaskId);
                }
            } catch (Exception e) {
                LogHoUtil.error("读取数据||处理数据异常：\n" + e, jobTmpTaskId);
                throw new RuntimeException((checkParam.getSrc() ? "源端:" : "目标端:") + "线程终止1:" + e.getMessage());
            } finally {
                // Runs on success and failure alike: it closes the wrapper, clears the digest
                // state and marks the side finished, so the check thread does not wait on a reader
                // that died.
                srs.close();
                HashUtils.clearDigest();
                checkChannel.finishRead(checkParam.getSrc());
                // Deregistering lowers the party count that keeps the check loop running. A null
                // phaser skips this step.
                if (null != phaser) {
                    phaser.arriveAndDeregister();
                }
            }
        } catch (Exception e) {
            LogHoUtil.error("读取数据||处理数据异常：\n" + e, jobTmpTaskId);
            throw new RuntimeException((checkParam.getSrc() ? "源端:" : "目标端:") + "线程终止2:" + e.getMessage());
        }
        return ReaderTaskResult.builder()
                .failureCount(0L)
                .build();
    }

    /**
     * Reports a failure count of 1 after the interrupt check.
     */
    @Override
    protected ReaderTaskResult exceptProcess(Throwable t) {
        checkInterrupt();
        if (phaser.isTerminated()) {
            phaser.forceTermination();
        }
        return ReaderTaskResult.builder()
                .failureCount(1L)
                .build();
    }

    public CheckChannel getCheckChannel() {
        return checkChannel;
    }

    public ReaderCheckParam getCheckParam() {
        return checkParam;
    }

    public Phaser getPhaser() {
        return phaser;
    }

    /**
     * Must be set before doProcess, because the batch flushes and the final cleanup use the
     * phaser.
     */
    public void setPhaser(Phaser phaser) {
        this.phaser = phaser;
    }
}
