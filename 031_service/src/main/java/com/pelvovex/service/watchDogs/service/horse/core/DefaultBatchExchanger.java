/*
 * Exchanger used by MigrationService. It gives the reader a MemChannel holding two batches per
 * writing thread, starts the writers and then the reader, and waits for the reader. A failed or
 * stopped read stops the writers and drops the queued batches. Once the writers have ended it adds
 * the read figures and the read/written counts per table to the perf list, and throws the error
 * that stopped the migration: the writer's first, since a failed write also interrupts the reader.
 */
package com.pelvovex.service.watchDogs.service.horse.core;

import com.pelvovex.service.watchDogs.service.horse.core.entity.ComparePerfStat;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PrintablePerfStat;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderPerfStat;
import com.pelvovex.service.watchDogs.service.horse.core.entity.ReaderTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.entity.WriterTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.AbstractBatchExchanger;
import com.pelvovex.service.watchDogs.service.horse.core.exchange.MemChannel;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotReader;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public class DefaultBatchExchanger extends AbstractBatchExchanger {

    public DefaultBatchExchanger(ThreadPoolExecutor readExecutor, ThreadPoolExecutor writeExecutor,
                                 int writeThreadNum, List<PrintablePerfStat> perfStats) {
        super(readExecutor, writeExecutor, writeThreadNum, perfStats);
    }

    @Override
    public void exchange(RobotReader robotReader, RobotWriter robotWriter) {
        MemChannel channel = MemChannel.createNewChannel(writeThreadNum * 2);
        robotReader.setChannel(channel);
        robotReader.init(readExecutor);
        robotWriter.init(writeExecutor);

        robotWriter.startWork();
        robotReader.startWork();

        ReaderTaskResult readerResult = robotReader.waitForFinish();
        if (readerResult.getFailureCount() > 0 || Objects.nonNull(readerResult.getThrowable())) {
            robotWriter.interrupt();
            channel.close();
        }
        WriterTaskResult writerResult = robotWriter.waitForFinish();

        if (null != perfStats) {
            perfStats.add(new ReaderPerfStat(readerResult.getRecordCount(), readerResult.getFailureCount(), readerResult.getTotalBytes()));
            Map<String, Long> readMap = new HashMap<>();
            if (null != readerResult.getTableNameMapString()) {
                readMap.put(readerResult.getTableNameMapString(), readerResult.getRecordCount());
            }
            Map<String, Long> writeMap = null == writerResult || null == writerResult.getPerf() ? new HashMap<>() : writerResult.getPerf();
            perfStats.add(new ComparePerfStat(readMap, writeMap));
        }

        Throwable throwable = null;
        if (null != writerResult && null != writerResult.getThrowable()) {
            throwable = writerResult.getThrowable();
        } else if (null != readerResult.getThrowable()) {
            throwable = readerResult.getThrowable();
        }
        if (null != throwable) {
            throw throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
        }
    }
}
