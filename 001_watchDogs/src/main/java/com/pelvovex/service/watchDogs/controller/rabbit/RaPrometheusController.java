/*
 * Exposes monitoring endpoints under /monitor that forward to SysMonitorProService. They cover
 * deploying and managing monitor configurations, starting and stopping them, status queries, and
 * dashboards, folders and logins. The controller's only own work is on the password: when deType
 * is 2 it is encrypted through AESUtils before the service sees it. Two endpoints, discover and
 * getJwt, return their value bare instead of inside ResultResponse.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.SysMonitorProService;
import com.pelvovex.service.watchDogs.data.dto.prometheus.ConfigDeployDTO;
import com.pelvovex.service.watchDogs.data.dto.prometheus.config.TargetGroup;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 普罗米修斯 Controller
 */
@RestController
@RequestMapping("/monitor")
@Api(tags = "监控设置")
public class RaPrometheusController {
    @Autowired
    private SysMonitorProService prometheusService;

    @ApiOperation("部署")
    @PostMapping("/deploy")
    public ResultResponse<?> deploy(@RequestBody ConfigDeployDTO configDeployDTO) throws Exception {
        // deType 2 is the only case in which the password is changed here; it is replaced by the
        // AESUtils.encryptWeb result, while other types pass it through as received.
        if(configDeployDTO.getDeType() == 2){
            configDeployDTO.setPassWord(AESUtils.encryptWeb(configDeployDTO.getPassWord()));
        }
        return prometheusService.deploy(configDeployDTO);
    }

    @PostMapping("/configCreate")
    public ResultResponse<?> configCreate(@RequestBody List<ConfigDeployDTO> configDeployDTO) {
        // Takes a JSON array, so several configurations reach the service in one call.
        return prometheusService.configCreate(configDeployDTO);
    }

    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody ConfigDeployDTO configDeployDTO){
        return prometheusService.update(configDeployDTO);
    }
    @PostMapping("/check")
    public ResultResponse<?> check(@RequestBody ConfigDeployDTO configDeployDTO) throws Exception {
        return prometheusService.check(configDeployDTO);
    }

    @PostMapping("/configUpdate")
    public ResultResponse<?> configUpdate(@RequestBody ConfigDeployDTO configDeployDTO) throws Exception {
        // Same deType 2 check as deploy, but this path encrypts with AESUtils.encrypt rather than
        // encryptWeb.
        if(configDeployDTO.getDeType() == 2){
            configDeployDTO.setPassWord(AESUtils.encrypt(configDeployDTO.getPassWord()));
        }
        return prometheusService.configUpdate(configDeployDTO);
    }

    @PostMapping("/configDelete")
    public ResultResponse<?> configDelete(@RequestParam("ids") List<Long> ids){
        return prometheusService.configDelete(ids);
    }

    @GetMapping("/configSelect")
    public ResultResponse<?> configSelect() {
        return prometheusService.configSelect();
    }

    @GetMapping("/discover")
    public List<TargetGroup> discover() {
        // The list is serialized directly as the response body, with no ResultResponse wrapper.
        return prometheusService.discover();
    }

    @GetMapping("/selectUrl")
    public ResultResponse<?> selectUrl(Integer deType) {
        return prometheusService.selectUrl(deType);
    }

    @GetMapping("/selectType")
    public ResultResponse<?> selectType(@RequestParam("port") Integer port, @RequestParam("resourid") Long resourceId , @RequestParam("system") Integer system) {
        // The resource id arrives under the query name resourid, and all three parameters are
        // required.
        return prometheusService.selectType(port, resourceId, system);
    }
    @PostMapping("/stop")
    public ResultResponse<?> stop(@RequestBody ConfigDeployDTO configDeployDTO) {
        // Both stop and start take the whole configuration body and hand it to the service
        // unchanged.
        return prometheusService.stop(configDeployDTO );
    }
    @PostMapping("/start")
    public ResultResponse<?> start(@RequestBody ConfigDeployDTO configDeployDTO) {
        return prometheusService.start(configDeployDTO );
    }
    @GetMapping("/getAllSource")
    public ResultResponse<?> getAllSource() {
        return prometheusService.getAllSource();
    }

    @GetMapping("/getUidFolder")
    public ResultResponse<?> getUidFolder(String uid) {
        return prometheusService.getUidFolder(uid);
    }
    @GetMapping("/export")
    public ResultResponse<?> export(@RequestParam("actualId") Long actualId , @RequestParam("uid") String uid) {
        return prometheusService.export(actualId, uid);
    }
    @GetMapping("/updateDashboard")
    public ResultResponse<?> updateDashboard(@RequestParam("actualId") Long actualId , @RequestParam("uid") String uid) {
        return prometheusService.updateDashboard(actualId, uid);
    }
    @GetMapping("/status")
    public ResultResponse<?> status(@RequestParam("actualId") Long actualId) throws IOException {
        return prometheusService.status(actualId);
    }
    /**
     * actualId is an unannotated, optional query parameter here, as on createDashboard, graLogin
     * and uid on getUidFolder; a missing value reaches the service as null.
     */
    @GetMapping("/createFolder")
    public ResultResponse<?>  createFolder(Long actualId){
        return prometheusService.createFolder(actualId);
    }
    @GetMapping("/createDashboard")
    public ResultResponse<?>  createDashboard(Long actualId){
        return prometheusService.createDashboard(actualId);
    }@GetMapping("/createAccount")
    public ResultResponse<?>  createAccount(){
        return prometheusService.createAccount();
    }
    @GetMapping("/graLogin")
    public ResultResponse<?>  graLogin(Long actualId,Integer type){
        return prometheusService.graLogin(actualId,type);
    }
    @GetMapping("/graRaLogin")
    public ResultResponse<?>  graRaLogin(){
        return prometheusService.graRaLogin();
    }
    @GetMapping("/getJwt")
    public String getJwt(){
        // Returns the service's string as the plain response body, not a ResultResponse.
        return prometheusService.getJwt();
    }
    /**
     * Although mapped to GET, this path asks the service to delete the folder identified by uid,
     * an optional query parameter.
     */
    @GetMapping("/delete")
    public ResultResponse<?>  delete(Long uid){
        return prometheusService.deleteFolder(uid);
    }
}
