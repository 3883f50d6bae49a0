/*
 * Inserts one in-memory batch of binary records into a table through a JDBC batch, run as a pool
 * task. Each record starts with sign bytes holding two bits per data-carrying column: 0 means a
 * 2-byte length plus data, 1 null, 2 a 4-byte length plus data, and 3 an empty value. After the
 * sign bytes come the column payloads in order. A column matching the sequence column receives the
 * sequence's next value, and a column named in the shared static Column.columns receives null.
 * Neither kind uses a sign slot or payload bytes. The task opens its own pooled connection from
 * the job's source data source, and it flushes the batch every commitCount rows and once more at
 * the end. Errors are logged rather than thrown.
 */
package com.pelvovex.service.watchDogs.service.config.exp.etl.imp.prepar;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.expt.ExpJobService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDataSourceService;
import com.pelvovex.service.watchDogs.data.model.ExpJobQuest;
import com.pelvovex.service.watchDogs.data.model.RaDataSource;
import com.pelvovex.service.watchDogs.service.config.db.DbPoolManager;
import com.pelvovex.service.watchDogs.service.config.exp.etl.bean.Column;
import com.pelvovex.service.watchDogs.service.config.exp.util.InsertUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 分析数据线程
 */
public class AnalysisData implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AnalysisData.class);
    /**
     * Not supplied by the caller; run() acquires it and closes it in its finally block.
     */
    private Connection con;
    private int commitCount;
    private String sequenceName;
    /**
     * Starts as the bare sequence name; run() replaces it with the quoted "schema"."sequence" form
     * that getSequence puts into its query.
     */
    private String sqlsequenceName;
    private String sequenceColumnName;
    private String tableName; //数据库中表名（全称）
    private String schemaName;
    private boolean isHaveSequence =false;
    private boolean isHaveColumns =false;
    /**
     * The value fetched for the current record; every record fetches a new one before its columns
     * are bound.
     */
    private long sequence; //序列
    private ResultSetMetaData rsmd;
    /**
     * Each element is one whole record: sign bytes followed by column payloads.
     */
    private List<byte[]> data;
    private File file;
    /**
     * Used only in log messages, to identify which batch of the file failed.
     */
    private int taskNum; //第几个任务
    private Long id;
    private Long objId;
    private RaDataSourceService raDataSourceService;
    private ExpJobService expJobService;


    /**
     * The two service beans are looked up from the Spring context here, so the context must
     * already be running when a task is built.
     */
    public AnalysisData(String tableName,
                        String schemaName,
                        int commitCount,
                        String sequenceName,
                        String sequenceColumnName,
                        ResultSetMetaData rsmd, List<byte[]> data,Long id, Long objId, File file, int taskNum) {
        this.commitCount = commitCount;
        this.sequenceName = sequenceName;
        this.sqlsequenceName = sequenceName;
        this.sequenceColumnName = sequenceColumnName;
        this.tableName = tableName;
        this.schemaName=schemaName;
        this.rsmd = rsmd;
        this.data = data;
        this.id=id;
        this.objId=objId;
        this.file=file;
        this.taskNum=taskNum;
        expJobService= SpringUtil.getBean(ExpJobService.class);

        raDataSourceService=SpringUtil.getBean(RaDataSourceService.class);
    }
    @Override
    public void run() {
        // A null or empty batch does nothing and does not open a connection.
        if(data != null && data.size()>0) {
            int lineCount = 0; //已导入行数
            int startLine = 0;//每次批量导入起始行
            int index =0; //读取二进制流位置
            int length =0;//记录每个字段长度的值
            PreparedStatement ps = null;
            try {
                ExpJobQuest expJobQuest = expJobService.selectByPrimaryKey(id);
                Long raId = expJobQuest.getSourceConnectionId();
                RaDataSource srcDataSource = raDataSourceService.selectByPrimaryKey(raId);
                con = DbPoolManager.getConn(srcDataSource);
                //当前表全部字段数量
                int columnCount = rsmd.getColumnCount();
                //字段不为空标志符的bytes数量
                int signCount=columnCount;
                // The text "null" in any letter case counts as no sequence, just like a blank
                // name.
                if(StringUtils.isNotBlank(sequenceName) && !sequenceName.equalsIgnoreCase("null")){
                    signCount--;
                    this.isHaveSequence = true;
                }
                if(Column.columns!=null){
                    signCount-=Column.columns.size();
                    this.isHaveColumns = true;
                }

                // Rounds up to whole bytes at four 2-bit slots per byte. For example, 10 columns
                // minus 1 sequence column minus 2 listed columns leaves 7 slots, and (7+3)/4 = 2
                // sign bytes.
                signCount =(signCount+3)/4;
                byte [] signbytes = new byte[signCount];

                // The statement has one placeholder per table column, including sequence and
                // listed columns, so parameter j always matches column j.
                String restorSql=connetSqlString(columnCount);
                ps = con.prepareStatement(restorSql);
                //一条记录
                for (byte[] bytes : data) {

                    //跳过标志位bytes
                    index+=signCount;
                    //读取标志值bytes
                    for(int i=0;i<signCount;i++)
                        signbytes[i]=bytes[i];
                    // sequenceName is used here rather than isHaveSequence; both tests are the
                    // same, so the two stay in step.
                    if (StringUtils.isNotBlank(sequenceName) && !sequenceName.equalsIgnoreCase("null")) {
                        sqlsequenceName = "\"" + schemaName + "\".\"" + sequenceName + "\"";
                        sequence = getSequence();
                    }
                    //读取记录字段
                   int i =1;
                    for (int j = 1; j <=columnCount; j++) {
                        //若有序列
                        if(isHaveSequence&&StringUtils.isNotBlank(sequenceColumnName)&&sequenceColumnName.equalsIgnoreCase(rsmd.getColumnName(j))){
                            ps.setObject(j,sequence,rsmd.getColumnType(j));
                            --i;
                        }
                        else if(isHaveColumns&&Column.columns.contains(rsmd.getColumnName(j))){
                            ps.setString(j,null);
                            --i;
                        }else {

                            byte[] columnData = null;
                            //标志类型：0正常数据 1空值 2大对象 3空串
                            int sign = (signbytes[(i-1)/4] & signByte.getSign((i-1)%4));
                            switch (sign >>> (((i-1)%4)*2))//选择状态
                            {
                                case 0:
                                    //一般数据
                                    length = byte2Short(bytes[index], bytes[index + 1]);
                                    index += 2;
                                    //读取数据
                                    if(length==0){
                                        columnData = new byte[0];
                                        ps.setObject(j,columnData,rsmd.getColumnType(j));
                                    }else {
                                        columnData = new byte[length];
                                        System.arraycopy(bytes, index, columnData, 0, length);
                                        index += length;

                                        // For BOOLEAN columns the bytes are read as UTF-8 text:
                                        // "0", "f" or "false" (letter case ignored for the words)
                                        // bind false, "1", "t" or "true" bind true, and any other
                                        // text binds the raw bytes.
                                        if(rsmd.getColumnType(j)==Types.BOOLEAN) {
                                        	String b=new String(columnData,"utf-8");
                                        	if(b.equals("0")||b.equalsIgnoreCase("f") || b.equalsIgnoreCase("false")) {
                                        		ps.setBoolean(j,false);
                                        	}else if(b.equals("1") || b.equalsIgnoreCase("t") || b.equalsIgnoreCase("true")){
                                        		ps.setBoolean(j,true);
                                        	}else{
                                        		ps.setObject(j,columnData,rsmd.getColumnType(j));
                                        	}
                                        
                                         }else{
                                        	 ps.setObject(j,columnData,rsmd.getColumnType(j));
                                        	 }
                                        
                                        
                                    }
                                    break;
                                case 1:
                                    //空值
                                    ps.setString(j,null);
                                    break;
                                case 2:
                                    //大对象
                                    length = byte2Int(bytes[index], bytes[index + 1], bytes[index + 2], bytes[index + 3]);
                                    index+=4;
                                    //读取数据
                                    columnData = new byte[length];
                                    System.arraycopy(bytes,index,columnData,0,length);
                                    index+=length;
                                    ps.setObject(j,columnData,rsmd.getColumnType(j));
                                    break;
                                case 3:
                                    //空串
                                    columnData = new byte[0];
                                    ps.setObject(j,columnData,rsmd.getColumnType(j));
                                    break;
                            }
                        }
                        i++;
                    }

                    //准备提交
                    ps.addBatch();
                    lineCount++;
                    // index is reset because each record is its own array and starts reading at
                    // offset 0.
                    index=0;
                    // commitCount must be positive; zero makes the modulo throw
                    // ArithmeticException, which the generic handler below logs. With commitCount
                    // 500, flushes happen after rows 500, 1000 and so on.
                    if( lineCount % commitCount == 0) {
                        try {
                            ps.executeBatch();
                            startLine = lineCount;
                            ps.clearParameters();
                        } catch (SQLException e) {
                            // A failed flush is logged with its row range and the loop goes on
                            // with later rows. For example, a failure at the second flush with
                            // commitCount 500 reports rows 501–1000.
                            LogExpUtil.error("导入表"+tableName+"出错,文件"+file.getName()+"第"+taskNum+"个任务,该任务共"+data.size()+"行数据,行:"+(startLine+1)+"——"+lineCount+"  错误原因:"+e.getMessage(),id,objId);
                            startLine = lineCount;
                        }
                    }
                }   //读取一个bytes结束

                // Sends whatever rows remain since the last flush, e.g. the final 200 of 1200 rows
                // when commitCount is 500.
                ps.executeBatch();
            } catch (SQLException e) {
                LogExpUtil.error("导入表"+tableName+"出错,文件"+file.getName()+"第"+taskNum+"个任务,该任务共"+data.size()+"行数据,行:"+(startLine+1)+"——"+lineCount+"  错误原因:"+e.getMessage(),id,objId);
            }catch(Exception e) {
                LogExpUtil.error("错误,请注意导入数据与目标表结构差异,导入表"+tableName+",文件"+file.getName()+"第"+taskNum+"个任务,该任务共"+data.size()+"行数据,已处理行:"+lineCount+"  错误原因:"+e,id,objId);
                log.error("导入表"+tableName+"出错", e);
            } finally {
                // Closing the statement also logs the processed row count through InsertUtil. The
                // connection is closed in the same try, so a failure closing ps skips con.close().
                try {
                    if(ps != null) {
                        ps.close();
                        InsertUtil.printInfo(lineCount,tableName);
                    }
                    if(con !=null) {
                        con.close();
                    }

                }catch(Exception ex) {
                    log.info("关闭资源失败");
                }
            }
        }
    }

    //生成SQL
    public String connetSqlString(int CloumnCount){
        // Builds "insert into T values(?,?,?)" for a count of 3. Even a count of 0 or less yields
        // a single placeholder.
        StringBuilder sql=new StringBuilder();
        sql.append("insert into ").append(tableName).append(" values(?");
        for(int i=1;i<CloumnCount;i++){
            sql.append(","+"?");
        }
        sql.append(")");
        return  sql.toString();
    }

    /**
     * Masks for the four 2-bit slots of a sign byte, from the lowest bits (slot 0) to the highest
     * (slot 3).
     */
    public enum signByte{
        b0sign(0x03),b1sign(0x0C),b2sign(0x30),b3sign(0xc0);

        private int val;
        signByte(int val){
            this.val = val;
        }

        /**
         * Any index outside 0–3 returns mask 0, which reads as sign 0.
         */
        public static int getSign(int i){
            int ret=0;
            switch(i){
                case 0:
                    ret = b0sign.val;
                    break;
                case 1:
                    ret = b1sign.val;
                    break;
                case 2:
                    ret = b2sign.val;
                    break;
                case 3:
                    ret = b3sign.val;
                    break;
            }
            return ret;
        }
    }

    public int byte2Int(byte b0,byte b1,byte b2,byte b3) {
        // Big-endian: b0 is the most significant byte. Masking with 0xff stops sign extension, so
        // bytes 00 00 01 00 give 256.
        return ((b0&0xff) << 24) | ((b1&0xff) << 16) | ((b2&0xff) << 8) | ((b3&0xff));
    }

    public short byte2Short(byte b0,byte b1) {
        // Big-endian two-byte value, e.g. 01 02 gives 258.
        return (short)(((b0&0xff) << 8) | ((b1&0xff)));
    }

    /**
     * Runs "select <sqlsequenceName>.nextval" on this task's connection and reads the first column
     * of the first row.
     */
    public long getSequence() throws Exception {
        Statement s = con.createStatement();
        StringBuilder sequenceSql = new StringBuilder("select ");
        sequenceSql.append(sqlsequenceName).append(".nextval");
        ResultSet rs = null;

        long sequence;
        try {
            rs = s.executeQuery(sequenceSql.toString());
            rs.next();
            sequence = rs.getLong(1);
        } catch (SQLException e) {
            // Any SQL failure becomes a plain Exception naming the sequence. That exception
            // reaches run()'s generic handler, which ends the task.
            throw new Exception("没有找到对应的sequence: "+sequenceName);
        } finally {
            if(rs != null) {
                rs.close();
            }
            s.close();

        }
        return sequence;
    }
}
