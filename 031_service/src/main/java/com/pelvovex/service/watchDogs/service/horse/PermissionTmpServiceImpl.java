/*
 * Keeps a per-job staging store of source users, roles and permission records (PermissionTmp rows)
 * and their separate SQL statements (PermissionSql rows), and runs that SQL on the job's target
 * database. initUserAndRole reads source metadata through HoMetaDataSourceService and writes
 * PERMISSION and USER_ROLE child rows, each with one PermissionSql per GRANT line. Query methods
 * then count and page these rows, and edit methods save or check SQL on the target. Execution
 * methods get a pooled target connection from the HoJob's target connection id, run statements one
 * at a time, and write SUCCESS or FAIL plus a message back to both tables. User passwords come in
 * RSA-encrypted, are kept AES-encrypted, and are swapped into IDENTIFIED BY clauses with a regex.
 */
package com.pelvovex.service.watchDogs.service.horse;

import cn.hutool.core.collection.CollectionUtil;

import com.google.common.collect.Lists;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.type.PermissionTypeEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.PageResult;
import com.pelvovex.service.watchDogs.common.util.RSAUtil;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.horse.PermissionSqlService;
import com.pelvovex.service.watchDogs.contract.horse.PermissionTmpService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.dto.horse.PermissionDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.PermissionEditDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.PermissionLogDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.UserRoleFilterDTO;
import com.pelvovex.service.watchDogs.data.dto.horse.UserRolePermissionPageDTO;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.ObjectInfo;
import com.pelvovex.service.watchDogs.data.model.PermissionSql;
import com.pelvovex.service.watchDogs.data.model.PermissionTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.model.ResolvedPermission;
import com.pelvovex.service.watchDogs.data.model.SysRoleMembers;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ExecutePermissionSqlBatchVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ExecutePermissionSqlVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.PermissionSqlVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.PermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.SavePermissionDDLVo;
import com.pelvovex.service.watchDogs.mapper.custom.PermissionTmpMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.HoJobMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.PermissionSqlMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.core.PermissionSqlGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.mybatis.extend.generic.service.impl.GenericServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 临时存到权限列表的service实现类
 */
@Service
public class PermissionTmpServiceImpl extends GenericServiceImpl<PermissionTmp, Long, PermissionTmpMapper> implements PermissionTmpService {

    private static final Logger log = LoggerFactory.getLogger(PermissionTmpServiceImpl.class);

    @Autowired
    private PermissionTmpMapper permissionTmpMapper;

    @Autowired
    private PermissionSqlMapper permissionSqlMapper;

    /**
     * Used only by initUserAndRole, to load the source data source whose connection pool supplies
     * metadata.
     */
    @Autowired
    private RaDataSourceService raDataSourceService;

    /**
     * Supplies the HoJob whose target connection id chooses the pool that every execution and
     * validation path connects through.
     */
    @Autowired
    private HoJobMapper hoJobMapper;

    /**
     * Used only by initUserAndRole, to insert the generated PermissionSql rows in chunks of 500.
     */
    @Autowired
    private PermissionSqlService permissionSqlService;

    /**
     * Group 1 is the keyword IDENTIFIED BY with its whitespace, group 2 the opening quote (single
     * or double), and group 3 the text up to the next occurrence of that same quote, found through
     * the lazy .*? and the \2 backreference. Matching ignores case, so "identified by 'pw1'" gives
     * group 3 = pw1. replaceSqlPassword and extractSqlPassword both depend on this group
     * numbering.
     */
    private static final Pattern SQL_PASSWORD_PATTERN = Pattern.compile("(IDENTIFIED\\s+BY\\s+)(['\"])(.*?)\\2", Pattern.CASE_INSENSITIVE);

    /**
     * Passes the custom mapper to GenericServiceImpl, so the inherited generic operations work on
     * the same job-scoped mapper.
     */
    @Override
    public PermissionTmpMapper getGenericMapper() {
        return permissionTmpMapper;
    }

    @Override
    public void createTable(Long jobId) {
        permissionTmpMapper.createTable(jobId);
        permissionTmpMapper.alterPk(jobId);
    }

    /**
     * Inserts the rows in chunks of batchSize. With rollbackFor = Exception.class, a failure in a
     * later chunk also undoes the earlier chunks when the call goes through the Spring proxy.
     * Example: 1200 rows with batchSize 500 give chunks of 500, 500 and 200. A null or empty list
     * returns before any mapper call. Lists.partition rejects a batchSize of 0 or less.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchInsert(Long jobId, List<PermissionTmp> list, int batchSize) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<List<PermissionTmp>> partition = Lists.partition(list, batchSize);
        for (List<PermissionTmp> subList : partition) {
            permissionTmpMapper.batchInsertAll(jobId, subList);
        }
    }

    /**
     * Drops only the job's table. deleteTable also removes the job's PermissionSql rows.
     */
    public void dropTable(Long jobId) {
        permissionTmpMapper.dropTable(jobId);
    }

    /**
     * Header counters add up the PERMISSION and USER_ROLE rows, and a row counts as finished once
     * it is SUCCESS or FAIL. The page itself comes from getPermissionListByPage, filtered by
     * param.
     */
    public UserRolePermissionPageDTO getPermissionList(QueryPermissionVo param) {
        List<Integer> finishStatus = Arrays.asList(JobStatusEnum.SUCCESS.getStatus(), JobStatusEnum.FAIL.getStatus());
        // The call with a null status list gives the total, and the call with finishStatus gives
        // the finished part. A null count from the mapper is turned into 0 below.
        Integer userRoleTotalCount = permissionTmpMapper.getByTypeAndStatusCount(param.getJobId(), PermissionTypeEnum.USER_ROLE.getCode(), null);
        Integer permissionTotalCount = permissionTmpMapper.getByTypeAndStatusCount(param.getJobId(), PermissionTypeEnum.PERMISSION.getCode(), null);
        Integer userRoleFinishCount = permissionTmpMapper.getByTypeAndStatusCount(param.getJobId(), PermissionTypeEnum.USER_ROLE.getCode(), finishStatus);
        Integer permissionFinishCount = permissionTmpMapper.getByTypeAndStatusCount(param.getJobId(), PermissionTypeEnum.PERMISSION.getCode(), finishStatus);
        userRoleTotalCount = Objects.isNull(userRoleTotalCount) ? 0 : userRoleTotalCount;
        permissionTotalCount = Objects.isNull(permissionTotalCount) ? 0 : permissionTotalCount;
        userRoleFinishCount = Objects.isNull(userRoleFinishCount) ? 0 : userRoleFinishCount;
        permissionFinishCount = Objects.isNull(permissionFinishCount) ? 0 : permissionFinishCount;
        UserRolePermissionPageDTO result = new UserRolePermissionPageDTO();
        PageResult<PermissionDTO> pageResult = new PageResult<>();
        result.setTotal(userRoleTotalCount + permissionTotalCount);
        result.setFinished(userRoleFinishCount + permissionFinishCount);
        result.setPageResult(pageResult);
        Long total = permissionTmpMapper.getPermissionCount(param);
        // With no count, the result still carries the header totals but an empty PageResult.
        if (Objects.isNull(total)) {
            return result;
        }
        // Writes the row offset back into param, which the page query then reads. Example:
        // pageSize 20 and pageNum 3 give offset 40.
        param.setOffset(param.getPageSize() * (param.getPageNum() - 1));
        List<PermissionDTO> list = permissionTmpMapper.getPermissionListByPage(param);
        Integer pages = null;
        if (Objects.nonNull(param.getPageSize())) {
            // Ceiling division. Example: total 45 with pageSize 20 gives (45 + 19) / 20 = 3 pages.
            pages = (int) ((total + param.getPageSize() - 1) / param.getPageSize());
        }
        pageResult.setPages(pages);
        pageResult.setTotal(total);
        pageResult.setList(list);
        pageResult.setPageNum(param.getPageNum());
        pageResult.setPageSize(param.getPageSize());
        return result;
    }

