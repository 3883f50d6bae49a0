/*
 * Stores and removes PermissionSql records. Inserts are split into caller-sized groups, and
 * deletions by template id into groups of 1000, so no single statement gets too large. Each
 * multi-statement method runs in one transaction, so a failure in any group rolls back the groups
 * already sent.
 */
package com.pelvovex.service.watchDogs.service.horse;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.contract.horse.PermissionSqlService;
import com.pelvovex.service.watchDogs.data.model.PermissionSql;
import com.pelvovex.service.watchDogs.mapper.mbg.PermissionSqlMapper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermissionSqlServiceImpl extends GenericServiceImpl<PermissionSql,Long, PermissionSqlMapper> implements PermissionSqlService {

    @Autowired
    private PermissionSqlMapper permissionSqlMapper;

    @Override
    public PermissionSqlMapper getGenericMapper() {
        return permissionSqlMapper;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchInsert(List<PermissionSql> list, int batchSize) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Guava partition gives consecutive views of at most batchSize items, e.g. 2500 items with
        // batchSize 1000 become 1000, 1000 and 500; a batchSize below 1 throws
        // IllegalArgumentException.
        List<List<PermissionSql>> partition = Lists.partition(list, batchSize);
        for (List<PermissionSql> subList : partition) {
            permissionSqlMapper.batchInsertAll(subList);
        }
    }

    /**
     * Removes every record for the job in a single mapper call, with no batching.
     */
    public void deleteByJobId(Long jobId) {
        permissionSqlMapper.deleteByJobId(jobId);
    }

    @Transactional
    public void deleteByTmpIdList(Long jobId, List<Long> tmpIdList) {
        if (CollectionUtils.isEmpty(tmpIdList)){
            return;
        }
        // Groups of 1000 ids, each deleted within the same job id; null or empty lists return
        // early.
        List<List<Long>> partition = Lists.partition(tmpIdList, 1000);
        for (List<Long> ids : partition) {
            this.permissionSqlMapper.deleteByTmpIdList(jobId,ids);
        }
    }
}
