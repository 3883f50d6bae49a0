/*
 * Serves storage and datafile metrics for an instance under /monkey/metric. Each handler turns the
 * optional startTime text into a Date, or leaves it null when it is absent. It then calls the
 * matching MoMetricService query with actualId and, for the two storage endpoints, an optional
 * detailId. A startTime that does not parse makes the handler throw ParseException instead of
 * returning a ResultResponse.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoMetricService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/metric")
@Api(tags = "watch指标")
public class MoMetricController {

    @Autowired
    private MoMetricService metricService;

    /**
     * 存储总量
     * @param actualId
     * @param detailId
     * @param startTime
     * @return
     */
    @ApiOperation(value="存储总量")
    @GetMapping("/storage/total")
    public ResultResponse<?> storageTotal(@RequestParam("actualId") Long actualId,
                                          @RequestParam(value = "detailId",required = false)Long detailId,
                                          @RequestParam(value = "startTime",required = false)String startTime) throws ParseException {
        // null means no start bound, and it reaches the service unchanged when startTime is
        // omitted.
        Date startDate = null;
        if(startTime!=null){
            // SimpleDateFormat holds mutable parse state, so each call builds its own instead of
            // sharing one across concurrent requests.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The yyyy-MM-dd pattern gives midnight in the server's default time zone. parse reads
            // from the start of the text and ignores anything after a valid date, and the default
            // lenient mode rolls an out-of-range value forward, so month 13 becomes January of the
            // next year.
            startDate = simpleDateFormat.parse(startTime);
        }
        return metricService.selectStorageTotal(actualId,detailId,startDate);
    }

    /**
     * 存储增量
     * @param actualId
     * @param detailId
     * @param startTime
     * @return
     */
    @ApiOperation(value="存储增量")
    @GetMapping("/storage/add")
    public ResultResponse<?> storageAdd(@RequestParam("actualId") Long actualId,
                                          @RequestParam(value = "detailId",required = false)Long detailId,
                                          @RequestParam(value = "startTime",required = false)String startTime) throws ParseException {
        Date startDate = null;
        if(startTime!=null){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            startDate = simpleDateFormat.parse(startTime);
        }
        // Same parsing as storageTotal, with the storage-increment query called instead.
        return metricService.selectStorageAdd(actualId,detailId,startDate);
    }

    /**
     * 空间文件个数
     * @param actualId
     * @param startTime
     * @return
     */
    @ApiOperation(value="空间文件个数")
    @GetMapping("/space/datafile/total")
    public ResultResponse<?> spaceDatafileTotal(@RequestParam("actualId") Long actualId,
                                        @RequestParam(value = "startTime",required = false)String startTime) throws ParseException {
        Date startDate = null;
        if(startTime!=null){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            startDate = simpleDateFormat.parse(startTime);
        }
        // No detailId is taken here, so this query is scoped by instance and start date only.
        return metricService.selectSpaceDatafileTotal(actualId,startDate);
    }
}
