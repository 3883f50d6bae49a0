/*
 * Manages job run records for backup and restore. It turns runs into display rows with a readable
 * status, way and file location, deletes runs together with their server rows, and reads the
 * latest run per job. It also settles a finished run's status from its logs. Server rows and logs
 * come from the two companion services, and the server mapper handles direct deletes and single
 * lookups.
 */
package com.pelvovex.service.watchDogs.service.hippo;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordLogService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordServerService;
import com.pelvovex.service.watchDogs.contract.hippo.HiJobRecordService;
import com.pelvovex.service.watchDogs.data.model.HiJobRecord;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordLog;
import com.pelvovex.service.watchDogs.data.model.HiJobRecordServer;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobRecord.HiJobRecordListVO;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HiJobRecordServerMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.mybatis.extend.generic.model.BaseModel;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class HiJobRecordServiceImpl extends GenericServiceImpl<HiJobRecord, Long, HiJobRecordMapper> implements HiJobRecordService {

    @Autowired
    private HiJobRecordMapper hiJobRecordMapper;

    @Autowired
    private HiJobRecordServerService jobRecordServerService;

    @Autowired
    private HiJobRecordServerMapper hiJobRecordServerMapper;

    @Autowired
    private HiJobRecordLogService jobRecordLogService;

    @Override
    public HiJobRecordMapper getGenericMapper() {
        return hiJobRecordMapper;
    }

    /**
     * Results are sorted newest first. When a record's way is SERVER, fileDir comes from
     * its matching server row. Otherwise it comes from the record's local directory.
     */
    public ResultResponse<?> list(HiJobRecord hiJobRecord) {
        List<HiJobRecord> jobRecordList = select(hiJobRecord);

        // 排序
        Collections.sort(jobRecordList, (o1, o2) -> o2.getId().intValue() - o1.getId().intValue());

        // On no matches this returns a success with no payload, not an empty list.
        if (CollectionUtil.isEmpty(jobRecordList)) {
            return ResultResponse.success();
        }

        // 服务器
        List<HiJobRecordServer> jobRecordServerList;
        // Server rows are fetched when any record in the list has the SERVER way.
        if (jobRecordList.stream().anyMatch(r -> BackupEnum.Way.SERVER.getCode().equals(r.getWay()))) {
            List<Long> recordIdList = jobRecordList.stream().map(BaseModel::getId).collect(Collectors.toList());
            jobRecordServerList = jobRecordServerService.selectByRecordIds(recordIdList);
        } else {
            // An empty list keeps the variable assigned exactly once in each branch. That keeps it
            // effectively final, which the lambda below needs in order to read it.
            jobRecordServerList = new ArrayList<>();
        }

        List<HiJobRecordListVO> voList = new ArrayList<>();

        jobRecordList.forEach(jobRecord -> {
            HiJobRecordListVO vo = new HiJobRecordListVO();
            vo.setId(jobRecord.getId());
            vo.setCreateTime(jobRecord.getCreateTime());
            // Converts the stored status code into its display name through the enum lookup.
            vo.setStatus(BackupEnum.JobStatus.getEnumByCode(jobRecord.getStatus()).getName());

            // Backup runs show the way's normal name. Restore runs show its restore name and start
            // with the local directory as fileDir.
            if (jobRecord.getJobBackup()) {
                vo.setWay(BackupEnum.Way.getEnumByCode(jobRecord.getWay()).getName());
            } else {
                vo.setWay(BackupEnum.Way.getEnumByCode(jobRecord.getWay()).getRestoreName());
                vo.setFileDir(jobRecord.getLocalFileDir());
            }

            // For SERVER records, the first server row
            // whose jobRecordId equals this record's id supplies fileDir. If no row matches, the
            // earlier value stays: the local directory for a restore, or unset for a backup.
            if (BackupEnum.Way.SERVER.getCode().equals(jobRecord.getWay())) {
                List<HiJobRecordServer> list = jobRecordServerList.stream().filter(jobRecordServer ->
                        jobRecord.getId().equals(jobRecordServer.getJobRecordId())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(list)) {
                    HiJobRecordServer recordServer = list.get(0);
                    vo.setFileDir(recordServer.getServerFileName());
                }
            } else {
                // Sets the local directory for every non-server record. For restore runs
                // this repeats the assignment made above.
                vo.setFileDir(jobRecord.getLocalFileDir());
            }
            voList.add(vo);
        });

        return ResultResponse.success(voList);
    }

    /**
     * Removes the record and its server rows in one transaction that rolls back on any exception.
     * Log rows are left untouched.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> delete(Long jobRecordId) {
        hiJobRecordMapper.deleteByPrimaryKey(jobRecordId);
        hiJobRecordServerMapper.deleteByJobRecordId(jobRecordId);
        return ResultResponse.success();
    }

    /**
     * Deletes each id in array order by calling delete, and reports success once the loop
     * completes.
     */
    @Transactional(rollbackFor = Exception.class)
    public ResultResponse<?> deleteList(Long[] jobRecordIds) {
        for (Long jobRecordId : jobRecordIds) {
            delete(jobRecordId);
        }
        return ResultResponse.success();
    }

    @Override
    public HiJobRecord getLastRecordByJobId(Long jobId) {
        return hiJobRecordMapper.getLastRecordByJobId(jobId);
    }

    @Override
    public HiJobRecord getLastByJobIdAndAutoExec(Long jobId) {
        return hiJobRecordMapper.getLastByJobIdAndAutoExec(jobId);
    }

    /**
     * Counts this run's log rows whose level is exactly "ERROR". With 1 such row among 3 logs the
     * run becomes FAIL. With none, including a run with no logs at all, it becomes SUCCESS. Only
     * the status column is written, because the update object carries just the id and status.
     */
    @Override
    public void finish(Long recordId) {
        List<HiJobRecordLog> logList = jobRecordLogService.selectByRecordId(recordId);
        long errorCount = logList.stream().filter(recordLog -> "ERROR".equals(recordLog.getLevel())).count();
        HiJobRecord hiJobRecord = new HiJobRecord();
        hiJobRecord.setId(recordId);
        if (errorCount == 0) {
            hiJobRecord.setStatus(BackupEnum.JobStatus.SUCCESS.getStatus());
        } else {
            hiJobRecord.setStatus(BackupEnum.JobStatus.FAIL.getStatus());
        }
        updateByPrimaryKeySelective(hiJobRecord);
    }

    public ResultResponse<?> getRecordById(Long jobRecordId) {
        return ResultResponse.success(hiJobRecordMapper.selectByPrimaryKey(jobRecordId));
    }

    /**
     * Looks up the server row by job record id alone and wraps the result, which may be null, in a
     * success response.
     */
    public ResultResponse<?> getServerRecordByJobRecordId(Long jobRecordId) {
        HiJobRecordServer server = new HiJobRecordServer();
        server.setJobRecordId(jobRecordId);
        return ResultResponse.success(hiJobRecordServerMapper.selectOne(server));
    }
}
