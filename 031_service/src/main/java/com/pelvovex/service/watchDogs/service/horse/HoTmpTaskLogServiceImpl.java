/*
 * Records, per job task, a log row for each job template, and tracks each row's run status and
 * timing. batchSaveOrUpdate loads the existing rows for a task in chunks and merges fresh template
 * values into them, resetting each to waiting. It then sends new rows to the chunked batch insert
 * and existing rows to a batched update in its own transaction. Both go through the injected proxy
 * of this same service. updateStatus moves a single row through its states and stamps start or
 * finish times. interrupt fails every row still waiting or in progress.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollUtil;

import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.contract.horse.HoTmpTaskLogService;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoTmpTaskLog;
import com.pelvovex.service.watchDogs.mapper.mbg.HoTmpTaskLogMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.mybatis.spring.MyBatisExceptionTranslator;
import org.mybatis.spring.SqlSessionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HoTmpTaskLogServiceImpl extends GenericServiceImpl<HoTmpTaskLog, Long, HoTmpTaskLogMapper> implements HoTmpTaskLogService {

    private static final Logger log = LoggerFactory.getLogger(HoTmpTaskLogServiceImpl.class);

    @Autowired
    private HoTmpTaskLogMapper hoTmpTaskLogMapper;

    @Autowired
    private HoTmpTaskLogService hoTmpTaskLogService;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Override
    public HoTmpTaskLogMapper getGenericMapper() {
        return hoTmpTaskLogMapper;
    }


    @Override
    public void batchSaveOrUpdate(List<HoJobTmp> jobTmpList, Long jobTaskId) {

        // Null or empty input returns without touching the database.
        if (CollUtil.isEmpty(jobTmpList)) {
            return;
        }

        List<Long> jobTmpIds = jobTmpList.stream().map(HoJobTmp::getId).collect(Collectors.toList());

        // Existing rows are keyed by job template id; Collectors.toMap throws
        // IllegalStateException if two loaded rows share a template id.
        Map<Long, HoTmpTaskLog> tmpTaskLogMap = selectList(jobTaskId, jobTmpIds).stream().collect(Collectors.toMap(HoTmpTaskLog::getJobTmpId, v -> v));

        // One timestamp is shared by every row, so all creates and updates in this call carry the
        // same time.
        Date now = new Date();

        List<HoTmpTaskLog> tmpTaskLogList = jobTmpList
                .stream()
                .map(jobTmp -> {
                    HoTmpTaskLog tmpTaskLog = tmpTaskLogMap.get(jobTmp.getId());

                    if (Objects.isNull(tmpTaskLog)) {
                        tmpTaskLog = new HoTmpTaskLog()
                                .setJobTaskId(jobTaskId)
                                .setJobTmpId(jobTmp.getId())
                                .setCreateTime(now);
                    }

                    // 基础属性赋值
                    BeanUtils.copyProperties(jobTmp, tmpTaskLog, "id");
                    // 运行时属性赋值
                    tmpTaskLog.setStatus(JobStatusEnum.WAITING.getStatus())
                            .setUpdateTime(now);

                    return tmpTaskLog;
                }).collect(Collectors.toList());

        // A null id means the row was not found by selectList, so it is inserted; rows with an id
        // are updated.
        List<HoTmpTaskLog> insertList = tmpTaskLogList.stream().filter(v -> Objects.isNull(v.getId())).collect(Collectors.toList());
        List<HoTmpTaskLog> updateList = tmpTaskLogList.stream().filter(v -> Objects.nonNull(v.getId())).collect(Collectors.toList());

        if (CollUtil.isNotEmpty(insertList)) {
            hoTmpTaskLogService.batchInsertCustom(insertList);
        }

        if (CollUtil.isNotEmpty(updateList)) {
            // batchUpdate runs under REQUIRES_NEW, so these updates commit separately from any
            // transaction surrounding this call.
            hoTmpTaskLogService.batchUpdate(updateList);
        }
    }

    @Override
    public void updateStatus(Long jobTaskId, Long jobTmpId, Integer status) {

        HoTmpTaskLog tmpTaskLog = selectOne(new HoTmpTaskLog()
                .setJobTaskId(jobTaskId)
                .setJobTmpId(jobTmpId));

        // A missing row is only logged, and no exception reaches the caller.
        if (Objects.isNull(tmpTaskLog)) {
            log.error("HoTmpTaskLog表中未找到jobTaskId={},jobTmpId={}的数据", jobTaskId, jobTmpId);
            return;
        }

        // A fresh object holding just the id and changed fields, so the selective update writes
        // only the status and times.
        HoTmpTaskLog tmpTaskLogUp = new HoTmpTaskLog();
        tmpTaskLogUp.setId(tmpTaskLog.getId());
        tmpTaskLogUp.setStatus(status)
                .setUpdateTime(new Date());
        // IN_PROGRESS stamps a start time, while SUCCESS, FAIL and WARNING stamp a finish time.
        // Any other status changes only the status and update time.
        if (Objects.equals(status, JobStatusEnum.IN_PROGRESS.getStatus())) {
            tmpTaskLogUp.setStartTime(new Date());
        } else if (Objects.equals(status, JobStatusEnum.SUCCESS.getStatus())
                || Objects.equals(status, JobStatusEnum.FAIL.getStatus())
                || Objects.equals(status, JobStatusEnum.WARNING.getStatus())){
            tmpTaskLogUp.setFinishTime(new Date());
        }
        updateByPrimaryKeySelective(tmpTaskLogUp);
    }


    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public void batchUpdate(List<HoTmpTaskLog> list) {

        // BATCH executor queues the update statements on the session and sends them when
        // flushStatements is called.
        SqlSession sqlSession = SqlSessionUtils.getSqlSession(
                sqlSessionFactory,
                ExecutorType.BATCH,
                new MyBatisExceptionTranslator(sqlSessionFactory.getConfiguration().getEnvironment().getDataSource(), true));
        try {
            HoTmpTaskLogMapper mapper = sqlSession.getMapper(HoTmpTaskLogMapper.class);
            int i = 0;
            for (HoTmpTaskLog tmpTaskLog : list) {
                mapper.updateByPrimaryKeySelective(tmpTaskLog);
                // 每批处理 99 个 sql 后手动刷新执行
                if (++i % 99 == 0) {
                    sqlSession.flushStatements();
                }
            }
            sqlSession.flushStatements();
        } finally {
            // Runs even when an update fails, so the session is always released.
            SqlSessionUtils.closeSqlSession(sqlSession, sqlSessionFactory);
        }

    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertCustom(List<HoTmpTaskLog> list) {

        if (CollUtil.isEmpty(list)) {
            return;
        }

        // Up to 100 rows go in one statement; larger lists are cut into groups of 100, e.g. 250
        // rows become 100, 100 and 50.
        if (list.size() <= 100) {
            hoTmpTaskLogMapper.batchInsert(list);
            return;
        }

        for (int i = 0; i < list.size(); i += 100) {
            List<HoTmpTaskLog> subList = list.subList(i, Math.min(list.size(), i + 100));
            hoTmpTaskLogMapper.batchInsert(subList);
        }
    }

    @Override
    public void interrupt(Long jobTaskId) {
        // 更新等待中的任务状态为失败
        hoTmpTaskLogMapper.updateStatus(jobTaskId, JobStatusEnum.WAITING.getStatus(), JobStatusEnum.FAIL.getStatus());
        // 更新进行中的任务状态为失败
        hoTmpTaskLogMapper.updateStatus(jobTaskId, JobStatusEnum.IN_PROGRESS.getStatus(), JobStatusEnum.FAIL.getStatus());
    }

    /**
     * 分批次查询,避免单次数据过多
     */
    private List<HoTmpTaskLog> selectList(Long jobTaskId, List<Long> jobTmpIds) {
        if (CollUtil.isEmpty(jobTmpIds)) {
            return Collections.emptyList();
        }

        // Ids are queried in groups of at most 2000; 4500 ids make queries of 2000, 2000 and 500,
        // whose results are concatenated.
        if (jobTmpIds.size() <= 2000) {
            return hoTmpTaskLogMapper.selectList(jobTaskId, jobTmpIds);
        }

        List<HoTmpTaskLog> tmpTaskLogList = new ArrayList<>();
        for (int i = 0; i < jobTmpIds.size(); i += 2000) {
            List<Long> subIds = jobTmpIds.subList(i, Math.min(jobTmpIds.size(), i + 2000));
            tmpTaskLogList.addAll(hoTmpTaskLogMapper.selectList(jobTaskId, subIds));
        }
        return tmpTaskLogList;
    }

}
