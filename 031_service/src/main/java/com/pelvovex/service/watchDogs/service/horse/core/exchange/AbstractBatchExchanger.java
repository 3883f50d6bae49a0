/*
 * Base of the exchangers that move one table's rows from a reader robot to a writer robot: it
 * holds the read pool, the write pool, the number of writing threads and the list the exchange
 * adds its performance figures to. exchange blocks until reading and writing have both ended and
 * throws the error that stopped them, if any.
 */
package com.pelvovex.service.watchDogs.service.horse.core.exchange;

import com.pelvovex.service.watchDogs.common.util.ExamineUtils;
import com.pelvovex.service.watchDogs.service.horse.core.entity.PrintablePerfStat;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotReader;
import com.pelvovex.service.watchDogs.service.horse.core.robot.RobotWriter;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class AbstractBatchExchanger {

    /**
     * 读线程池
     */
    protected final ThreadPoolExecutor readExecutor;

    /**
     * 写线程池
     */
    protected final ThreadPoolExecutor writeExecutor;

    /**
     * 写线程数
     */
    protected final int writeThreadNum;

    /**
     * 性能统计
     */
    protected final List<PrintablePerfStat> perfStats;

    public AbstractBatchExchanger(ThreadPoolExecutor readExecutor, ThreadPoolExecutor writeExecutor,
                                  int writeThreadNum, List<PrintablePerfStat> perfStats) {
        ExamineUtils.checkNotNull(readExecutor, "readExecutor");
        ExamineUtils.checkNotNull(writeExecutor, "writeExecutor");
        this.readExecutor = readExecutor;
        this.writeExecutor = writeExecutor;
        this.writeThreadNum = Math.max(writeThreadNum, 1);
        this.perfStats = perfStats;
    }

    /**
     * 执行数据交换
     *
     * @param robotReader 读取端
     * @param robotWriter 写入端
     */
    public abstract void exchange(RobotReader robotReader, RobotWriter robotWriter);
}
