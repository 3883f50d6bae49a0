/*
 * Acts as the consumer that compares source and destination rows: it polls paired batches from the
 * shared CheckChannel and matches them by row key. Rows whose key appears on only one side are
 * kept in souResult or desResult and merged into the next batch, so a row can still find its match
 * in a later batch. The loop runs until the channel is drained and the Phaser has no registered
 * parties left. setPhaser must be called before doProcess. Any failure force-terminates the Phaser
 * so reader threads blocked on it are released, and returns empty maps with the error message.
 */
package com.pelvovex.service.watchDogs.service.horse.check.handler;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.StopWatch;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckChannel;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckElement;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckValue;
import com.pelvovex.service.watchDogs.service.horse.core.task.CheckTaskResult;
import com.pelvovex.service.watchDogs.service.horse.core.task.TaskProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Phaser;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据写入队列校验两端数据一致性
 */
public class CheckThread extends TaskProcessor<CheckTaskResult> {
    private static final Logger log = LoggerFactory.getLogger(CheckThread.class);

    private CheckChannel checkChannel;
    private final Long hoJobTmpTaskId;

    /**
     * 累积差异数据的上限，达到后校验终止
     */
    private final Long checkSize;
    /**
     * Shared with the reader threads. Its registered-party count keeps the loop alive, and it is
     * force-terminated when the comparison fails.
     */
    private Phaser phaser;

    public CheckThread(CheckChannel checkChannel, Long hoJobTmpTaskId, Long checkSize) {
        this.checkChannel = checkChannel;
        this.hoJobTmpTaskId = hoJobTmpTaskId;
        this.checkSize = checkSize;
    }

    @Override
    protected CheckTaskResult doProcess() {
        StopWatch stopWatch = new StopWatch(Thread.currentThread().getName());
        //开始计时
        stopWatch.start();

        // Keys seen on only one side so far. They are carried into the next batch, and whatever
        // remains after the last batch is returned as the differences.
        Map<String, CheckValue> souResult = new HashMap<>();
        Map<String, CheckValue> desResult = new HashMap<>();

        // Any exception inside this loop, including the size-limit and missing-side errors, is
        // caught below and turned into a result with empty maps and the exception message.
        try {
            // The loop stops only when nothing is queued and every party has deregistered from the
            // phaser. A null poll just loops again without waiting.
            while (!checkChannel.isEmpty() || phaser.getRegisteredParties() > 0) {
                CheckElement elem = checkChannel.poll();
                // An interrupt, for example the flag set by exceptProcess, ends the loop and falls
                // through to the normal result with the leftovers gathered so far.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                if (null != elem) {
                    // Each element must carry both a source side and a destination side. A
                    // one-sided element aborts the whole comparison.
                    if (!ObjectUtil.isEmpty(elem.getSrc()) && !ObjectUtil.isEmpty(elem.getDest())) {
                        // 合并上一批未匹配的数据
                        Map<String, CheckValue> sou = elem.getSrcMap();
                        // Worked example: batch 1 has source {a,b,c} and destination {a,c,d},
                        // leaving souResult={b} and desResult={d}. Batch 2 has source {d,e} and
                        // destination {b,e}. After merging, these become {d,e,b} and {b,e,d}, so
                        // everything matches and both leftovers end up empty.
                        if (MapUtil.isNotEmpty(souResult)) {
                            sou.putAll(souResult);
                            souResult.clear();
                        }

                        Map<String, CheckValue> des = elem.getDestMap();
                        if (MapUtil.isNotEmpty(desResult)) {
                            des.putAll(desResult);
                            desResult.clear();
                        }

                        // The limit applies to the merged maps, so the carried-over unmatched rows
                        // count toward checkSize along with the new batch.
                        if (sou.size() >= checkSize || des.size() >= checkSize) {
                            if (phaser.isTerminated()) {
                                throw new ServiceException("对比异常2");
                            }
                            LogHoUtil.error("数据差异过大,校验终止", hoJobTmpTaskId);
                            throw new ServiceException("Data size exceeds limit, validation terminated.");
                        }

                        //两个map中不相同的元素，分别只存在于sou或des中的元素
                        Set<String> souSet = sou.keySet();
                        Set<String> desSet = des.keySet();
                        // Keys are the SHA-256 digests that the readers build from each row's
                        // text, so equal keys mean equal row content. Only the key sets are
                        // compared.
                        Set<String> souOnlyKeys = souSet.stream().filter(key -> !desSet.contains(key)).collect(Collectors.toSet());
                        Set<String> desOnlyKeys = desSet.stream().filter(key -> !souSet.contains(key)).collect(Collectors.toSet());

                        if (CollectionUtil.isNotEmpty(souOnlyKeys)) {
                            for (String key : souOnlyKeys) {
                                souResult.put(key, sou.get(key));
                            }
                        }
                        if (CollectionUtil.isNotEmpty(desOnlyKeys)) {
                            for (String key : desOnlyKeys) {
                                desResult.put(key, des.get(key));
                            }
                        }

                        // Logs only when both sides still hold unmatched rows and the element has
                        // a size. For example, a size of 4 is reported as row 5.
                        if (ObjectUtil.isNotEmpty(elem.getSize()) && MapUtil.isNotEmpty(souResult) && MapUtil.isNotEmpty(desResult)) {
                            Integer res = elem.getSize().intValue() + 1;
                            LogHoUtil.info("----校验结果: 源对象数据第" + res + "条:    与目标对象数据第" + res + "条:  数据不一致----", hoJobTmpTaskId);
                        }
                    } else {
                        throw new ServiceException("对比异常1");
                    }
                }
            }
        } catch (Exception e) {
            // 强制终止phaser
            phaser.forceTermination();
            LogHoUtil.error("ServiceException occurred, terminating thread: " + e, hoJobTmpTaskId);
            // 在异常处理中构造返回结果
            return new CheckTaskResult(new HashMap<>(), new HashMap<>(), e.getMessage());
        } finally {
            // 停止计时
            stopWatch.stop();
        }
        log.info("对比数据完成");

        // Normal end: returns the keys still unmatched on each side, with an empty message.
        return new CheckTaskResult(souResult, desResult, "");
    }

    @Override
    protected CheckTaskResult exceptProcess(Throwable t) {
        // For a ServiceException it sets the interrupt flag and returns an empty result carrying
        // the message. Any other throwable yields null.
        if (t instanceof ServiceException) {
            LogHoUtil.error("ServiceException occurred, terminating thread:" + t, hoJobTmpTaskId);
            // 设置中断标志，以便终止线程
            Thread.currentThread().interrupt();
            return new CheckTaskResult(new HashMap<>(), new HashMap<>(), t.getMessage());
        }
        return null;
    }

    public Long getHoJobTmpTaskId() {
        return hoJobTmpTaskId;
    }

    /**
     * Must be set before doProcess runs, because the loop condition reads the phaser immediately.
     */
    public void setPhaser(Phaser phaser) {
        this.phaser = phaser;
    }
}
