/*
 * Gives access to a job's temporary object table, where most calls take the job id first and a row
 * id or list of ids second. createTable makes the table, and the selection methods find rows by
 * id, parent and type, source schema, and object name. The status methods record success, failure,
 * warning or check failure for one row. Tagging methods mark or unmark a set of rows, and the
 * schema methods check or create schemas in the destination, for migration and for data checking.
 * Most lookups return HoJobTmp rows or lists directly, while edits and schema actions return a
 * ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.task.CreateSchemaListVO;

import java.util.List;

public interface HoJobTempService {

    /**
     * 创建数据库迁移修复任务 临时 表
     *
     * @param jobId
     */
    void createTable(Long jobId);

    /**
     * 查询对象
     *
     * @param jobId
     * @param id
     * @return
     */
    HoJobTmp selectById(Long jobId, Long id);

    /**
     * 查询对象
     *
     * @param jobId
     * @param parentId
     * @param typeList
     * @return
     */
    List<HoJobTmp> selectByParentIdAndType(Long jobId, Long parentId, List<Integer> typeList);

    /**
     * 查询对象
     *
     * @param jobId
     * @param srcSchemaName
     * @return
     */
    List<HoJobTmp> selectBySrcSchemaName(Long jobId, String srcSchemaName);

    /**
     * <p>Description: 查询源库 schema objecName </p>
     *
     * @param jobId
     * @param srcSchemaName
     * @param srcObjectName
     * @return List<HoJobTmp>
     */
    List<HoJobTmp> selectBySrcSchemaAndSrcObj(Long jobId, String srcSchemaName, String srcObjectName);

    /**
     * <p>Description: 查询源库 schema objecName </p>
     *
     * @param jobId
     * @param srcSchemaName
     * @param srcObjectName
     * @return HoJobTmp
     */
    HoJobTmp selectBySrcSchemaAndObj(Long jobId, String srcSchemaName, String srcObjectName, Integer type);

    /**
     * 更新数据库迁移修复任务临时表数据状态
     *
     * @param jobId
     * @param hoJobTmp
     */
    int updateSelective(Long jobId, HoJobTmp hoJobTmp);

    /**
     * <p>Description: 更新数据库迁移修复任务临时表数据状态 - 数据巡检</p>
     *
     * @param jobId
     * @param hoJobTmp
     * @return int
     */
    int updateCheckSelective(Long jobId, HoJobTmp hoJobTmp);

    /**
     * 更新数据库迁移修复任务临时表表单， 如果传递表单数据为null,则清除数据库内容
     *
     * @param jobId
     * @param hoJobTmp
     */
    int updateDestDDlToNull(Long jobId, HoJobTmp hoJobTmp);

    /**
     * 更新数据库迁移修复任务临时表表单， 如果传递表单数据为null,则清除数据库内容
     *
     * @param jobId
     * @param hoJobTmp
     */
    int updateBackDDlToNull(Long jobId, HoJobTmp hoJobTmp);

    /**
     * 更新数据库迁移修复任务临时表数据成功
     *
     * @param jobId
     * @param tmpId
     */
    void success(Long jobId, Long tmpId);

    /**
     * 更新数据库迁移修复任务临时表数据失败
     *
     * @param jobId
     * @param tmpId
     */
    void fail(Long jobId, Long tmpId);

    /**
     * 更新数据库迁移修复任务临时表数据警告
     *
     * @param jobId
     * @param tmpId
     */
    void warn(Long jobId, Long tmpId);

    /**
     * 更新数据库迁移修复任务临时表数据校验失败
     *
     * @param jobId
     * @param tmpId
     */
    void checkFail(Long jobId, Long tmpId);

    /**
     * 更新数据库迁移修复任务临时表数据校验失败
     *
     * @param jobId
     * @param tmpId
     */
    void checkAllFail(Long jobId, Long tmpId);

    /**
     * 查询迁移关联对象
     *
     * @param jobId
     * @param jobTmpId
     * @return
     */
    List<HoJobTmp> getForeignById(Long jobId, Long jobTmpId);

    /**
     * 新增扫描关联对象
     *
     * @param vo
     * @return
     */
    int insertSelective(JobTmpVo vo);

    /**
     * 批量新增自定义任务
     *
     * @param jobId
     * @param tmpList
     * @return
     */
    int batchInsertAll(Long jobId, List<JobTmpVo> tmpList);

    /**
     * 标记组件
     *
     * @param jobId
     * @return
     */
    List<HoJobTmp> listTagObject(Long jobId);

    /**
     * 待开启更新任务迁移对象
     *
     * @param jobId
     * @return
     */
    List<HoJobTmp> jobTmpTagList(Long jobId);

    /**
     * 待开启更新任务迁移对象
     *
     * @param jobId
     * @return
     */
    List<HoJobTmp> newGetJobTmpTag(Long jobId, List<Long> jobTmpIds);

    /**
     * 查询所有索引
     *
     * @param jobId
     * @return
     */
    List<HoJobTmp> findAllIndex(Long jobId);

    /**
     * <p>Description: 查询表 的 主键 </p>
     *
     * @param jobId
     * @param typeList
     * @return List<HoJobTmp>
     */
    List<HoJobTmp> findByPidAndType(Long jobId, List<Long> pidList, List<Integer> typeList);

    /**
     * 查询所有索引
     *
     * @param id
     * @return
     */
    List<HoJobTmp> selectIndex(Long jobId, Long id);

    /**
     * 查询分区
     *
     * @param jobId
     * @param id
     * @return
     */
    List<HoJobTmp> selectPartitionAndSub(Long jobId, Long id);

    /**
     * <p>Description: 修改修复临时表数据 </p>
     *
     * @param jobTmpVO
     * @return ResultResponse<?>
     */
    ResultResponse<?> update(JobTmpVo jobTmpVO);

    /**
     * <p>Description:  迁移SCHMA</p>
     *
     * @param jobId
     * @param schemaName
     * @return ResultResponse<?>
     */
    ResultResponse<?> schemaCheck(Long jobId, String schemaName);

    /**
     * <p>Description:  在目标库创建Schema</p>
     *
     * @param jobId
     * @param schemaName
     * @return ResultResponse<?>
     */
    ResultResponse<?> schemaCreate(Long jobId, String schemaName);

    /**
     * <p>Description:  在目标库创建Schema </p>
     *
     * @param jobId
     * @return ResultResponse<?>
     */
    ResultResponse<?> schemaAllCheck(Long jobId);

    /**
     * 修改标记
     *
     * @param jobId
     * @param longs
     */
    void setTag(Long jobId, List<Long> longs);

    /**
     * 修改标记
     *
     * @param jobId
     * @param longs
     */
    void resetTag(Long jobId, List<Long> longs);

    /**
     * <p>Description: 修改标记 - 数据校验 </p>
     *
     * @param jobTmpVO
     * @return ResultResponse<?>
     */
    ResultResponse<?> checkUpdate(JobTmpVo jobTmpVO);

    /**
     * <p>Description:  数据校验 - schema校验</p>
     *
     * @param jobId
     * @param schemaName
     * @return ResultResponse<?>
     */
    ResultResponse<?> checkSchemaCheck(Long jobId, String schemaName);

    /**
     * <p>Description: 数据校验 - 目标库创建Schema </p>
     *
     * @param jobId
     * @param schemaName
     * @return ResultResponse<?>
     */
    ResultResponse<?> checkSchemaCreate(Long jobId, String schemaName);

    /**
     * <p>Description: 数据校验 - 批量迁移SCHMA</p>
     *
     * @param jobId
     * @return ResultResponse<?>
     */
    ResultResponse<?> checkSchemaAllCheck(Long jobId);

    /**
     * <p>Description: 查询对应数据 </p>
     *
     * @param tmpId
     * @return HoJobTmp
     */
    HoJobTmp selectRows(Long tmpId);

    /**
     * <p>Description: 查询数据 </p>
     *
     * @param jobId
     * @param tmpIds
     * @return List<HoJobTmp>
     */
    List<HoJobTmp> queryInfoByIds(Long jobId, List<Long> tmpIds);

    /**
     * Updates a list of HoJobTmp rows (updateList) of job jobId in one call. It returns void, unlike
     * updateSelective and its relatives, which return an int, so callers cannot read an
     * affected-row count from it.
     */
    void batchUpdate(Long jobId, List<HoJobTmp> updateList);

    /**
     * <p>Description: 获取目标schema名称 </p>
     *
     * @return ResultResponse<?>
     */
    ResultResponse<?> schemaListCreate(CreateSchemaListVO createSchemaListVO);

    /**
     * 复制修复任务结构
     * @param sourceJobId
     * @param targetJobId
     */
    void copyJobTmpData(Long sourceJobId, Long targetJobId);

    /**
     * resetStatus takes one Long jobId, where success, fail, warn and checkFail take a job id plus
     * a row id, so its scope is set by that single id alone.
     */
    void resetStatus(Long jobId);

    /**
     * Takes one Long and returns a primitive long, so a missing count cannot come back as null. An
     * absent row has to show up as zero, some other number or an exception, depending on the
     * implementation.
     */
    long getTableRowCount(Long jobId);

    /**
     * selectCurr also returns a primitive long and takes only the job id, so callers receive a
     * number rather than null.
     */
    long selectCurr(Long jobId);
}
