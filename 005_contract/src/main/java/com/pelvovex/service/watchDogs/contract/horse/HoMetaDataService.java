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
     * @param job
     */
    void updateJobTmp(HoJob job) throws SQLException, InterruptedException;

    /**
     * 获取表结构， 索引、外键、分区、数据量
     *
     * @param dbId
     * @return
     */
    ResultResponse<?> getTableInfo(Long dbId, Long id, int type);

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
    void index(HoJobTmp pipaJobTmp, HoJob pipaJob, Connection conn, HoMetaDataSourceService src);

    /**
     * 创建视图DDl
     *
     * @param viewPojos
     * @param name
     * @param schemaName
     * @param destSchemaName
     */
    String getDDLView(List<ViewPojo> viewPojos, String name, String schemaName, String destSchemaName);

    /**
     * 初始化 - 数据库状态
     *
     * @param jobId
     * @param dbId
     */
    ResultResponse<?> initialize(Long jobId, Long dbId);

    /**
     * 处理对象
     *
     * @param tmps task
     * @param job  job
     */
    void indexAll(List<HoJobTmp> tmps, HoJob job, HoMetaDataSourceService ds);

    /**
     * <p>Description: 计算哈希值 </p>
     *
     * @param sql
     * @param jobType
     * @return String
     */
    String getHashCode(String sql, String jobType);

    /**
     * <p>Description: 字段绑定 </p>
     *
     * @param id
     * @param dbId
     * @return ResultResponse<?>
     */
    ResultResponse<?> fliedBind(Long id, Long dbId);

    /**
     * <p>Description: 字段获取源信息 </p>
     *
     * @param id
     * @param dbId
     * @return ResultResponse<?>
     */
    ResultResponse<?> getSrcDDL(Long id, Long dbId);

    /**
     * <p>Description: 执行sql语句 </p>
     *
     * @param id
     * @param sql
     * @return ResultResponse<?>
     */
    ResultResponse<?> getSqlExecute(String id, String sql,String tableName,Integer flag,Long dbId);

    /**
     * Row-oriented twin of getSqlExecute with the same shape, except the third argument is a
     * template string instead of a table name.
     */
    ResultResponse<?> getSqlExecuteRow(String id, String sql,String tempeate,Integer flag,Long dbId);

    ResultResponse<?> updateTAableWhere(String s, Long id, Long dbId, Integer jobType);

    /**
     * Takes no arguments, so the status it reports is not tied to any job or database id.
     */
    ResultResponse<?> streamStatus();


}