    /**
     * Builds the log view for one staging row from its PermissionSql rows. errorSql and errorMsg
     * are filled together, so index i of each refers to the same failed statement.
     */
    public PermissionLogDTO getPermissionLogList(Long jobId, Long id) {
        List<PermissionSql> all = permissionSqlMapper.getByTmpId(jobId, id);
        PermissionLogDTO result = new PermissionLogDTO();
        List<String> allSql = new ArrayList<>();
        List<String> errorSql = new ArrayList<>();
        List<String> errorMsg = new ArrayList<>();
        for (PermissionSql item : all) {
            allSql.add(item.getSql());
            if (Objects.equals(item.getStatus(), JobStatusEnum.FAIL.getStatus())) {
                errorSql.add(item.getSql());
                errorMsg.add(item.getLogInfo());
            }
        }
        result.setAllSql(allSql);
        result.setErrorMsg(errorMsg);
        result.setErrorSql(errorSql);
        long noStarted = all.stream().filter(item -> Objects.equals(item.getStatus(), JobStatusEnum.NO_STARTED.getStatus())).count();
        long fail = all.stream().filter(item -> Objects.equals(item.getStatus(), JobStatusEnum.FAIL.getStatus())).count();
        // The overall status is NO_STARTED when every statement is NO_STARTED, which includes an
        // empty list because 0 == 0. Otherwise it is FAIL if any statement failed, and SUCCESS if
        // not. Example: one NO_STARTED and two SUCCESS give SUCCESS.
        if (noStarted == all.size()) {
            result.setStatus(JobStatusEnum.NO_STARTED.getStatus());
        } else if (fail != 0) {
            result.setStatus(JobStatusEnum.FAIL.getStatus());
        } else {
            result.setStatus(JobStatusEnum.SUCCESS.getStatus());
        }
        return result;
    }

    public PermissionEditDTO getPermissionEditSqlList(Long jobId, Long id) {
        PermissionEditDTO result = new PermissionEditDTO();
        PermissionTmp permissionTmp = permissionTmpMapper.selectById(jobId, id);
        List<PermissionSql> targetSql = permissionSqlMapper.getByTmpId(jobId, id);
        String srcSql = permissionTmp.getSrcSql();
        // srcSql holds statements joined by '\n', as initUserAndRole writes them, so splitting on
        // '\n' yields one entry per statement. StringUtils.split drops empty tokens, so "A\n\nB"
        // gives [A, B].
        List<String> srcSqlList = StringUtils.isBlank(srcSql) ? Collections.emptyList() : Arrays.asList(StringUtils.split(srcSql, '\n'));
        result.setSrcSql(srcSqlList);
        result.setTargetSql(targetSql);
        return result;
    }

