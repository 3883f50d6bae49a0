/*
 * Provides metadata access for migration jobs. It obtains a DataSource or Connection by database
 * id, builds DDL for tables and views, reads table structure, and computes a hash of SQL for a job
 * type. It also binds fields and runs ad-hoc SQL against a database. updateJobTmp and
 * getDataSource declare SQLException and InterruptedException, while getConn declares none, so its
 * failures must be unchecked or signalled by its return value. index handles one HoJobTmp, while
 * indexAll takes a list of them.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.common.pojo.ViewPojo;
import com.pelvovex.service.watchDogs.data.model.HoJob;
import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.CreateDDLVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public interface HoMetaDataService {

    /**
     * 源数据源连接
     *
     * @param dbId
     * @return
     */
    DataSource getDataSource(Long dbId) throws SQLException, InterruptedException;

    /**
     * 处理对象
     *
     * @param hoJob
     */
    void updateJobTmp(HoJob hoJob) throws SQLException, InterruptedException;

    /**
     * 获取表结构， 索引、外键、分区、数据量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> getTableInfo(Long dbId, Long tmpId, int type);

    /**
     * 生成DDl
     *
     * @param createDDLVO
     * @return
     */
    ResultResponse<?> createDDL(CreateDDLVO createDDLVO);

    /**
     * 数据库连接
     *
     * @param dbId
     * @return
     */
    Connection getConn(Long dbId);

    /**
     * Takes a Connection from the caller in addition to a HoMetaDataSourceService, unlike
     * indexAll, which takes only the service.
     */
    void index(HoJobTmp hoJobTmp, HoJob hoJob, Connection conn, HoMetaDataSourceService metaDataService);

    /**
     * 创建视图DDl
     *
     * @param viewPojos
     * @param tableSchema
     * @param tableName
     * @param dbName
     */
    String getDDLView(List<ViewPojo> viewPojos, String tableSchema, String tableName, String dbName);

    /**
     * 初始化 - 数据库状态
     *
     * @param jobId
     * @param tmpId
     */
    ResultResponse<?> initialize(Long jobId, Long tmpId);

    /**
     * 处理对象
     *
     * @param alltableList task
     * @param job  job
     */
    void indexAll(List<HoJobTmp> alltableList, HoJob job, HoMetaDataSourceService metaDataService);

    /**
     * <p>Description: 计算哈希值 </p>
     *
     * @param schemaName
     * @param tableName
     * @return String
     */
    String getHashCode(String schemaName, String tableName);

    /**
     * <p>Description: 字段绑定 </p>
     *
     * @param id
     * @param jobId
     * @return ResultResponse<?>
     */
    ResultResponse<?> fliedBind(Long id, Long jobId);

    /**
     * <p>Description: 字段获取源信息 </p>
     *
     * @param jobId
     * @param tmpId
     * @return ResultResponse<?>
     */
    ResultResponse<?> getSrcDDL(Long jobId, Long tmpId);

    /**
     * <p>Description: 执行sql语句 </p>
     *
     * @param sql
     * @param srcSchemaName
     * @return ResultResponse<?>
     */
    ResultResponse<?> getSqlExecute(String sql, String srcSchemaName,String srcObjectName,Integer type,Long jobId);

    /**
     * Row-oriented twin of getSqlExecute with the same shape, except the third argument is a
     * template string instead of a table name.
     */
    ResultResponse<?> getSqlExecuteRow(String sql, String srcSchemaName,String srcObjectName,Integer type,Long jobId);

    ResultResponse<?> updateTAableWhere(String sql, Long jobId, Long tmpId, Integer sqlType);

    /**
     * Takes no arguments, so the status it reports is not tied to any job or database id.
     */
    ResultResponse<?> streamStatus();


}
