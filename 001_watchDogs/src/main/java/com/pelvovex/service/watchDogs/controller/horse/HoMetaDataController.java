/*
 * Serves REST endpoints under /horse/metadata that read and change table metadata for a job and
 * its small task. They cover table info, DDL creation, field binding, step initialisation, the
 * source table's DDL, filtered queries on source tables, where-clause updates and a stream status
 * check. Every handler hands its parameters to the injected HoMetaDataService and returns its
 * ResultResponse unchanged. createDDL is the one exception: it first checks that each numeric
 * column carries a precision and a scale. The controller keeps no state besides the service
 * reference.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.horse.HoMetaDataService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.vo.horse.metaData.CreateDDLVO;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * horse 元数据管理
 */

@RestController
@RequestMapping("/horse/metadata")
@Api(tags = "元数据管理", description = "元数据管理")
public class HoMetaDataController {

    @Resource
    private HoMetaDataService hoMetaDataService;

    /**
     * 作业-小任务元数据所需 表信息
     * @param jobId 作业ID
     * @param tmpId 小任务ID
     * @return 返回表信息
     */
    @GetMapping("/tableInfo")
    public ResultResponse<?> tableInfo(@RequestParam("jobId") Long jobId,
                                       @RequestParam("tmpId") Long tmpId){
        // The third argument is fixed at 2 for every call through this endpoint, and its meaning
        // is decided inside the service.
        return this.hoMetaDataService.getTableInfo(jobId, tmpId, 2);
    }



    /**
     * 根据元数据表信息创建DDL，numeric 字段须带精度和标度
     * @param createDDLVO  元数据DDL信息
     * @return 创建结果
     */
    @PostMapping("/createDDL")
    public ResultResponse<?> createDDL(@RequestBody CreateDDLVO createDDLVO) {
        // Hutool's isNotEmpty is false for a null or empty list, so such a request skips
        // validation and goes straight to the service.
        if(CollectionUtil.isNotEmpty(createDDLVO.getColumnMetaDataList())) {
            for (ColumnMetaDataPojo columnMetaDataPojo : createDDLVO.getColumnMetaDataList()) {
                // The match is exact and case-sensitive, so only the lowercase literal "numeric"
                // triggers the checks; calling equals on the literal also keeps a null dataType
                // from throwing.
                if("numeric".equals(columnMetaDataPojo.getDataType())) {
                    // Validation stops at the first bad column, and precision is checked before
                    // scale. For example, with columns a (varchar) and b (numeric, precision null,
                    // scale 2), the response fails naming b's precision. If b lacked both, only
                    // the precision error would be reported.
                    if(columnMetaDataPojo.getNumericPrecision() == null) {
                        return ResultResponse.failed("字段"+columnMetaDataPojo.getColumnName()+"精度不能为空");
                    }
                    if(columnMetaDataPojo.getNumericScale() == null) {
                        return ResultResponse.failed("字段"+columnMetaDataPojo.getColumnName()+"标度不能为空");
                    }
                }
            }
        }
        // Reached only when every numeric column has both a precision and a scale.
        return this.hoMetaDataService.createDDL(createDDLVO);
    }


    /**
     * 字段绑定
     * @param id 字段ID
     * @param jobId 作业ID
     * @return 结果
     */
    @GetMapping("/fliedBind")
    public ResultResponse<?> fliedBind(@RequestParam(value = "id", required = false) Long id,
                                       @RequestParam("jobId") Long jobId) {
        // id is optional and is forwarded as null when omitted; jobId is required.
        return this.hoMetaDataService.fliedBind(id, jobId);
    }


    /**
     * 步骤初始化,元数据所需数据
     * @param jobId 作业ID
     * @param tmpId 小任务ID
     * @return 返回,初始化元数据所需数据
     */
    @GetMapping("/initialize")
    public ResultResponse<?> initialize(@RequestParam("jobId") Long jobId,
                                        @RequestParam("tmpId") Long tmpId) {
        // Both jobId and tmpId are required, matching tableInfo and getSrcDDL, which identify the
        // same job and small task pair.
        return this.hoMetaDataService.initialize(jobId, tmpId);
    }

    /**
     * 获取原库建表语句
     */
    @GetMapping("/getSrcDDL")
    public ResultResponse<?> getSrcDDL(@RequestParam("jobId") Long jobId,
                                        @RequestParam("tmpId") Long tmpId) {
        return this.hoMetaDataService.getSrcDDL(jobId, tmpId);
    }

    /**
     * 根据条件查询表数据
     * @param sql 过滤条件
     * @param srcSchemaName 源端schema
     * @param srcObjectName 源端表名
     * @param type 查询类型
     * @param jobId 作业ID
     * @return 查询结果
     */
    @GetMapping("/getSqlExecute")
    public ResultResponse<?> getSqlExecute(@RequestParam(value = "sql", required = false) String sql,
                                           @RequestParam("srcSchemaName") String srcSchemaName,
                                           @RequestParam("srcObjectName") String srcObjectName,
                                           @RequestParam("type") Integer type,
                                           @RequestParam("jobId") Long jobId) {
        // sql is optional and reaches the service as null when absent; schema, table, type and
        // jobId are required.
        return this.hoMetaDataService.getSqlExecute(sql, srcSchemaName, srcObjectName, type,jobId);
    }

    /**
     * 根据条件查询表行数据
     * @param sql 过滤条件
     * @param srcSchemaName 源端schema
     * @param srcObjectName 源端表名
     * @param type 查询类型
     * @param jobId 作业ID
     * @return 查询结果
     */
    @GetMapping("/getSqlExecuteRow")
    public ResultResponse<?> getSqlExecuteRow(@RequestParam(value = "sql", required = false) String sql,
                                           @RequestParam("srcSchemaName") String srcSchemaName,
                                           @RequestParam("srcObjectName") String srcObjectName,
                                           @RequestParam("type") Integer type, @RequestParam("jobId") Long jobId) {
        // Takes exactly the same parameters as getSqlExecute and differs only in the service
        // method it calls.
        return this.hoMetaDataService.getSqlExecuteRow(sql, srcSchemaName, srcObjectName, type,jobId);
    }

    /**
     * @param sql 过滤条件
     * @param jobId 作业ID
     * @param tmpId 小任务ID
     * @param sqlType SQL类型
     * @return 结果
     */
    @GetMapping("/updateTAableWhere")
    public ResultResponse<?> updateTAableWhere(@RequestParam(value = "sql", required = false) String sql,
                                               @RequestParam("jobId") Long jobId, @RequestParam("tmpId") Long tmpId,
                                                @RequestParam("sqlType") Integer sqlType) {
        // sql may be null, while jobId, tmpId and sqlType are required, so the service gets the
        // target small task and SQL type on every call.
        return this.hoMetaDataService.updateTAableWhere(sql, jobId, tmpId, sqlType);
    }


    @GetMapping("/streamStatus")
    public ResultResponse<?> streamStatus() {
        // Takes no parameters, so the result depends only on the service's state.
        return this.hoMetaDataService.streamStatus();
    }
}