    /**
     * Brings a staging row's statements in line with the submitted list, matched by id. Stored ids
     * missing from the list are deleted, entries with an id are updated, and entries without an id
     * are inserted. Example: stored {1, 2, 3} and submitted [id 2, id 3, no id] delete 1, update 2
     * and 3, and insert one new row. A null list is treated as empty, so every stored statement is
     * deleted.
     */
    public void savePermissionSql(SavePermissionDDLVo param) {
        List<PermissionSqlVo> list = param.getList();
        Long jobId = param.getJobId();
        Long tmpId = param.getTmpId();
        if (Objects.isNull(list)) {
            list = Collections.emptyList();
        }
        // 删除已经删除的记录
        Set<Long> existed = permissionSqlMapper.getByTmpId(jobId, tmpId).stream().map(PermissionSql::getId).collect(Collectors.toSet());
        Set<Long> newest = list.stream().map(PermissionSqlVo::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<Long> deleteList = existed.stream().filter(item -> !newest.contains(item)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(deleteList)) {
            permissionSqlMapper.deleteByIds(deleteList);
        }
        // 更新已经存在的记录
        List<PermissionSqlVo> updateList = list.stream().filter(item -> Objects.nonNull(item.getId())).collect(Collectors.toList());
        for (PermissionSqlVo vo : updateList) {
            PermissionSql sql = new PermissionSql();
            sql.setId(vo.getId());
            sql.setSql(vo.getSql());
            permissionSqlMapper.updateByPrimaryKeySelective(sql);
        }
        // 新增的记录
        List<PermissionSql> addList = list.stream().filter(item -> Objects.isNull(item.getId())).map(item -> {
            PermissionSql sql = new PermissionSql();
            sql.setJobId(jobId);
            sql.setPermissionTmpId(tmpId);
            sql.setSql(item.getSql());
            sql.setStatus(JobStatusEnum.NO_STARTED.getStatus());
            return sql;
        }).collect(Collectors.toList());
        // Partitioning an empty list yields no chunks, so nothing is inserted when there are no
        // new entries.
        List<List<PermissionSql>> partition = Lists.partition(addList, 500);
        for (List<PermissionSql> subList : partition) {
            permissionSqlMapper.batchInsertAll(subList);
        }
    }

    /**
     * Runs every statement of one staging row and returns either "执行成功" or the failure messages
     * joined by newlines. At least a jobId is required, plus either a statement list or a tmp id.
     */
    public String executePermissionSql(ExecutePermissionSqlVo param) {
        // 参数校验
        Long jobId = param.getJobId();
        List<PermissionSqlVo> list = param.getList();
        Long id = param.getTmpId();
        if (Objects.isNull(jobId) || (CollectionUtils.isEmpty(list) && Objects.isNull(id))) {
            throw new ServiceException("参数错误");
        }
        // 保存
        if (CollectionUtils.isNotEmpty(list)) {
            SavePermissionDDLVo saveParam = new SavePermissionDDLVo();
            saveParam.setJobId(jobId);
            saveParam.setTmpId(id);
            saveParam.setList(list);
            this.savePermissionSql(saveParam);
        }
        // 执行
        List<PermissionSql> updateList = executePermissionSql(jobId, id);
        // The overload only collects results. Each result carries just id, status and logInfo, and
        // is persisted here with a selective update.
        for (PermissionSql sql : updateList) {
            permissionSqlMapper.updateByPrimaryKeySelective(sql);
        }
        // 更新权限状态
        boolean isFail = updateList.stream().anyMatch(item -> Objects.equals(item.getStatus(), JobStatusEnum.FAIL.getStatus()));
        PermissionTmpVo updateTmpParam = new PermissionTmpVo();
        updateTmpParam.setId(id);
        updateTmpParam.setJobId(jobId);
        updateTmpParam.setLogInfo(isFail ? "执行失败" : "执行成功");
        updateTmpParam.setStatus(isFail ? JobStatusEnum.FAIL.getStatus() : JobStatusEnum.SUCCESS.getStatus());
        permissionTmpMapper.update(updateTmpParam);
        List<String> errorList = updateList.stream().filter(item -> Objects.equals(item.getStatus(), JobStatusEnum.FAIL.getStatus())).map(PermissionSql::getLogInfo).collect(Collectors.toList());
        return CollectionUtils.isEmpty(errorList) ? "执行成功" : String.join("\n", errorList);
    }

    /**
     * Runs the statements of several staging rows over one shared connection and Statement. All
     * statements are loaded in one query and grouped by permissionTmpId. A statement that fails is
     * recorded and the loop goes on, so the remaining statements still run.
     */
    public void executePermissionSqlBatch(ExecutePermissionSqlBatchVo param) {
        List<Long> tmpList = param.getTmpList();
        Long jobId = param.getJobId();
        if (CollectionUtils.isEmpty(tmpList)) {
            throw new ServiceException("执行权限列表为空");
        }
        PermissionTmpVo vo = new PermissionTmpVo();
        vo.setJobId(jobId);
        vo.setPermissionIdList(tmpList);
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectByIds(vo);
        // Throws the same "empty list" error when none of the requested ids exist for this job.
        if (CollectionUtils.isEmpty(permissionTmpList)) {
            throw new ServiceException("执行权限列表为空");
        }
        List<PermissionSql> sqlList = permissionSqlMapper.getByTmpIdList(jobId, tmpList);
        Map<Long, List<PermissionSql>> sqlMap = sqlList.stream().collect(Collectors.groupingBy(PermissionSql::getPermissionTmpId));
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DbPoolManager.getConn(hoJob.getTargetConnectionId());
            statement = connection.createStatement();
            for (PermissionTmp permissionTmp : permissionTmpList) {
                List<PermissionSql> permissionSqlList = sqlMap.get(permissionTmp.getId());
                // A staging row with no statements is skipped, and its status stays as it was.
                if (CollectionUtils.isEmpty(permissionSqlList)) {
                    continue;
                }
                // isFail and updateList are reset for each staging row, so one row's failures do
                // not mark the next row.
                List<PermissionSql> updateList = new ArrayList<>();
                boolean isFail = false;
                for (PermissionSql sql : permissionSqlList) {
                    int status = JobStatusEnum.SUCCESS.getStatus();
                    String logInfo = "执行成功";
                    try {
                        statement.execute(sql.getSql());
                    } catch (Exception e) {
                        status = JobStatusEnum.FAIL.getStatus();
                        logInfo = e.getMessage();
                        isFail = true;
                    } finally {
                        PermissionSql updateSql = new PermissionSql();
                        updateSql.setId(sql.getId());
                        updateSql.setStatus(status);
                        updateSql.setLogInfo(logInfo);
                        updateList.add(updateSql);
                    }
                }
                // Statement results are saved after all statements of the row have run, and then
                // the row's own status is set from isFail.
                for (PermissionSql permissionSql : updateList) {
                    permissionSqlMapper.updateByPrimaryKeySelective(permissionSql);
                }
                PermissionTmpVo updateTmpParam = new PermissionTmpVo();
                updateTmpParam.setId(permissionTmp.getId());
                updateTmpParam.setJobId(jobId);
                updateTmpParam.setLogInfo(isFail ? "执行失败" : "执行成功");
                updateTmpParam.setStatus(isFail ? JobStatusEnum.FAIL.getStatus() : JobStatusEnum.SUCCESS.getStatus());
                permissionTmpMapper.update(updateTmpParam);
            }
        } catch (Exception e) {
            throw new ServiceException("获取目标数据库连接异常");
        } finally {
            // The Statement is closed before its connection. Each close failure is rethrown
            // unchecked.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Selects every PERMISSION and USER_ROLE row of the job and reuses the batch path by
     * overwriting param's tmpList. If there are no such rows, it throws a ServiceException instead
     * of running an empty batch.
     */
    public void executePermissionSqlAll(ExecutePermissionSqlBatchVo param) {
        Long jobId = param.getJobId();
        List<Integer> queryTypeList = Arrays.asList(PermissionTypeEnum.PERMISSION.getCode(), PermissionTypeEnum.USER_ROLE.getCode());
        List<PermissionTmp> list = permissionTmpMapper.getByTypes(jobId, queryTypeList);
        if (CollectionUtils.isEmpty(list)) {
            throw new ServiceException("没有需要处理的权限");
        }
        List<Long> idList = list.stream().map(PermissionTmp::getId).collect(Collectors.toList());
        param.setTmpList(idList);
        executePermissionSqlBatch(param);
    }

    /**
     * Removes both parts of a job's staging data: the per-job table and the job's PermissionSql
     * rows.
     */
    @Override
    public void deleteTable(Long jobId) {
        permissionTmpMapper.dropTable(jobId);
        permissionSqlMapper.deleteByJobId(jobId);
    }

    /**
     * Copies a job's staging rows and statements to another job, with execution state reset. If
     * reading the source counter throws for any reason, the method returns without creating
     * anything for the target.
     */
    @Override
    public void copy(Long sourceJobId, Long targetJobId) {
        Long maxId = null;
        try {
            maxId = permissionTmpMapper.selectCurr(sourceJobId);
        } catch (Exception e) {
            return;
        }
        // A null counter is treated as 0, so the target counter starts at 1.
        if (Objects.isNull(maxId)) {
            maxId = 0L;
        }
        // 创建表
        permissionTmpMapper.createTable(targetJobId);
        // 设置id的curr
        permissionTmpMapper.alterPKCurr(targetJobId, maxId + 1);
        // copy数据
        permissionTmpMapper.copyJobTmpData(sourceJobId, targetJobId);
        // 重置状态
        permissionTmpMapper.resetStatus(targetJobId);
        // copy sql
        PermissionSql query = new PermissionSql();
        // Only jobId is set on the query, so every PermissionSql row of the source job is
        // selected.
        query.setJobId(sourceJobId);
        List<PermissionSql> selectList = permissionSqlMapper.select(query);
        for (PermissionSql sql : selectList) {
            // Clearing the id lets the insert assign new ids. permissionTmpId is kept, so each
            // copied statement still points to the same staging row id in the target job.
            sql.setId(null);
            sql.setJobId(targetJobId);
            sql.setLogInfo("");
            sql.setStatus(JobStatusEnum.NO_STARTED.getStatus());
        }
        List<List<PermissionSql>> partition = Lists.partition(selectList, 500);
        for (List<PermissionSql> subList : partition) {
            permissionSqlMapper.batchInsertAll(subList);
        }
    }

    /**
     * Reads the staging row's statements from the database and runs each one on the target over
     * one connection. It returns one update object per statement (id, status, logInfo) and writes
     * nothing itself. Example: with three statements where the second fails, the result is
     * SUCCESS, FAIL with the driver message, SUCCESS. A failing statement does not stop the ones
     * after it.
     */
    private List<PermissionSql> executePermissionSql(Long jobId, Long id) {
        List<PermissionSql> result = new ArrayList<>();
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        List<PermissionSql> executeList = permissionSqlMapper.getByTmpId(jobId, id);
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DbPoolManager.getConn(hoJob.getTargetConnectionId());
            statement = connection.createStatement();
            for (PermissionSql sql : executeList) {
                int status = JobStatusEnum.SUCCESS.getStatus();
                String logInfo = "执行成功";
                try {
                    statement.execute(sql.getSql());
                } catch (Exception e) {
                    status = JobStatusEnum.FAIL.getStatus();
                    logInfo = e.getMessage();
                } finally {
                    PermissionSql update = new PermissionSql();
                    update.setId(sql.getId());
                    update.setStatus(status);
                    update.setLogInfo(logInfo);
                    result.add(update);
                }
            }
        } catch (Exception e) {
            throw new ServiceException("获取目标数据库连接异常");
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }

    /**
     * Runs one statement on a connection the caller owns. Only the Statement is closed here, and
     * the caller closes the connection. It returns true on success, and any SQLException from
     * execute or close reaches the caller, which records it as the row's failure.
     */
    public Boolean ddlExecutor(Connection conn, String ddl) throws SQLException {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            statement.execute(ddl);
            return true;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Saves an execution result for one staging row. Tag is set to true here, and resetData sets
     * it back to false before a new run.
     */
    public void updateStatusAndLog(Long jobId, Long permissionId, Integer status, String logInfo) {
        PermissionTmpVo update = new PermissionTmpVo();
        update.setJobId(jobId);
        update.setId(permissionId);
        update.setStatus(status);
        update.setLogInfo(logInfo);
        update.setTag(true);
        permissionTmpMapper.update(update);
    }

    /**
     * Returns one page of USER rows plus the job's user totals. Each returned row has the password
     * value inside its SQL, and its password field, replaced with the literal "identification", so
     * the page carries neither the stored AES value nor the plain password.
     */
    public ResultResponse<?> getUsers(QueryPermissionTmpVo params) {
        if (Objects.isNull(params)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(params.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        // Finished means SUCCESS or FAIL. A null status list gives the total count.
        List<Integer> finishStatus = Arrays.asList(JobStatusEnum.SUCCESS.getStatus(), JobStatusEnum.FAIL.getStatus());
        Integer finishCount = permissionTmpMapper.getByTypeAndStatusCount(params.getJobId(), PermissionTypeEnum.USER.getCode(), finishStatus);
        Integer totalCount = permissionTmpMapper.getByTypeAndStatusCount(params.getJobId(), PermissionTypeEnum.USER.getCode(), null);
        finishCount = Objects.isNull(finishCount) ? 0 : finishCount;
        totalCount = Objects.isNull(totalCount) ? 0 : totalCount;
        UserRolePermissionPageDTO result = new UserRolePermissionPageDTO();
        result.setTotal(totalCount);
        result.setFinished(finishCount);
        // Offset from a 1-based page number. Example: pageNum 2 with pageSize 10 gives offset 10.
        int offset = (params.getPageNum() - 1) * params.getPageSize();
        params.setOffset(offset);
        // Sets the type on params so that both selectList and the later selectCount filter on
        // users only.
        params.setType(PermissionTypeEnum.USER.getCode());
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectList(params);
        for (PermissionTmp permissionTmp : permissionTmpList) {
            String sql = permissionTmp.getSrcSql();
            // The same literal is checked after RSA decryption in updateUserSql and
            // updateAllPassword. There it means keep the stored password.
            String password = "identification";
            // 将sql中的密码替换为标识
            permissionTmp.setSrcSql(replaceSqlPassword(sql, password));
            permissionTmp.setPassword(password);
        }
        Integer total = permissionTmpMapper.selectCount(params);
        PageResult<PermissionTmp> pageResult = new PageResult<>();
        // 计算总页数
        Integer pageSize = params.getPageSize();
        int pages = 0;
        // Ceiling division. Pages stay 0 when pageSize is null or 0 or less. Example: total 21
        // with pageSize 10 gives 3.
        if (pageSize != null && pageSize > 0) {
            pages = (total + pageSize - 1) / pageSize;
        }
        pageResult.setList(permissionTmpList);
        pageResult.setPageNum(params.getPageNum());
        pageResult.setPageSize(params.getPageSize());
        pageResult.setTotal(total);
        pageResult.setPages(pages);
        result.setPageResult(pageResult);
        return ResultResponse.success(result);
    }

    /**
     * The role version of getUsers, counted and paged in the same way. Role SQL carries no
     * password, so rows are returned without masking.
     */
    public ResultResponse<?> getRoles(QueryPermissionTmpVo params) {
        if (Objects.isNull(params)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(params.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        List<Integer> finishStatus = Arrays.asList(JobStatusEnum.SUCCESS.getStatus(), JobStatusEnum.FAIL.getStatus());
        Integer finishCount = permissionTmpMapper.getByTypeAndStatusCount(params.getJobId(), PermissionTypeEnum.ROLE.getCode(), finishStatus);
        Integer totalCount = permissionTmpMapper.getByTypeAndStatusCount(params.getJobId(), PermissionTypeEnum.ROLE.getCode(), null);
        finishCount = Objects.isNull(finishCount) ? 0 : finishCount;
        totalCount = Objects.isNull(totalCount) ? 0 : totalCount;
        UserRolePermissionPageDTO result = new UserRolePermissionPageDTO();
        result.setTotal(totalCount);
        result.setFinished(finishCount);
        int offset = (params.getPageNum() - 1) * params.getPageSize();
        params.setOffset(offset);
        params.setType(PermissionTypeEnum.ROLE.getCode());
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectList(params);
        Integer total = permissionTmpMapper.selectCount(params);
        PageResult<PermissionTmp> pageResult = new PageResult<>();
        // 计算总页数
        Integer pageSize = params.getPageSize();
        int pages = 0;
        if (pageSize != null && pageSize > 0) {
            pages = (total + pageSize - 1) / pageSize;
        }
        pageResult.setList(permissionTmpList);
        pageResult.setPageNum(params.getPageNum());
        pageResult.setPageSize(params.getPageSize());
        pageResult.setTotal(total);
        pageResult.setPages(pages);
        result.setPageResult(pageResult);
        return ResultResponse.success(result);
    }

    /**
     * Checks the edited CREATE USER statement on the target before saving. The password inside
     * IDENTIFIED BY is expected to be RSA-encrypted by the caller. After decryption, the marker
     * "identification" means keep the password stored on the row, and any other value is
     * AES-encrypted and written into both the password field and the SQL. The saved SQL therefore
     * holds AES ciphertext, which the execution methods replace with plaintext before running it.
     */
    public ResultResponse<?> updateUserSql(PermissionTmpVo permissionTmpVo) throws Exception {
        if (Objects.isNull(permissionTmpVo)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(permissionTmpVo.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        if (StringUtils.isBlank(permissionTmpVo.getSrcSql())) {
            throw new IllegalArgumentException("SQL语句为空");
        }
        // Validation throws IllegalArgumentException when the text does not start with CREATE USER
        // or when the target rejects it. It happens before any write, so a rejected statement
        // leaves the row unchanged.
        validateCreateUserSql(permissionTmpVo.getSrcSql(), permissionTmpVo.getJobId());
        String sql = permissionTmpVo.getSrcSql();
        String foundPwd = extractSqlPassword(sql);
        // With no IDENTIFIED BY clause, or an empty quoted value such as '', the SQL is saved as
        // submitted, with whatever password the vo carries.
        if (StringUtils.isNotEmpty(foundPwd)) {
            String decryPwd = RSAUtil.decrypt(foundPwd);
            if ("identification".equals(decryPwd)) {
                // 查询用户是否存在
                PermissionTmp permissionTmp = permissionTmpMapper.selectById(permissionTmpVo.getJobId(), permissionTmpVo.getId());
                if (Objects.isNull(permissionTmp)) {
                    return ResultResponse.failed("用户不存在");
                }
                permissionTmpVo.setPassword(permissionTmp.getPassword());
                permissionTmpVo.setSrcSql(replaceSqlPassword(sql, permissionTmp.getPassword()));
            } else {
                String encrPwd = AESUtils.encrypt(decryPwd);
                permissionTmpVo.setPassword(encrPwd);
                permissionTmpVo.setSrcSql(replaceSqlPassword(sql, encrPwd));
            }
        }
        permissionTmpMapper.update(permissionTmpVo);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * Checks that the text is a CREATE ROLE statement the target can parse, then saves the vo as
     * given. No password handling is needed.
     */
    public ResultResponse<?> updateRoleSql(PermissionTmpVo permissionTmpVo) {
        if (Objects.isNull(permissionTmpVo)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(permissionTmpVo.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        if (StringUtils.isBlank(permissionTmpVo.getSrcSql())) {
            throw new IllegalArgumentException("SQL语句为空");
        }
        validateCreateRoleSql(permissionTmpVo.getSrcSql(), permissionTmpVo.getJobId());
        permissionTmpMapper.update(permissionTmpVo);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * Runs the CREATE statements of the selected user or role rows on the target. For users, the
     * AES value stored in each row's SQL is decrypted and put back into the SQL on the in-memory
     * copy only, so plaintext is never written back. The response reports success even if some
     * statements failed, and each row's status and log show its own result.
     */
    public ResultResponse<?> execUserAndRoleBatch(PermissionTmpVo permissionTmpVo) {
        if (Objects.isNull(permissionTmpVo)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(permissionTmpVo.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        if (CollectionUtil.isEmpty(permissionTmpVo.getPermissionIdList())) {
            return ResultResponse.failed("没有勾选数据");
        }
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectByIds(permissionTmpVo);
        if (CollectionUtil.isEmpty(permissionTmpList)) {
            return ResultResponse.failed("用户不存在");
        }
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(permissionTmpVo.getJobId());
        if (hoJob == null) {
            return ResultResponse.failed("任务不存在");
        }
        // 处理用户的db密码
        if (permissionTmpVo.getType() == PermissionTypeEnum.USER.getCode()) {
            for (PermissionTmp permissionTmp : permissionTmpList) {
                permissionTmp.setSrcSql(replaceSqlPassword(permissionTmp.getSrcSql(), AESUtils.decrypt(permissionTmp.getPassword())));
            }
        }
        // The rows are reset to NO_STARTED before running, so the final status and log of each row
        // come only from this run.
        resetData(hoJob, permissionTmpList);
        execUserAndRole(hoJob, permissionTmpList);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * Saves the edit of one user or role, then runs it. The first id of permissionIdList becomes
     * the vo's id for the save, and the user or role save path is chosen by type. The response
     * message is the first row's logInfo, which execUserAndRole has just set to "执行成功" or to the
     * driver's error text.
     */
    @Transactional
    public ResultResponse<?> execUserAndRoleSingle(PermissionTmpVo permissionTmpVo) throws Exception {
        if (Objects.isNull(permissionTmpVo)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(permissionTmpVo.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        if (CollectionUtil.isEmpty(permissionTmpVo.getPermissionIdList())) {
            throw new IllegalArgumentException("用户或角色id为空");
        }
        permissionTmpVo.setId(permissionTmpVo.getPermissionIdList().get(0));
        if (permissionTmpVo.getType() == PermissionTypeEnum.USER.getCode()) {
            this.updateUserSql(permissionTmpVo);
        } else {
            this.updateRoleSql(permissionTmpVo);
        }
        // 查询用户或角色是否存在
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectByIds(permissionTmpVo);
        if (CollectionUtil.isEmpty(permissionTmpList)) {
            return ResultResponse.failed("用户不存在");
        }
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(permissionTmpVo.getJobId());
        if (hoJob == null) {
            return ResultResponse.failed("任务不存在");
        }
        // 处理用户的db密码
        if (permissionTmpVo.getType() == PermissionTypeEnum.USER.getCode()) {
            for (PermissionTmp permissionTmp : permissionTmpList) {
                permissionTmp.setSrcSql(replaceSqlPassword(permissionTmp.getSrcSql(), AESUtils.decrypt(permissionTmp.getPassword())));
            }
        }
        resetData(hoJob, permissionTmpList);
        execUserAndRole(hoJob, permissionTmpList);
        return ResultResponse.success("message", permissionTmpList.get(0).getLogInfo());
    }

    /**
     * Runs the CREATE statements of every row of the given type in the job, in the same order as
     * execUserAndRoleBatch: decrypt user passwords in memory, reset, then run. An empty result
     * gives a "user" or a "role" not-found message, chosen by type.
     */
    public ResultResponse<?> execUserAndRoleAll(Long jobId, Integer type) {
        if (Objects.isNull(jobId)) {
            throw new IllegalArgumentException("任务id为空");
        }
        PermissionTmpVo query = new PermissionTmpVo();
        query.setJobId(jobId);
        query.setType(type);
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectListAll(query);
        if (CollectionUtil.isEmpty(permissionTmpList)) {
            if (type == PermissionTypeEnum.USER.getCode()) {
                return ResultResponse.failed("用户不存在");
            } else {
                return ResultResponse.failed("角色不存在");
            }
        }
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        if (hoJob == null) {
            return ResultResponse.failed("任务不存在");
        }
        // 处理用户的db密码
        if (type == PermissionTypeEnum.USER.getCode()) {
            for (PermissionTmp permissionTmp : permissionTmpList) {
                permissionTmp.setSrcSql(replaceSqlPassword(permissionTmp.getSrcSql(), AESUtils.decrypt(permissionTmp.getPassword())));
            }
        }
        resetData(hoJob, permissionTmpList);
        execUserAndRole(hoJob, permissionTmpList);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * Builds the grant and role-membership child rows for the job's users, but only when
     * selectUserList returns rows.
     */
    @Override
    public void insertUserPermissionSql(HoJob hoJob) {
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectUserList(hoJob.getId());
        if (CollectionUtil.isNotEmpty(permissionTmpList)) {
            initUserAndRole(hoJob, permissionTmpList);
        }
    }

    /**
     * Puts rows back to NO_STARTED with no log and tag false, in chunks of 1000 ids per reset
     * call. Example: 2500 ids give three calls of 1000, 1000 and 500.
     */
    private void resetData(HoJob hoJob, List<PermissionTmp> permissionTmpList) {
        if (CollectionUtil.isEmpty(permissionTmpList)) {
            return;
        }
        List<Long> updateIdList = permissionTmpList.stream().map(PermissionTmp::getId).collect(Collectors.toList());
        List<List<Long>> idList = Lists.partition(updateIdList, 1000);
        for (List<Long> ids : idList) {
            // 重置数据
            PermissionTmpVo updateVo = new PermissionTmpVo();
            updateVo.setJobId(hoJob.getId());
            updateVo.setPermissionIdList(ids);
            updateVo.setTag(false);
            updateVo.setLogInfo(null);
            updateVo.setStatus(JobStatusEnum.NO_STARTED.getStatus());
            permissionTmpMapper.reset(updateVo);
        }
    }

    /**
     * Drops each user or role on the target over one connection. A failure for one object is
     * logged at info and the loop continues. A failure to get the pool or connection is logged and
     * rethrown unchecked.
     */
    private void deleteUserAndRole(HoJob hoJob, List<PermissionTmp> permissionTmpList) {
        Connection connDes = null;
        try {
            DataSource desDataSource = DbPoolManager.getDbPool(hoJob.getTargetConnectionId());
            connDes = desDataSource.getConnection();
            for (PermissionTmp permissionTmp : permissionTmpList) {
                try {
                    String sql = generateDropSql(permissionTmp);
                    ddlExecutor(connDes, sql);
                } catch (Exception e) {
                    log.info("删除用户失败: {}, 异常信息: {}", permissionTmp.getSrcObjectName(), e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("获取目标库连接失败", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (connDes != null) {
                    connDes.close();
                }
            } catch (SQLException e) {
                log.error("关闭数据库连接失败", e);
            }
        }
    }

    /**
     * Builds "DROP USER name" or "DROP ROLE name" from the stored source name. Example: a USER row
     * named app gives "DROP USER app". Any other type gives an empty string.
     */
    private String generateDropSql(PermissionTmp permissionTmp) {
        String sql = "";
        if (permissionTmp.getType() == PermissionTypeEnum.USER.getCode()) {
            sql = "DROP USER " + permissionTmp.getSrcObjectName();
        } else if (permissionTmp.getType() == PermissionTypeEnum.ROLE.getCode()) {
            sql = "DROP ROLE " + permissionTmp.getSrcObjectName();
        }
        return sql;
    }

    /**
     * Builds the GRANT statements for each given row from source metadata. The source pool comes
     * from the job's source data source, and the database id from its database name. For every
     * row, raw privileges are resolved, the object ids that need details are loaded in one call,
     * and PermissionSqlGenerator turns them into statements. A non-empty result is stored as a
     * PERMISSION child row (pid = the parent row id) together with one NO_STARTED PermissionSql
     * per statement.
     */
    public void initUserAndRole(HoJob hoJob, List<PermissionTmp> permissionTmpList) {
        Connection connDes = null;
        try {
            log.info("----开始初始化用户角色权限----");
            // 获取源库连接池
            RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getSourceConnectionId());
            DataSource dataSource = DbPoolManager.getDbPool(srcDataSource);
            DataSource desDataSource = DbPoolManager.getDbPool(hoJob.getTargetConnectionId());
            connDes = desDataSource.getConnection();
            // 初始化元数据服务
            HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
            int dbId = metaDataService.getDbId(srcDataSource.getDatabaseName());
            // 生成权限语句
            List<SysRoleMembers> userRoles = metaDataService.getUserRoles(dbId);
            // Role memberships of the source database are grouped by user id, so each user's roles
            // are looked up once inside the loop.
            Map<Integer, List<SysRoleMembers>> userRoleMap = userRoles.stream().collect(Collectors.groupingBy(x -> x.getUserId()));
            // Maps source object id to name for the rows passed in. Role names in GRANT ROLE lines
            // resolve only to roles among these rows, and an id not found is concatenated as the
            // text "null". Collectors.toMap throws IllegalStateException if two rows share a
            // source object id, which ends the whole run in the outer catch.
            Map<Integer, String> userNameMap = permissionTmpList.stream().collect(Collectors.toMap(PermissionTmp::getSrcObjectId, PermissionTmp::getSrcObjectName));
            // One map instance is passed to every generateGrants call of this run.
            Map<String, String> schemaMapping = new HashMap<>();
            for (PermissionTmp permissionTmp : permissionTmpList) {
                // Each row has its own try, so a failure for one user or role is logged at info
                // and the rest continue. Rows already inserted for that user stay in place.
                try {
                    // 查询原始权限
                    List<ResolvedPermission> perms = metaDataService.queryRawPrivileges(permissionTmp.getSrcObjectId(), dbId);
                    // 收集对象ID
                    List<Integer> objectIds = perms.stream()
                            .filter(ResolvedPermission::needsObjectInfo)
                            .map(ResolvedPermission::getObjectId)
                            .distinct()
                            .collect(Collectors.toList());

                    // 查询对象信息
                    Map<Integer, ObjectInfo> objectInfoMap = new HashMap<>();
                    if (!objectIds.isEmpty()) {
                        objectInfoMap = metaDataService.queryObjectInfos(objectIds, dbId);
                    }
                    String granteeName = permissionTmp.getSrcObjectName();
                    // 生成授权语句
                    List<String> grantSqls = PermissionSqlGenerator.generateGrants(perms, objectInfoMap, granteeName, schemaMapping);
                    if (CollectionUtil.isNotEmpty(grantSqls)) {
                        // The statements are joined with '\n', which getPermissionEditSqlList
                        // splits apart again.
                        String grantSqlStr = String.join("\n", grantSqls);
                        PermissionTmpVo insertPermissionTmp = new PermissionTmpVo();
                        insertPermissionTmp.setJobId(hoJob.getId());
                        insertPermissionTmp.setPid(permissionTmp.getId());
                        insertPermissionTmp.setType(PermissionTypeEnum.PERMISSION.getCode());
                        insertPermissionTmp.setStatus(JobStatusEnum.NO_STARTED.getStatus());
                        insertPermissionTmp.setSrcDbId(permissionTmp.getSrcDbId());
                        insertPermissionTmp.setSrcObjectId(permissionTmp.getSrcObjectId());
                        insertPermissionTmp.setSrcObjectName(permissionTmp.getSrcObjectName());
                        insertPermissionTmp.setTag(false);
                        insertPermissionTmp.setSrcSql(grantSqlStr);
                        permissionTmpMapper.insertOne(insertPermissionTmp);
                        List<PermissionSql> permissionSqlList = new ArrayList<>();
                        for (String grantSql : grantSqls) {
                            PermissionSql psql = new PermissionSql();
                            // The statements are linked through the id that insertOne sets on
                            // insertPermissionTmp, so insertOne has to run first.
                            psql.setPermissionTmpId(insertPermissionTmp.getId());
                            psql.setSql(grantSql);
                            psql.setJobId(hoJob.getId());
                            psql.setLogInfo("");
                            psql.setStatus(JobStatusEnum.NO_STARTED.getStatus());
                            permissionSqlList.add(psql);
                        }
                        permissionSqlService.batchInsert(permissionSqlList, 500);
                    }
                    // Only USER rows get a USER_ROLE child. Example: a user holding two roles gets
                    // two "GRANT ROLE <role> TO <user>" lines, stored as one row plus two
                    // statements.
                    if (permissionTmp.getType() == PermissionTypeEnum.USER.getCode()) {
                        List<String> roleSqlList = new ArrayList<>();
                        if (userRoleMap.containsKey(permissionTmp.getSrcObjectId())) {
                            List<SysRoleMembers> roles = userRoleMap.get(permissionTmp.getSrcObjectId());
                            for (SysRoleMembers role : roles) {
                                String roleSql = "GRANT ROLE " + userNameMap.get(role.getRoleId()) + " TO " + userNameMap.get(permissionTmp.getSrcObjectId());
                                roleSqlList.add(roleSql);
                            }
                        }
                        if (CollectionUtil.isNotEmpty(roleSqlList)) {
                            String roleSqlStr = String.join("\n", roleSqlList);
                            PermissionTmpVo userRolePermission = new PermissionTmpVo();
                            userRolePermission.setJobId(hoJob.getId());
                            userRolePermission.setPid(permissionTmp.getId());
                            userRolePermission.setType(PermissionTypeEnum.USER_ROLE.getCode());
                            userRolePermission.setStatus(JobStatusEnum.NO_STARTED.getStatus());
                            userRolePermission.setSrcDbId(permissionTmp.getSrcDbId());
                            userRolePermission.setSrcObjectId(permissionTmp.getSrcObjectId());
                            userRolePermission.setSrcObjectName(permissionTmp.getSrcObjectName());
                            userRolePermission.setTag(false);
                            userRolePermission.setSrcSql(roleSqlStr);
                            permissionTmpMapper.insertOne(userRolePermission);
                            List<PermissionSql> permissionSqlList = new ArrayList<>();
                            for (String roleSql : roleSqlList) {
                                PermissionSql psql = new PermissionSql();
                                psql.setPermissionTmpId(userRolePermission.getId());
                                psql.setSql(roleSql);
                                psql.setJobId(hoJob.getId());
                                psql.setLogInfo("");
                                psql.setStatus(JobStatusEnum.NO_STARTED.getStatus());
                                permissionSqlList.add(psql);
                            }
                            permissionSqlService.batchInsert(permissionSqlList, 500);
                        }
                    }
                } catch (Exception e) {
                    log.info("执行权限初始化失败: {}, 异常信息：{}", permissionTmp.getSrcObjectName(), e.getMessage());
                }
            }
            log.info("----初始化用户角色权限完成----");
        } catch (Exception e) {
            log.error("获取目标库连接失败", e);
            throw new RuntimeException(e);
        } finally {
            // A failure while closing the target connection is only logged, so it does not hide
            // the result of the method.
            try {
                if (connDes != null) {
                    connDes.close();
                }
            } catch (SQLException e) {
                log.error("关闭数据库连接失败", e);
            }
        }
    }

    /**
     * Runs each row's srcSql on one target connection and saves status, log and tag through
     * updateStatusAndLog. logInfo is also set on the in-memory row, because execUserAndRoleSingle
     * returns that value. A failing row is recorded and logged, and the loop continues. Only a
     * failure to get the pool or connection stops the run.
     */
    private void execUserAndRole(HoJob hoJob, List<PermissionTmp> permissionTmpList) {
        Connection connDes = null;
        try {
            log.info("----开始执行用户角色迁移----");
            DataSource desDataSource = DbPoolManager.getDbPool(hoJob.getTargetConnectionId());
            connDes = desDataSource.getConnection();
            for (PermissionTmp permissionTmp : permissionTmpList) {
                try {
                    ddlExecutor(connDes, permissionTmp.getSrcSql());
                    // 成功更新结果为成功
                    updateStatusAndLog(hoJob.getId(), permissionTmp.getId(), JobStatusEnum.SUCCESS.getStatus(), "执行成功");
                    permissionTmp.setLogInfo("执行成功");
                } catch (Exception e) {
                    updateStatusAndLog(hoJob.getId(), permissionTmp.getId(), JobStatusEnum.FAIL.getStatus(), e.getMessage());
                    permissionTmp.setLogInfo(e.getMessage());
                    if (permissionTmp.getType() == PermissionTypeEnum.USER.getCode()) {
                        log.info("执行创建用户SQL失败: {}, 异常信息: {}", permissionTmp.getSrcObjectName(), e.getMessage());
                    } else {
                        log.info("执行创建角色SQL失败: {}, 异常信息: {}", permissionTmp.getSrcObjectName(), e.getMessage());
                    }
                }
            }
            log.info("----用户角色迁移结束----");
        } catch (Exception e) {
            log.error("获取目标库连接失败", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (connDes != null) {
                    connDes.close();
                }
            } catch (SQLException e) {
                log.error("关闭数据库连接失败", e);
            }
        }
    }

    /**
     * Removes the generated PERMISSION and USER_ROLE rows in one transaction and keeps the USER
     * and ROLE rows they were built from. PermissionSql rows are not touched here.
     */
    @Transactional
    public void deletePermissionAndRoleRows(Long jobId) {
        permissionTmpMapper.deleteByType(jobId, PermissionTypeEnum.PERMISSION.getCode());
        permissionTmpMapper.deleteByType(jobId, PermissionTypeEnum.USER_ROLE.getCode());
    }

    /**
     * Removes child rows by parent id in chunks of 1000. Example: 1001 parent ids give two calls.
     * A null or empty list returns at once. The calls share one transaction, so a runtime failure
     * in a later chunk also undoes the earlier ones.
     */
    @Transactional
    public void deletePermissionAndRoleRowsByPids(Long jobId, List<Long> pidList) {
        if (CollectionUtil.isEmpty(pidList)) {
            return;
        }
        List<List<Long>> idList = Lists.partition(pidList, 1000);
        for (List<Long> ids : idList) {
            permissionTmpMapper.deleteByPidList(jobId, ids);
        }
    }

    /**
     * Turns the job's user and role rows into name and type filter options. With no rows the list
     * is empty, never null.
     */
    public List<UserRoleFilterDTO> getAllUserRole(Long jobId) {
        List<UserRoleFilterDTO> result = new ArrayList<>();
        List<PermissionTmp> allUserRole = permissionTmpMapper.getAllUserRole(jobId);
        if (CollectionUtils.isEmpty(allUserRole)) {
            return result;
        }
        for (PermissionTmp tmp : allUserRole) {
            UserRoleFilterDTO dto = new UserRoleFilterDTO();
            dto.setSubjectName(tmp.getSrcObjectName());
            dto.setSubjectType(tmp.getType());
            result.add(dto);
        }
        return result;
    }

    /**
     * Sets a new password for one user row. The caller sends it RSA-encrypted, and decryption
     * failure becomes ServiceException("解密失败"). The password field changes only when the decrypted
     * value is not the marker "identification". The SQL's IDENTIFIED BY value is rewritten with
     * the newly AES-encrypted value whenever the SQL is not empty. The row is saved through
     * updateAllUserPassword as a one-element list.
     */
    public ResultResponse<?> updateUserPassword(PermissionTmpVo permissionTmpVo) throws Exception {
        if (Objects.isNull(permissionTmpVo)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(permissionTmpVo.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        if (Objects.isNull(permissionTmpVo.getPassword())) {
            throw new IllegalArgumentException("密码为空");
        }
        // 解密密码
        String password = "";
        try {
            password = RSAUtil.decrypt(permissionTmpVo.getPassword());
        } catch (Exception e) {
            throw new ServiceException("解密失败");
        }
        // 查询用户是否存在
        PermissionTmp permissionTmp = permissionTmpMapper.selectById(permissionTmpVo.getJobId(), permissionTmpVo.getId());
        if (Objects.isNull(permissionTmp)) {
            return ResultResponse.failed("用户不存在");
        }
        String encrPassword = AESUtils.encrypt(password);
        if (!"identification".equals(password)) {
            permissionTmp.setPassword(encrPassword);
        }
        String sql = permissionTmp.getSrcSql();
        if (StringUtils.isNotEmpty(sql) && StringUtils.isNotEmpty(encrPassword)) {
            permissionTmp.setSrcSql(replaceSqlPassword(sql, encrPassword));
        }
        List<PermissionTmp> updateList = Lists.newArrayList();
        updateList.add(permissionTmp);
        permissionTmpMapper.updateAllUserPassword(permissionTmpVo.getJobId(), updateList);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * Gives every USER row of the job one common password, AES-encrypted. If the decrypted input
     * is the marker "identification", the stored password of the row given by id is decrypted and
     * used as the common value, which requires that row to exist and to have a password. Rows with
     * empty SQL keep their password but are still passed to updateAllUserPassword.
     */
    @Transactional
    public ResultResponse<?> updateAllPassword(PermissionTmpVo permissionTmpVo) throws Exception {
        if (Objects.isNull(permissionTmpVo)) {
            throw new IllegalArgumentException("参数为空");
        }
        if (Objects.isNull(permissionTmpVo.getJobId())) {
            throw new IllegalArgumentException("任务id为空");
        }
        if (Objects.isNull(permissionTmpVo.getPassword())) {
            throw new IllegalArgumentException("密码为空");
        }
        // 解密密码
        String password = "";
        try {
            password = RSAUtil.decrypt(permissionTmpVo.getPassword());
        } catch (Exception e) {
            throw new ServiceException("解密失败");
        }
        if ("identification".equals(password)) {
            PermissionTmp permissionTmp = permissionTmpMapper.selectById(permissionTmpVo.getJobId(), permissionTmpVo.getId());
            if (Objects.isNull(permissionTmp)) {
                return ResultResponse.failed("用户不存在");
            }
            if (StringUtils.isEmpty(permissionTmp.getPassword())) {
                return ResultResponse.failed("用户密码为空");
            }
            password = AESUtils.decrypt(permissionTmp.getPassword());
        }
        String encrPassword = AESUtils.encrypt(password);
        // 查询所有用户
        PermissionTmpVo query = new PermissionTmpVo();
        query.setJobId(permissionTmpVo.getJobId());
        query.setType(PermissionTypeEnum.USER.getCode());
        List<PermissionTmp> permissionTmpList = permissionTmpMapper.selectListAll(query);
        for (PermissionTmp permissionTmp : permissionTmpList) {
            String sql = permissionTmp.getSrcSql();
            if (StringUtils.isNotEmpty(sql) && StringUtils.isNotEmpty(encrPassword)) {
                permissionTmp.setSrcSql(replaceSqlPassword(sql, encrPassword));
                permissionTmp.setPassword(encrPassword);
            }
        }
        permissionTmpMapper.updateAllUserPassword(permissionTmpVo.getJobId(), permissionTmpList);
        return ResultResponse.success("message", "更新成功");
    }

    /**
     * Rewrites every IDENTIFIED BY value in the SQL and keeps its keyword, spacing and quote
     * character. Quote characters in the new password are doubled, and quoteReplacement keeps $
     * and \ from being read as group references. Example: password O'k turns "IDENTIFIED BY 'old'"
     * into "IDENTIFIED BY 'O''k'". Empty SQL gives null, and a null password gives an empty quoted
     * value.
     */
    private String replaceSqlPassword(String sql, String password) {
        if (StringUtils.isEmpty(sql)) return null;
        if (password == null) password = ""; // 处理空密码

        Matcher matcher = SQL_PASSWORD_PATTERN.matcher(sql);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String prefix = matcher.group(1); // "IDENTIFIED BY "
            String quote = matcher.group(2); // 引号
            String escapedPwd = Matcher.quoteReplacement(password.replace(quote, quote + quote));
            matcher.appendReplacement(sb, prefix + quote + escapedPwd + quote);
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Returns the unquoted value of the first IDENTIFIED BY clause only, or null when the SQL is
     * empty or has no such clause. Example: IDENTIFIED BY "abc" gives abc.
     */
    private String extractSqlPassword(String sql) {
        if (StringUtils.isEmpty(sql)) return null;
        Matcher matcher = SQL_PASSWORD_PATTERN.matcher(sql);
        if (matcher.find()) {
            return matcher.group(3);
        }
        return null;
    }

    /**
     * Checks a CREATE USER statement in two steps before it is saved. The first is a prefix check
     * on the text, and the second is a parse on the target through PREPARE. A parse error from the
     * database becomes IllegalArgumentException with its message. Failures in getting the pool or
     * a connection become RuntimeException.
     */
    private void validateCreateUserSql(String sql, Long jobId) {
        // 基础SQL规范校验
        if (StringUtils.isEmpty(sql)) {
            throw new IllegalArgumentException("SQL语句不能为空");
        }

        // 规范化SQL字符串
        String upperSql = sql.trim().toUpperCase().replaceAll("\\s+", " ");
        if (!upperSql.startsWith("CREATE USER ")) {
            throw new IllegalArgumentException("仅允许执行CREATE USER语句");
        }

        // 获取目标数据库连接
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        DataSource desDataSource = null;
        try {
            desDataSource = DbPoolManager.getDbPool(hoJob.getTargetConnectionId());
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("获取连接池操作被中断", e);
        } catch (SQLException e) {
            throw new RuntimeException("获取数据库连接池失败", e);
        }

        try (Connection conn = desDataSource.getConnection()) {
            // 预解析SQL语句结构
            String prepareSql = String.format("PREPARE validate_stmt AS %s", sql);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(prepareSql);
                // 释放预解析的语句
                stmt.execute("DEALLOCATE validate_stmt");
            } catch (SQLException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        } catch (SQLException e) {
            throw new RuntimeException("获取数据库连接失败", e);
        }

    }

    /**
     * Same two-step check as validateCreateUserSql, but the text must start with CREATE ROLE after
     * the same normalisation.
     */
    private void validateCreateRoleSql(String sql, Long jobId) {
        // 基础SQL规范校验
        if (StringUtils.isEmpty(sql)) {
            throw new IllegalArgumentException("SQL语句不能为空");
        }

        // 规范化SQL字符串
        String upperSql = sql.trim().toUpperCase().replaceAll("\\s+", " ");
        if (!upperSql.startsWith("CREATE ROLE ")) {
            throw new IllegalArgumentException("仅允许执行CREATE ROLE语句");
        }

        // 获取目标数据库连接
        HoJob hoJob = hoJobMapper.selectByPrimaryKey(jobId);
        DataSource desDataSource = null;
        try {
            desDataSource = DbPoolManager.getDbPool(hoJob.getTargetConnectionId());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("获取连接池操作被中断", e);
        } catch (SQLException e) {
            throw new RuntimeException("获取数据库连接池失败", e);
        }

        try (Connection conn = desDataSource.getConnection()) {
            // 预解析SQL语句结构
            String prepareSql = String.format("PREPARE validate_stmt AS %s", sql);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(prepareSql);
                // 释放预解析的语句
                stmt.execute("DEALLOCATE validate_stmt");
            } catch (SQLException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        } catch (SQLException e) {
            throw new RuntimeException("获取数据库连接失败", e);
        }
    }
}
