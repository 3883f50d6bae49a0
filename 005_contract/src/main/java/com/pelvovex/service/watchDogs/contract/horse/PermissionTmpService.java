/*
 * Declares the permission and user/role workflow for a migration job. It covers a table keyed by
 * an id that is created, filled in batches, dropped or deleted; edited SQL that is saved and then
 * executed singly, in batches or all at once; and user and role SQL and password updates. Many
 * reads and edits pair a jobId with a tmpId. Query inputs arrive as Vo objects, and results come
 * back as DTOs or ResultResponse wrappers.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.dto.horse.PermissionEditDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.PermissionLogDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.UserRoleFilterDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.UserRolePermissionPageDTO;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.PermissionTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ExecutePermissionSqlBatchVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ExecutePermissionSqlVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.PermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.SavePermissionDDLVo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface PermissionTmpService extends GenericService<PermissionTmp, Long> {

    void createTable(Long jobId);

    void batchInsert(Long jobId, List<PermissionTmp> tmps, int batchSize);

    void dropTable(Long jobId);

    UserRolePermissionPageDTO getPermissionList(QueryPermissionVo permissionVo);

    PermissionLogDTO getPermissionLogList(Long jobId, Long tmpId);

    PermissionEditDTO getPermissionEditSqlList(Long jobId, Long tmpId);

    void savePermissionSql(SavePermissionDDLVo ddlVo);

    String executePermissionSql(ExecutePermissionSqlVo vo);

    void executePermissionSqlBatch(ExecutePermissionSqlBatchVo vo);

    void executePermissionSqlAll(ExecutePermissionSqlBatchVo vo);

    void deleteTable(Long jobId);

    void copy(Long sourceJobId, Long targetJobId);

    /**
     * Declares SQLException, so JDBC failures reach the caller; the result is a boxed Boolean.
     */
    Boolean ddlExecutor(Connection connection, String ddl) throws SQLException;

    void updateStatusAndLog(Long jobId, Long permissionId, Integer status, String log);

    ResultResponse<?> getUsers(QueryPermissionTmpVo vo);

    ResultResponse<?> getRoles(QueryPermissionTmpVo vo);

    /**
     * Some update and exec methods declare Exception, so callers must catch it broadly, while
     * updateRoleSql and execUserAndRoleBatch declare no checked exception.
     */
    ResultResponse<?> updateUserSql(PermissionTmpVo permissionTmpVo) throws Exception;

    ResultResponse<?> updateRoleSql(PermissionTmpVo permissionTmpVo);

    ResultResponse<?> updateAllPassword(PermissionTmpVo permissionTmpVo) throws Exception;

    ResultResponse<?> updateUserPassword(PermissionTmpVo permissionTmpVo) throws Exception;

    ResultResponse<?> execUserAndRoleBatch(PermissionTmpVo permissionTmpVo);

    ResultResponse<?> execUserAndRoleSingle(PermissionTmpVo permissionTmpVo) throws Exception;

    ResultResponse<?> execUserAndRoleAll(Long jobId, Integer type);

    void insertUserPermissionSql(HoJob hoJob);

    /**
     * Takes a job together with a ready PermissionTmp list.
     */
    void initUserAndRole(HoJob hoJob, List<PermissionTmp> permissionTmpList);

    void deletePermissionAndRoleRows(Long jobId);

    void deletePermissionAndRoleRowsByPids(Long jobId, List<Long> pidList);

    List<UserRoleFilterDTO> getAllUserRole(Long jobId);
}
