/*
 * Exports one object of an export job to files. It marks the object as running, creates the target
 * directory, opens a pooled connection to the job's source data source and hands the object's SQL
 * to the Select2File method that matches the database type. The outcome is stored through
 * ExpJobService and pushed over WebSocket. The finally block always pushes the job's overall
 * speed, closes the connection and counts down the latch shared with ExpJobRunnable, so a failed
 * export cannot leave the parent waiting.
 */
package com.pelvovex.service.watchDogs.service.expt.exec;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.ExpJobTmp;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.data.vo.expt.ExpSpeedVO;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.ConBean;
import com.pelvovex.service.watchDogs.service.config.exp.etl.exp.Select2File;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpJobTaskRunnable implements Runnable{


    private static final Logger log = LoggerFactory.getLogger(ExpJobTaskRunnable.class);

    private Long id;

    private ExpJobTmp expJobTmp;

    private RaDataSourceService raDataSourceService;

    private ExpJobService expJobService;

    private CountDownLatch latch;

    /**
     * The latch is owned and awaited by the parent runner, and this task counts it down exactly
     * once. Services come from the Spring context.
     */
    public ExpJobTaskRunnable(CountDownLatch latch,Long id, ExpJobTmp expJobTmp){
        this.latch = latch;
        this.id = id;
        this.expJobTmp = expJobTmp;
        expJobService = SpringUtil.getBean(ExpJobService.class);
        raDataSourceService = SpringUtil.getBean(RaDataSourceService.class);
    }

    @Override
    public void run() {
        Connection con = null;
        try {
            // 开始任务给前端推送
            WebSocketUtils.pushExpJobTempStatus(id, expJobTmp.getId(), 3);
            // Status 3 is stored when work begins. It is later replaced by 1 after a successful
            // export or by 2 when any exception is thrown.
            expJobService.updateExpTmpStatus(id,expJobTmp.getId(), 3);
            LogExpUtil.info("开始导出任务",id,expJobTmp.getId());
            String directoryPath = expJobTmp.getGoalPath();
            Path path = Paths.get(directoryPath);
            // createDirectories also succeeds when the directory already exists, so rerunning the
            // same object does not fail here.
            Files.createDirectories(path);
            // The job row supplies the source connection id, and the data source it points to
            // decides both the connection and the export method used.
            ExpJobQuest expJobQuest = expJobService.selectByPrimaryKey(id);
            RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(expJobQuest.getSourceConnectionId());
            con = DbPoolManager.getConn(srcDataSource);
            // Qualified names are built by plain concatenation with no quoting. For example,
            // schema S and object T give S.T.
            String tableName = expJobTmp.getSrcSchemaName()+"."+ expJobTmp.getSrcObjectName();
            String expName = expJobTmp.getExpSchemaName()+"."+ expJobTmp.getExpObjectName();
            String databaseType = srcDataSource.getDatabaseType();
            // db2 and ORACLE sources both go through expSelect4Oracle. The XUGUDB branch is also
            // taken whenever the static ConBean.dbType is "st", whatever the source type is, and
            // the sybase check likewise reads ConBean.dbType. Every call passes "utf8" and the
            // object's slice size.
            if (databaseType.equalsIgnoreCase("db2")) {
                new Select2File().expSelect4Oracle(id, expJobTmp.getId(), expJobTmp.getGoalPath(),tableName, expJobTmp.getExpSql(), con, "utf8",expName,expJobTmp.getDocSliceSize());
            } else if (databaseType.equalsIgnoreCase("XUGUDB") || ConBean.dbType.equalsIgnoreCase("st")) {
                new Select2File().expSelect(id, expJobTmp.getId(), expJobTmp.getGoalPath(),tableName, expJobTmp.getExpSql(), con, "utf8",expName,expJobTmp.getDocSliceSize());
            } else if (ConBean.dbType.equalsIgnoreCase("sybase")) {
                // Types without an export method throw here. The catch reports them as status 2,
                // the same as any other export error.
                throw new Exception("暂未实现");
            } else if (databaseType.equalsIgnoreCase("MYSQL")) {
                new Select2File().expSelect4Mysql(id,expJobTmp.getId(), expJobTmp.getGoalPath(),tableName, expJobTmp.getExpSql(), con, "utf8",expName,expJobTmp.getDocSliceSize());
            } else if (databaseType.equalsIgnoreCase("ORACLE")) {
                new Select2File().expSelect4Oracle(id, expJobTmp.getId(), expJobTmp.getGoalPath(),tableName, expJobTmp.getExpSql(), con, "utf8",expName,expJobTmp.getDocSliceSize());
            } else if (databaseType.equalsIgnoreCase("sqlserver")) {
                throw new Exception("暂未实现");
            } else if ( databaseType.equalsIgnoreCase("DM")) {
                new Select2File().expSelect4DM(id, expJobTmp.getId(), expJobTmp.getGoalPath(),tableName, expJobTmp.getExpSql(), con, "utf8", expName,expJobTmp.getDocSliceSize());
            } else {
                throw new Exception("源库类型只能为 [db2,xugu,mysql,oracle,dm]");
            }
            // 数据导出成功,给前端数据导出任务状态
            expJobService.updateExpTmpStatus(id, expJobTmp.getId(), 1);
            WebSocketUtils.pushExpJobTempStatus(id, expJobTmp.getId(), 1);
        } catch (Exception e) {
            LogExpUtil.error("导出失败,错误信息："+e.getMessage(),id, expJobTmp.getId());
            expJobService.updateExpTmpStatus(id, expJobTmp.getId(), 2);
            WebSocketUtils.pushExpJobTempStatus(id, expJobTmp.getId(), 2);
        } finally {
            // The speed is recomputed after every object in either outcome, so the client sees
            // progress rise as each task ends.
            try {
                ExpSpeedVO speedVO = (ExpSpeedVO) expJobService.speed(id).get("data");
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
            // Must stay in the finally block and run on every path, because a missed countDown
            // leaves the parent's latch.await blocked for good.
            latch.countDown();
        }

    }
}
