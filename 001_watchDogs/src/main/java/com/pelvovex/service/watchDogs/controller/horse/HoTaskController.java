/*
 * Serves migration task endpoints under /horse/task, passing each request on to HoJobTempService.
 * Update is the only method with logic of its own. Before delegating, it parses the destField JSON
 * string into column metadata. It then rejects the request if any column of type "numeric" lacks a
 * precision or a scale. @Valid makes Spring run bean validation on the JobTmpVo body before the
 * method body runs. The schema endpoints check or create destination schemas for a job, either for
 * one schema name, for a list, or for a check across all of the job's schemas.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.horse.HoJobTempService;
import com.pelvovex.service.watchDogs.data.common.pojo.ColumnMetaDataPojo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.JobTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.task.CreateSchemaListVO;
import com.pelvovex.service.watchDogs.data.vo.horse.task.CreateSchemaVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/horse/task")
@Api(tags ="迁移任务", description ="迁移任务")
public class HoTaskController {

    private static final Logger log = LoggerFactory.getLogger(HoTaskController.class);

    @Resource
    private HoJobTempService hoJobTempService;

    @ApiOperation("更新任务信息")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid JobTmpVo jobTmpVO){

        // 校验字段精度/标度
        if (StringUtils.isNotEmpty(jobTmpVO.getDestField())){
            // destField holds a JSON array of column metadata, and fastjson maps each element to a
            // ColumnMetaDataPojo.
            List<ColumnMetaDataPojo> columnMetaDataPojoList = JSONObject.parseArray(jobTmpVO.getDestField(), ColumnMetaDataPojo.class);
            if (CollectionUtil.isNotEmpty(columnMetaDataPojoList)){
                for ( ColumnMetaDataPojo columnMetaDataPojo : columnMetaDataPojoList ){
                    // Only a dataType that is exactly "numeric" is checked, and the match is
                    // case-sensitive. Putting the constant first means a null dataType is skipped
                    // instead of throwing.
                    if ("numeric".equals(columnMetaDataPojo.getDataType())){
                        // Precision is tested before scale, so a column missing both reports only
                        // precision. The first bad column ends the request. For example, [a:
                        // numeric 10,2; b: numeric 10,null] fails with the scale message naming b.
                        if (columnMetaDataPojo.getNumericPrecision()==null){
                            return ResultResponse.failed("字段"+columnMetaDataPojo.getColumnName()+"精度不能为空");
                        }else if (columnMetaDataPojo.getNumericScale() == null){
                            return ResultResponse.failed("字段"+columnMetaDataPojo.getColumnName()+"标度不能为空");
                        }

                    }
                }
            }

        }

        // This point is reached when destField is empty, parses to an empty list, or every numeric
        // column has both a precision and a scale.
        return hoJobTempService.update(jobTmpVO);
    }


    /**
     * jobId and schemaName are both required query parameters; if either is missing, Spring
     * rejects the request before the service is called.
     */
    @GetMapping("/schemaCheck")
    public ResultResponse<?> schemaCheck(@RequestParam("jobId") Long jobId, @RequestParam("schemaName") String schemaName){
        return hoJobTempService.schemaCheck(jobId,schemaName);
    }

    @PostMapping("/schemaCreate")
    public ResultResponse<?> schemaCreate(@RequestBody CreateSchemaVO createSchemaVO){
        // Only jobId and destSchemaName are taken from the body; the service never sees any other
        // field of the VO.
        return hoJobTempService.schemaCreate(createSchemaVO.getJobId(),createSchemaVO.getDestSchemaName());
    }


    @PostMapping("/schemaListCreate")
    public ResultResponse<?> schemaListCreate(@RequestBody CreateSchemaListVO createSchemaListVO){
        // The whole list VO is forwarded, so the service iterates the schemas to create.
        return hoJobTempService.schemaListCreate(createSchemaListVO);
    }

    @GetMapping("/schemaAllCheck")
    public ResultResponse<?> schemaAllCheck(@RequestParam("jobId") Long jobId){
        return hoJobTempService.schemaAllCheck(jobId);
    }


}
