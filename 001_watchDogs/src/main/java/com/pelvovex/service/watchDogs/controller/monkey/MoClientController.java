/*
 * Serves /monkey/client, the endpoints used by client agents and exporters as well as the metric
 * management pages. Bond add and delete and client status go to MoDbActualDetailService. Metric
 * listing, create, update and remove, download, instance lookup and exporter status go to
 * MoIndexMetricService. The bond-delete, client-status and exporter-status handlers first strip
 * "Mo_" from the current thread's name through changeThreadName before delegating.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.LogExpUtil;
import com.pelvovex.service.watchDogs.common.util.LogMoUtil;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbActualDetailService;
import com.pelvovex.service.watchDogs.contract.monkey.MoIndexMetricService;
import com.pelvovex.service.watchDogs.data.model.MoIndexMetric;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailBondAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.actual.client.ActualDetailClientStatusVO;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description web菜单 client代理 /monkey/client/**
 */
@RestController
@RequestMapping("/monkey/client")
public class MoClientController {

    private static final Logger log = LoggerFactory.getLogger(MoClientController.class);

    /**
     * 实例与客户端绑定与解绑
     */
    @Resource
    private MoDbActualDetailService moDbActualDetailService;

    @Resource
    private MoIndexMetricService moIndexMetricService;

    /**
     * Unlike bond delete and client status, adding a bond leaves the thread name untouched.
     */
    @PostMapping("/bond/add")
    public ResultResponse<?> addClientBond(@RequestBody ActualDetailBondAddVO vo) {
        return moDbActualDetailService.addClientBond(vo);
    }

    @PostMapping("/bond/del")
    public ResultResponse<?> delClientBond(@RequestBody ActualDetailBondAddVO vo) {
        changeThreadName();
        return moDbActualDetailService.delClientBond(vo);
    }

    /**
     * replaceAll reads "Mo_" as a regular expression, but it has no special characters, so every
     * literal occurrence is removed; for example "Mo_http-nio-8080-exec-3" becomes
     * "http-nio-8080-exec-3", and a name without "Mo_" is left as it is. The new name is not
     * restored afterwards, so it stays on that server thread for later requests it handles.
     */
    private void changeThreadName() {
        Thread.currentThread().setName(Thread.currentThread().getName().replaceAll("Mo_", ""));
    }

    @PostMapping("/status")
    public ResultResponse<?> updateStatus(@RequestBody ActualDetailClientStatusVO vo) {
        changeThreadName();
        return moDbActualDetailService.updateStatus(vo);
    }

    //--------------------------------------异常告警-指标管理-------------------------------------------------
    /**
     * 指标列表
     */
    @ApiOperation("指标列表")
    @GetMapping(value = "/metric/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize,
                                  @RequestParam(value = "indexName", required = false) String indexName, @RequestParam(value = "indexType", required = false) Integer indexType,
                                  @RequestParam(value = "indexClassify", required = false) Integer indexClassify) {
        // pageNum and pageSize are required. indexName, indexType and indexClassify are optional
        // and reach the service as null when omitted.
        return moIndexMetricService.list(pageNum, pageSize, indexName, indexType, indexClassify);
    }

    /**
     * client获取全部指标
     */
    @ApiOperation("client获取全部指标")
    @PostMapping(value = "/metric/index")
    public ResultResponse<?> queryMetricIndex() {
        // Takes no parameters but is mapped to POST, so a client fetches the full metric set with
        // an empty POST request.
        return moIndexMetricService.queryMetricIndex();
    }

    @ApiOperation("新增指标")
    @PostMapping(value = "/metric/create")
    public ResultResponse<?> metricIndexCreate(@Valid @RequestBody MoIndexMetric moIndexMetric) {
        // @Valid runs bean validation on the JSON body, and a body that fails its constraints is
        // rejected before metricIndexCreate runs; the update handler below applies the same check.
        return moIndexMetricService.metricIndexCreate(moIndexMetric);
    }

    /**
     * 修改指标
     */
    @ApiOperation("修改指标")
    @PostMapping(value = "/metric/update")
    public ResultResponse<?> metricIndexUpdate(@Valid @RequestBody MoIndexMetric moIndexMetric) {
        return moIndexMetricService.metricIndexUpdate(moIndexMetric);
    }

    /**
     * 删除指标
     */
    @ApiOperation("删除指标")
    @PostMapping(value = "/metric/remove")
    public ResultResponse<?> metricIndexRemove(@RequestBody List<String> ids) {

        // ids is a JSON array of string identifiers sent as the request body.
        return moIndexMetricService.metricIndexRemove(ids);
    }

    @ApiOperation("下载")
    @PostMapping(value = "/download")
    public ResultResponse<?> download(@RequestParam("fileType") String fileType, HttpServletResponse response){

        // fileType is required, and the servlet response is handed to the service together with
        // it, while this handler still returns a ResultResponse.
        return moIndexMetricService.download(fileType, response);
    }

    @ApiOperation("提供给exporter获取实例信息")
    @GetMapping(value = "/getActual")
    public String getActual(@RequestParam("clientId") String clientId) {
        // Returns a plain String rather than a ResultResponse; clientId is required.
        return moIndexMetricService.getActual( clientId);
    }

    @ApiOperation("node_exporter/windows_exporter上报状态")
    @GetMapping(value = "/status")
    public void getExporterStatus(@RequestParam("clientId") String clientId) {
        // Shares the /status path with updateStatus but is mapped to GET, so the HTTP method picks
        // between exporter reporting and client status updates. The handler returns void, so the
        // caller gets an empty body.
        changeThreadName();
        moIndexMetricService.getExporterStatus(clientId);
    }

    @GetMapping("/test")
    public String test(){
        // Writes three START_ALL info entries, one STOP_ALL info entry and one START_CLIENT error
        // entry through LogMoUtil, then one debug entry through LogExpUtil, all with fixed
        // arguments, and returns an empty string.
        LogMoUtil.info("xxx", 123L, ResourceEnum.ActionType.START_ALL, 103L);
        LogMoUtil.info("xxx", 123L, ResourceEnum.ActionType.START_ALL, 103L);
        LogMoUtil.info("xxx", 123L, ResourceEnum.ActionType.START_ALL, 103L);
        LogMoUtil.info("xxx", 123L, ResourceEnum.ActionType.STOP_ALL, 103L);
        LogMoUtil.error("xxx", 123L, ResourceEnum.ActionType.START_CLIENT, 103L);

        LogExpUtil.debug("xxx", 123L, 4L);
        return "";
    }
}
