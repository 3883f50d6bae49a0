/*
 * Imports one object of an import job from files into a database table. It marks the object as
 * running, finds the data source through the job row, opens a pooled connection and has ReadFile
 * restore the table from the object's goal path. Success is decided by checkStatusByLog after the
 * restore returns, and any exception also sets status 2. The finally block pushes the job's speed,
 * closes the connection and counts down the latch shared with ImpJobRunnable.
 */
package com.pelvovex.service.watchDogs.service.expt.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.expt.ImpJobService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpSpeedVO;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.exp.etl.imp.prepar.ReadFile;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpJobTaskRunnable implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(ImpJobTaskRunnable.class);

    private Long id;

    private ImpJobTmp impJobTmp;

    private ImpJobService impJobService;

    private RaDataSourceService raDataSourceService;

    private ExpJobService expJobService;

    private CountDownLatch latch;

    /**
     * The latch belongs to ImpJobRunnable, which awaits it, and this task counts it down exactly
     * once.
     */
    public ImpJobTaskRunnable(CountDownLatch latch,Long id, ImpJobTmp impJobTmp){
        this.id = id;
        this.impJobTmp = impJobTmp;
        expJobService = SpringUtil.getBean(ExpJobService.class);
        impJobService = SpringUtil.getBean(ImpJobService.class);
        raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
        this.latch = latch;
    }

    @Override
    public void run() {
        Connection con = null;
        try{
            // 开始任务给前端推送
            WebSocketUtils.pushExpJobTempStatus(id, impJobTmp.getId(), 3);
            // Import statuses are written through ExpJobService.updateImpTmpStatus. Status 3 marks
            // the start, 1 success and 2 failure.
            expJobService.updateImpTmpStatus(id,impJobTmp.getId(), 3);
            LogExpUtil.info("开始导入任务",id,impJobTmp.getId());
            // The job row is read through ExpJobService as an ExpJobQuest. Its source
            // connection id picks the data source whose pooled connection ReadFile uses.
            ExpJobQuest expJobQuest = expJobService.selectByPrimaryKey(id);
            RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(expJobQuest.getSourceConnectionId());
            con = DbPoolManager.getConn(srcDataSource);
            // Schema and object are each double-quoted. For example, schema S and object t give
            // "S"."t", so the names keep their case as given.
            String tableName = "\"" + impJobTmp.getImpSchemaName() + "\".\"" + impJobTmp.getImpObjectName() + "\"";
            ReadFile readFile = new ReadFile(id,impJobTmp.getId(), tableName, new File(impJobTmp.getGoalPath()), con,"impt", impJobTmp.getCommitCount(),impJobTmp.getSequenceName(),impJobTmp.getSequenceColumnName(), impJobTmp);
            // A normal return from restoreTableByPre is not taken as success, because the outcome
            // is read back from the log check that follows.
            readFile.restoreTableByPre();
            // 根据导入日志判断结果并更新状态
            if(expJobService.checkStatusByLog(id,impJobTmp.getId())){
                expJobService.updateImpTmpStatus(id, impJobTmp.getId(), 1);
                WebSocketUtils.pushExpJobTempStatus(id, impJobTmp.getId(), 1);
            }else {
                expJobService.updateImpTmpStatus(id, impJobTmp.getId(), 2);
                WebSocketUtils.pushExpJobTempStatus(id, impJobTmp.getId(), 2);
            }
        }catch (Exception e){
            LogExpUtil.error( "导入失败,错误信息："+e.getMessage(),id, impJobTmp.getId());
            expJobService.updateImpTmpStatus(id, impJobTmp.getId(), 2);
            WebSocketUtils.pushExpJobTempStatus(id, impJobTmp.getId(), 2);
        }finally {
            // Speed here comes from ImpJobService rather than ExpJobService and is pushed after
            // every object, whatever the outcome.
            try {
                ExpSpeedVO speedVO = (ExpSpeedVO) impJobService.speed(id).get("data");
                WebSocketUtils.pushExpJobTaskSpeed(id,speedVO.getSpeed(),3);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                log.error(e.getMessage());
            }
            // Must run on every path, because a missed countDown leaves ImpJobRunnable blocked in
            // await.
            latch.countDown();
        }

    }
}
