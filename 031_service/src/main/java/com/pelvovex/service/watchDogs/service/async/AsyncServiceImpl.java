/*
 * Runs two background steps of a migration job. The first reads table row counts and capacities
 * from the job's source database, copies them into the job's table templates, and then marks the
 * job visible. The second runs foreign-key DDL on the target database for templates that ask for
 * constraint migration. For each foreign key it records start, then success or failure, and
 * refreshes the parent template's status after each one. Both steps reach their database through
 * the connection ids held on the job.
 */
package com.pelvovex.service.watchDogs.service.async;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.pelvovex.service.watchDogs.common.type.BaseEnum;
import com.pelvovex.service.watchDogs.common.type.JobStatusEnum;
import com.pelvovex.service.watchDogs.common.util.LogHoUtil;
import com.pelvovex.service.watchDogs.contract.async.AsyncService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTmpTaskService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataSourceService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.common.schema.meta.TableCommentPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTask;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.model.HoJobTmpTask;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.mapper.custom.HoJobTempCustomMapper;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.horse.HoMetaDataSourceServiceImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AsyncServiceImpl implements AsyncService {


    @Autowired
    private HoMetaDataService hoMetaDataService;
    @Autowired
    private HoJobService hoJobService;
    @Autowired
    private HoJobTempService hoJobTempService;
    @Autowired
    private HoJobTmpTaskService hoJobTmpTaskService;
    @Autowired
    private HoJobTaskService hoJobTaskService;
    @Autowired
    private HoJobTempCustomMapper hoJobTempCustomMapper;
    @Autowired
    private RaDataSourceService raDataSourceService;

    /**
     * 异步更新模板表行数信息
     *
     */
    @Override
    @Async
    @Transactional(rollbackFor = Exception.class)
    public void AsyncUpdateRows(HoJob hoJob) throws SQLException, InterruptedException {
        // The source DataSource is found by the job's source connection id and wrapped in a
        // metadata reader. The map it returns is looked up below by schema name joined directly to
        // object name, so schema HR and object EMP use key HREMP.
        DataSource dataSource = null;
        dataSource = hoMetaDataService.getDataSource(hoJob.getSourceConnectionId());
        HoMetaDataSourceService metaDataService = new HoMetaDataSourceServiceImpl(dataSource);
        Map<String, TableCommentPojo> rows = metaDataService.getInformationRows();
        //更新表行数
        List<HoJobTmp> list = hoJobTempService.selectByParentIdAndType(hoJob.getId(), null, Collections.singletonList(BaseEnum.JobTmpType.TABLE.getCode()));
        if (CollectionUtil.isNotEmpty(list)) {
            list.forEach(i -> {
                TableCommentPojo table = rows.get(i.getSrcSchemaName() + i.getSrcObjectName());
                // A template with no matching entry keeps its existing row and capacity values,
                // but it is still written back through updateSelective.
                if (ObjectUtil.isNotEmpty(table)) {
                    i.setTableRows(table.getTableRows());
                    i.setTableCapacity(table.getTableCapacity());
                }
                hoJobTempCustomMapper.updateSelective(hoJob.getId(), i);
            });
        }
        //更新至可视化状态
        hoJob.setVisible(2);
        // Visible is set to 2 only after every table template has been handled. With rollbackFor =
        // Exception.class, an exception thrown from the loop rolls back the transaction, so the
        // job keeps its previous visibility.
        hoJobService.updateByPrimaryKeySelective(hoJob);
    }

    @Override
    public void createForeign(List<HoJobTmp> hoJobTmpList, HoJob hoJob, HoJobTask hoJobTask, boolean execAll) {

        // A null or empty template list means there is nothing to do, so no target connection is
        // opened.
        if (CollectionUtil.isEmpty(hoJobTmpList)) {
            return;
        }

        //查询目标数据源
        RaDataSource destDataSource = raDataSourceService.selectByPrimaryKey(hoJob.getTargetConnectionId());
        Connection connDest = null;
        try {
            // The connection is opened before the filtering, so the early return below still goes
            // through finally and the connection is closed.
            connDest = DbPoolManager.getConn(destDataSource);
            //处理外键
            List<HoJobTmp> tableConstraintList = hoJobTmpList.stream().filter(HoJobTmp::getMigrateTableConstraint).collect(Collectors.toList());
            if (CollUtil.isEmpty(tableConstraintList)) {
                return;
            }
            // Lambdas can only capture effectively final locals, and connDest is reassigned after
            // being set to null, so the loops use this copy.
            Connection finalConnDest = connDest;
            //创建外键
            tableConstraintList.forEach(jobTmp -> {
                // selectIndex returns the child templates of this table for the job. Only those
                // whose type equals the foreign-key code are executed.
                List<HoJobTmp> indexList = hoJobTempService.selectIndex(hoJob.getId(), jobTmp.getId());
                if (CollectionUtil.isEmpty(indexList)) {
                    return;
                }
                List<HoJobTmp> foreignList = indexList.stream().filter(i -> BaseEnum.JobTmpType.FOREIGN_KEY.getCode().equals(i.getType())).collect(Collectors.toList());
                if (CollectionUtil.isEmpty(foreignList)) {
                    return;
                }
                foreignList.forEach(foreignJobTmp -> {
                    // The back DDL is used when it has non-blank text. A back DDL of only spaces
                    // falls back to the dest DDL.
                    String ddl = StrUtil.isBlank(foreignJobTmp.getBackDdl()) ? foreignJobTmp.getDestDdl()
                            : foreignJobTmp.getBackDdl();
                    //获取外键迁移任务
                    HoJobTmpTask hoJobTmpTask = hoJobTmpTaskService.selectOne(hoJobTask, foreignJobTmp,
                            BaseEnum.JobTmpTaskEnum.getTaskEnumByCode(foreignJobTmp.getType()));
                    //开始
                    hoJobTmpTaskService.start(hoJobTmpTask.getId(),ddl);
                    // Only a SQLException from the DDL is caught here. One failing foreign key is
                    // marked FAIL and the loop moves on, and both the task and template statuses
                    // are written in either branch.
                    try {
                        //迁移ddl
                        hoJobTaskService.ddlExecutor(finalConnDest, ddl,jobTmp.getDestSchemaName(),jobTmp.getDestObjectName());
                        LogHoUtil.info("执行sql成功。"+"\n"+"sql:"+ddl,hoJobTmpTask.getId());
                        //标记为成功
                        hoJobTmpTaskService.success(hoJobTmpTask.getId(), "执行sql成功。");
                        foreignJobTmp.setStatus(JobStatusEnum.SUCCESS.getStatus());
                        hoJobTempService.updateSelective(hoJob.getId(), foreignJobTmp);
                    } catch (SQLException e2) {
                        LogHoUtil.error(e2 + ddl,hoJobTmpTask.getId());
                        hoJobTmpTaskService.fail(hoJobTmpTask.getId(), e2.getMessage());
                        foreignJobTmp.setStatus(JobStatusEnum.FAIL.getStatus());
                        hoJobTempService.updateSelective(hoJob.getId(), foreignJobTmp);
                    }
                    // This runs after every foreign key, whether it succeeded or failed, so the
                    // parent table template's status follows each result as it arrives.
                    hoJobTmpTaskService.updateParentJobTmpStatus(jobTmp.getId(), hoJobTask.getId(), hoJob.getId());
                });
            });
        } catch (SQLException | InterruptedException e) {
            // A failure to get the target connection ends up here. No task or template status is
            // changed, and the error is passed on to the caller.
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException(e);
        } finally {
            // connDest stays null if getConn failed, so close is only called on a connection that
            // was opened.
            if (connDest != null){
                try {
                    connDest.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
