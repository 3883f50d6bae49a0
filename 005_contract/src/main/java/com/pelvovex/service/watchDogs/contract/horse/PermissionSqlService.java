/*
 * Declares PermissionSql persistence: batch insert with a caller-chosen batch size, and deletion
 * either for a whole job or for chosen temp ids within a job.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.data.model.PermissionSql;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface PermissionSqlService extends GenericService<PermissionSql, Long> {

    void batchInsert(List<PermissionSql> sqlList, int batchSize);

    void deleteByJobId(Long jobId);

    void deleteByTmpIdList(Long jobId, List<Long> tmpIdList);


}
