/*
 * Reads one table for one side of a check, one batch per entry in the param's random-number list,
 * and feeds the batches into the shared CheckChannel. Each row's columns are normalised per
 * database product, turned into strings and keyed by the SHA-256 of their concatenation, so the
 * check thread can match rows by key. After each batch, empty or not, it waits on the Phaser for
 * the other parties before querying the next random number. When all random numbers are done it
 * marks its side finished in the channel and deregisters from the Phaser. setPhaser must be called
 * before doProcess.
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
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Phaser;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按随机行号读取数据库表里的数据，写入校验通道
 */
public class ReaderCheckRandThread extends TaskProcessor<ReaderTaskResult> {
    private static final Logger log = LoggerFactory.getLogger(ReaderCheckRandThread.class);
    private final CheckChannel checkChannel;
    private ReaderCheckParam checkParam;
    /**
     * Shared with the other reader and the check thread. Waiting on it after each batch keeps both
     * sides moving through the random numbers together.
     */
    private Phaser phaser;

    public ReaderCheckRandThread(ReaderCheckParam checkParam) {
        this.checkParam = checkParam;
        this.checkChannel = checkParam.getCheckChannel();
    }

    @Override
    protected ReaderTaskResult doProcess() {
        try {
            DataSourceProperties dataSourceProperties = checkParam.getDataSourceProperties();
            // A pool is obtained from the configured connection properties. The query provider is
            // then chosen from the product type detected on that data source, and the same type
            // later selects the per-column conversion.
            final DataSource dataSource = DbPoolManager.getDbPool(dataSourceProperties.getDriverPath(), dataSourceProperties.getDriverClassName(), dataSourceProperties.getUrl(), dataSourceProperties.getUsername(),
                    dataSourceProperties.getPassword(), dataSourceProperties.getDataBaseType(), dataSourceProperties.getVersion());
            ProductFactoryProvider sourceFactoryProvider = ProductProviderFactory.newProvider(DatabaseAwareUtils.getProductTypeByDataSource(dataSource), dataSource);

            final TableDataQueryProvider sourceQuerier = sourceFactoryProvider.createTableDataQueryProvider();
            if (checkParam.getSrc()) {
                System.out.println();
            }
            List<String> by = checkParam.getColumnDescriptions();
            // The JDBC fetch size is set from checkSize.
            sourceQuerier.setQueryFetchSize(checkParam.getCheckSize().intValue());
            // Runs one query and produces at most one batch per random number, in list order. Both
            // sides must use the same list so their batches line up.
            for (int j = 0; j < checkParam.getRandNum().size(); j++) {
                // The configured column list is passed twice, together with the current random
                // number, which is also attached to the batch below.
                ResultSetWrapper rs = sourceQuerier.queryRandTableData(checkParam.getShemaName(), checkParam.getTableName(), by, by, null, checkParam.getRandNum().get(j));
                ResultSet resultSet = rs.getResultSet();
                try {
                    //get column descriptions metadata
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    HashMap<String, CheckValue> checkMap = new HashMap<>();
                    while (resultSet.next()) {
                        checkInterrupt();
                        final Object[] record = new Object[columnCount];
                        StringBuilder key = new StringBuilder();
                        // JDBC columns are 1-based, while record is 0-based, hence i - 1.
                        for (int i = 1; i <= columnCount; i++) {
                            Object object = resultSet.getObject(i);
                            try {
                                ProductTypeEnum type = sourceQuerier.getProductType();
                                // Product types not listed here keep the raw getObject value
                                // unchanged.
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
                        // The list always has columnCount entries, so it is non-empty for any
                        // table with at least one column, even when every value is null. Every row
                        // is therefore stored.
                        if (CollectionUtil.isNotEmpty(Arrays.asList(record))) {
                            String[] stringArray = Arrays.stream(record)
                                    .map(obj -> obj == null ? null : obj.toString())
                                    .toArray(String[]::new);

                            // A null value is appended as "null", any other after its length, so
                            // the values 1, "abc" and null build the key "1:13:abcnull". Rows with
                            // identical values share one digest and collapse into a single entry.
                            for (int i = 0; i < columnCount; i++) {
                                key.append(stringArray[i] == null ? "null" : stringArray[i].length() + ":" + stringArray[i]);
                            }
                            checkMap.put(HashUtils.digestBySHA256(key.toString()), new CheckValue(stringArray));
                        }
                    }

                    // 将本批数据放入通道，并等待校验线程取出数据
                    // The batch is tagged with this side and the random number, then the thread
                    // blocks until the other registered parties reach the same phase. A random
                    // number that returns no rows still adds its empty batch, which marks this side
                    // as present, and still waits, so both sides stay on the same random number.
                    checkChannel.add(checkMap, checkParam.getSrc(), checkParam.getRandNum().get(j), true);
                    checkMap.clear();
                    phaser.arriveAndAwaitAdvance();
                } catch (Exception e) {
                    // RuntimeExceptions are rethrown unchanged, and checked ones are wrapped, so
                    // the failure leaves doProcess.
                    LogHoUtil.error(e.toString(), jobTmpTaskId);
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    }
                    throw new RuntimeException(e);
                } finally {
                    // Runs for every random number, on success or failure, so each query's wrapper
                    // is closed and the digest state is cleared before the next query.
                    rs.close();
                    HashUtils.clearDigest();
                }
            }
            // Marking the side finished and then deregistering lowers the phaser's party count,
            // which the check loop needs before it can stop.
            checkChannel.finishRead(checkParam.getSrc());
            phaser.arriveAndDeregister();
        } catch (RuntimeException e) {
            phaser.arriveAndDeregister();
            throw e;
        } catch (SQLException e) {
            // A checked SQL or interruption failure from the calls above surfaces as an unchecked
            // exception.
            phaser.arriveAndDeregister();
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            phaser.arriveAndDeregister();
            throw new RuntimeException(e);
        }
        return ReaderTaskResult.builder()
                .failureCount(0L)
                .build();
    }

    /**
     * Any failure is reported as a failure count of 1. A completed doProcess reports 0.
     */
    @Override
    protected ReaderTaskResult exceptProcess(Throwable t) {
        return ReaderTaskResult.builder()
                .failureCount(1L)
                .build();
    }

    public CheckChannel getCheckChannel() {
        return checkChannel;
    }

    public void setPhaser(Phaser phaser) {
        this.phaser = phaser;
    }
}
