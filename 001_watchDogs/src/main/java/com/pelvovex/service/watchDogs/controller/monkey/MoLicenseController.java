/*
 * Routes license requests under /monkey/license to two services. MoDLicenseService handles the
 * license of an instance: it reads all of its information, replaces the license file on one node
 * and triggers a reload on the instance. MoLicenseCFGService keeps user-added CFG records and
 * adds, updates, lists and deletes them. Every handler forwards its arguments unchanged and
 * returns the service's ResultResponse. Plain Long parameters bind from request parameters of the
 * same name, so a missing one arrives as null.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.contract.monkey.MoDLicenseService;
import com.pelvovex.service.watchDogs.contract.monkey.MoLicenseCFGService;
import com.pelvovex.service.watchDogs.data.model.MoLicenseCFG;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/*
  实例证书信息
 */
@RestController
@RequestMapping("/monkey/license")
@Api(tags = "实列证书管理")
public class MoLicenseController {

    @Autowired
    private MoDLicenseService moDLicenseService;

    @Autowired
    private MoLicenseCFGService moLicenseCFGService;

    /**
     * 查询证书全部信息
     * @param actualId
     * @return
     */
    @ApiOperation(value="查询证书全部信息")
    @GetMapping("/info")
    public ResultResponse<?> getLicenseAllInfo(Long actualId) {
        // actualId names the instance, and the same id drives reloadCFG and getLicenseCFGList.
        return moDLicenseService.getLicenseAllInfo(actualId);
    }

    /**
     * 更新实例节点上的证书文件
     * @param actualDetailId 节点ID
     * @param file 证书文件
     * @return
     */
    @ApiOperation(value="更新实例节点上的证书文件")
    @PostMapping("/update/file")
    public ResultResponse<?> updateLicenseFile(Long actualDetailId,MultipartFile file) {
        // actualDetailId addresses a single node rather than the whole instance, and the uploaded
        // MultipartFile is handed on without being read here.
        return moDLicenseService.updateLicenseFile(actualDetailId,file);
    }

    /**
     * 执行SQL以重新加载实例上的证书文件
     * @param actualId 实例ID
     * @return
     */
    @ApiOperation(value="执行SQL以重新加载实例上的证书文件")
    @GetMapping("/cfg/reload")
    public ResultResponse<?> reloadCFG(Long actualId) {
        return moDLicenseService.reloadCFG(actualId);
    }

    /**
     * 保存用户新增的CFG文件的数据
     * @param cfg
     * @return
     */
    @ApiOperation(value="保存用户新增的CFG文件的数据")
    @PostMapping("/cfg/add")
    public ResultResponse<?> addLicenseCFG(@RequestBody MoLicenseCFG cfg) {
        // Add and update take the CFG record as a JSON body, while list and delete take only an id
        // as a request parameter.
        return moLicenseCFGService.addLicenseCFG(cfg);
    }

    /**
     * 更新用户新增的CFG文件的数据
     * @param cfg
     * @return
     */
    @ApiOperation(value="更新用户新增的CFG文件的数据")
    @PostMapping("/cfg/update")
    public ResultResponse<?> updateLicenseCFG(@RequestBody MoLicenseCFG cfg) {
        return moLicenseCFGService.updateLicenseCFG(cfg);
    }

    /**
     * 查询CFG文件列表
     * @param actualId 实例ID
     * @return
     */
    @ApiOperation(value="查询CFG文件列表")
    @GetMapping("/cfg/list")
    public ResultResponse<?> getLicenseCFGList(Long actualId) {
        return moLicenseCFGService.getLicenseCFGList(actualId);
    }

    /**
     * 删除CFG数据记录
     * @param id 记录ID
     * @return
     */
    @ApiOperation(value="删除CFG数据记录")
    @GetMapping("/cfg/delete")
    public ResultResponse<?> deleteLicenseCFG( Long id) {
        // Deletion is a GET with the record id as a query parameter, unlike the JSON-body POSTs
        // used for add and update.
        return moLicenseCFGService.deleteLicenseCFG(id);
    }

}
