/*
 * Manages a temporary table that the comments name hi_job_tmp, with each call taking a Long id.
 * createTable, truncateTable and dropTable handle the table itself; initData and insertBatch fill
 * it; tree, treeSelected, tagTable, update and selectAll read or change its rows. The comments
 * describe clearing the table once data has been stored in the database. These are plain void
 * calls, so callers must sequence them. insertBatch returns an int, and only the read and edit
 * methods wrap results in ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.hippo;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HiJob;
import com.pelvovex.service.watchDogs.data.model.HiJobTmp;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.HiJobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp.TreeSelected;

import java.util.List;

public interface HiJobTempService {

    /**
     * 创建修复任务 临时 表 hi_job_tmp
     *
     * @param jobId
     */
    void createTable(Long jobId);

    /**
     * 数据库入库后，修复任务 临时 表清空
     *
     * @param jobId
     */
    void truncateTable(Long jobId);

    /**
     * 清除修复任务临时表
     *
     * @param jobId
     */
    void dropTable(Long jobId);

    /**
     * 扫描接到修复任务临时表 hi_job_tmp
     *
     * @param hiJob
     */
    void initData(HiJob hiJob);

    /**
     * 批量插入
     *
     * @param jobId
     * @param hiJobTmpList
     * @return
     */
    int insertBatch(Long jobId, List<HiJobTmp> hiJobTmpList);

    /**
     * 获取修复组件
     *
     * @param id
     * @return
     */
    ResultResponse<?> tree(Long id);

    /**
     * 获取已选组件
     *
     * @param treeSelected
     * @return
     */
    ResultResponse<?> treeSelected(TreeSelected treeSelected);

    /**
     * 标记组件
     *
     * @param jobId
     * @return
     */
    ResultResponse<?> tagTable(Long jobId);

    /**
     * 修改修复任务临时表数据
     *
     * @param hiJobTmpVo
     * @return
     */
    ResultResponse<?> update(HiJobTmpVo hiJobTmpVo);

    /**
     * 查询修复任务临时表数据
     *
     * @param jobId
     * @return
     */
    List<HiJobTmpVo> selectAll(Long jobId);
}
