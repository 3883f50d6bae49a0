/*
 * Imports one table from an ".exp" file or from the top-level ".exp" files of a directory, using a
 * fixed-size thread pool. The calling thread reads each file sequentially. It groups
 * length-prefixed records into lists of TInfo.dataNum and submits each list as an AnalysisData
 * task. All tasks share one ResultSetMetaData taken from a zero-row query. Once the pool
 * terminates, the job is marked with status 2 and that status is pushed over WebSocket. The pool's
 * queue holds 100 tasks; when it is full, CallerRunsPolicy makes the reading thread run the task
 * itself, which slows reading until workers catch up.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.imp.prepar;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.data.model.ImpJobTmp;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.TInfo;
import com.pelvovex.service.watchDogs.service.config.exp.util.IniManager;
import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @description: 多线程读取文件
 */
public class ReadFile {
    /**
     * Static map shared by all instances. It maps a file name to the last task number submitted
     * for that file, so files with the same name in different imports overwrite each other's
     * entries.
     */
    public static HashMap<String,Integer> readFileFlag =new HashMap<>();
    private String tableName; //数据库中表名（全称）
    private File f;
    /**
     * Used only for the metadata query; each task opens its own connection.
     */
    private Connection con;
    private String type;
    private int commitCount;
    private String sequenceName; //序列名
    private String sequenceColumnName;//序列字段名
    private Long id;
    private Long objId;
    private ImpJobTmp impJobTmp;
    private final ExpJobService expJobService;

    public ReadFile(Long id,Long objId,String tableName, File f, Connection con, String type,int commitCount, String sequenceName,String sequenceColumnName,ImpJobTmp impJobTmp) {
        this.id = id;
        this.objId = objId;
        this.tableName = tableName;
        this.f = f;
        this.con = con;
        this.type = type;
        this.commitCount=commitCount;
        this.sequenceName = sequenceName;
        this.sequenceColumnName=sequenceColumnName;
        this.impJobTmp=impJobTmp;
        this.expJobService= SpringUtil.getBean(ExpJobService.class);

    }
    // 还原单个表
    public void restoreTableByPre() throws Exception {
        DataInputStream dis =null;
        //加载字段配置
        IniManager.loadCloumn();
        LinkedBlockingQueue<Runnable> task = new LinkedBlockingQueue<>(100);
        // Core and maximum size are both the job's thread count, so the pool never grows beyond
        // it.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(impJobTmp.getThread().intValue(), impJobTmp.getThread().intValue(),10, TimeUnit.SECONDS,task, new ThreadPoolExecutor.CallerRunsPolicy());

        if (f.exists()){
            // "limit 0" returns no rows but still provides the column metadata every task uses to
            // bind parameters.
            String sql = "select * from " + tableName + " "+"limit 0";
            Statement s = con.createStatement();
            ResultSet rs = null;
            try {
            rs = s.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            LogExpUtil.info("开始导入表"+tableName,id,objId);
            if(f.isDirectory()){
                // Only an empty directory is rejected. A directory holding no ".exp" files passes,
                // submits nothing, and still ends with status 2.
                if(0==f.listFiles().length){
                    LogExpUtil.error("导入失败,该文件夹下无可执行文件："+f.getPath(),id,objId);
                    throw new Exception("导入失败,该文件夹下无可执行文件："+f.getPath());
                }
                // Only direct children are read; there is no recursion into subdirectories.
                for (File file : f.listFiles()) {
                    buildThread(pool,file,dis,rsmd);
                }
                //f.listFiles()：会找到该文件夹的所有文件
            }else{
                buildThread(pool,f,dis,rsmd);
            }
            // Polls every 100 ms until all tasks finish. Tasks log their own errors instead of
            // throwing, so the status update below runs even if some rows failed.
            pool.shutdown();
            do{
                Thread.sleep(100);
            }while(!pool.isTerminated());
            //导入完成,更新状态
            expJobService.updateImpTmpStatus(id,impJobTmp.getId(),2);
            LogExpUtil.info("导入完成！",id,objId);
            //推送导入结束给前台
            WebSocketUtils.pushExpJobTempStatus(id,objId,2);
            } finally {
                // Repeats shutdown so the pool also stops on the exception path; calling shutdown
                // a second time has no further effect.
                pool.shutdown();
                if (rs != null) {
                    rs.close();
                }
                s.close();
            }
        }else {
            LogExpUtil.error("指定目录不存在："+f.getPath(),id,objId);
            throw new Exception("指定目录不存在："+f.getPath());
        }

    }

    //起线程
    public void buildThread(ThreadPoolExecutor pool, File file, DataInputStream dis, ResultSetMetaData rsmd) throws Exception {
        if (file.getName().endsWith(".exp")) {
            int taskNum=0;
            List<byte[]> oneData=new ArrayList<>();
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 65536));
            try {
            // Reads until no buffered or file bytes remain; a truncated final record makes
            // readFully throw EOFException, which propagates to the caller.
            while(dis.available() != 0) {
                int rowLen = dis.readInt();
                // The same bound as in RestorFile: a length larger than the file means a corrupt
                // prefix.
                if (rowLen < 0 || rowLen > file.length()) {
                    dis.close();
                    throw new IOException("文件" + file.getName() + "行长度无效:" + rowLen);
                }
                byte[] data = new byte[rowLen];
                dis.readFully(data);
                oneData.add(data);
                // With dataNum 1000 and 2500 records, tasks 0 and 1 receive 1000 records each and
                // the remainder branch below submits task 2 with 500.
                if(oneData.size()% TInfo.dataNum==0){
                    //每满一批数据提交一个解析任务，taskNum为任务序号
                    pool.execute(new AnalysisData(tableName,impJobTmp.getSrcSchemaName(),commitCount,sequenceName,sequenceColumnName,rsmd,oneData,id,objId,file,taskNum));
                    // Stores the number just used, then increments it for the next batch.
                    readFileFlag.put(file.getName(),taskNum++);
                    // A new list is started so the submitted list belongs to its task alone while
                    // reading continues.
                    oneData=new ArrayList<>();
                }
            }
            if(!oneData.isEmpty()){
                pool.execute(new AnalysisData(tableName,impJobTmp.getSrcSchemaName(),commitCount,sequenceName,sequenceColumnName,rsmd,oneData,id,objId,file,taskNum));
                readFileFlag.put(file.getName(),taskNum++);
            }
            } finally {
                dis.close();
            }

        }
    }
}
