/*
 * Manages database version packages under /monkey/dbHub: paged listing, creation and update with
 * an uploaded file, single and bulk deletion, enum and version lookups, and download, all
 * delegated to MoDbHubService. The create and update handlers read multipart form fields into
 * MoDbHub through @ModelAttribute. They check required fields in the controller and return a
 * failed ResultResponse at the first missing one, so the service is called only once those checks
 * pass.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.DBHubEnum;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoDbHubService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.MoDbHub;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description web菜单 数据库版本管理
 */
@Api(tags = "数据库版本管理")
@RestController
@RequestMapping("/monkey/dbHub")
public class MoDbHubController {

    private static final Logger log = LoggerFactory.getLogger(MoDbHubController.class);
    @Autowired
    private MoDbHubService moDbHubService;

    @Resource
    private RaFileService raFileService;

    @ApiOperation("版本管理列表查询")
    @GetMapping(value = "/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize,
                                  @RequestParam(value = "column", required = false) String column, @RequestParam(value = "order", required = false) String order,
                                  @RequestParam(value = "operatSystem", required = false) String operatSystem) {
        // pageNum and pageSize are required. column and order are optional sort inputs and
        // operatSystem an optional filter, each null when absent.
        return moDbHubService.list(pageNum, pageSize, column, order, operatSystem);
    }

    @ApiOperation("新建版本")
    @PostMapping(value = "/create")
    public ResultResponse<?> create(MultipartFile file,
                                    @ModelAttribute MoDbHub moDbHub,
                                    Long userId) {
        // The file is mandatory only when dbVersion equals the V12 enum name; other versions can
        // be created without one. A null part and a zero-length upload both count as missing.
        if (DBHubEnum.DB_VERSION.V12.getName().equals(moDbHub.getDbVersion()) && (file == null || file.isEmpty())) {
            return ResultResponse.failed("请选择要上传的文件");
        }
        // Checks run in order and stop at the first failure; for example, a request lacking both
        // name and userId gets only the version-name message. name is checked only for null here,
        // so an empty string passes, unlike in update.
        if (moDbHub.getName() == null) {
            return ResultResponse.failed("版本名不能为空");
        }
        if (moDbHub.getCoreVersion() == null) {
            return ResultResponse.failed("核心版本号不能为空");
        }
        if (moDbHub.getOperatSystem() == null) {
            return ResultResponse.failed("操作系统类型不能为空");
        }
        if(moDbHub.getCpuType() == null){
            return ResultResponse.failed("CPU架构类型不能为空");
        }
        // userId comes from an unannotated request parameter and is checked last, after all the
        // field checks.
        if (userId == null) {
            return ResultResponse.failed("请先登录");
        }
        return moDbHubService.create(moDbHub, userId, file);
    }

    @ApiOperation("删除版本")
    @PostMapping(value = "/delete")
    public ResultResponse<?> delete(@RequestParam("id") Long id) {
        return moDbHubService.delete(id);
    }

    @ApiOperation("删除所选版本")
    @PostMapping(value = "/delete/selected")
    public ResultResponse<?> deleteSelected(@RequestParam("ids") List<Long> ids) {
        // ids accepts repeated parameters or one comma-separated value such as ids=1,2,3, which
        // Spring converts to Long.
        return moDbHubService.deleteSelected(ids);
    }

    @ApiOperation("获取所有CPU架构类型枚举")
    @GetMapping("/cpu/type/list")
    public ResultResponse<?> getCpuTypeList(){
        return moDbHubService.getCpuTypeList();
    }

    @ApiOperation("版本内容修改")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestParam(name = "file", required = false) MultipartFile file,
                                    @ModelAttribute MoDbHub moDbHub,
                                    Long userId) {
        // file is optional here. Validation differs from create: id is required, name must be
        // non-empty, and CPU type, userId and a V12 upload are not checked before update runs.
        if (moDbHub.getId() == null) {
            return ResultResponse.failed("id不能为空");
        }
        if (StringUtils.isEmpty(moDbHub.getName())) {
            return ResultResponse.failed("版本名不能为空");
        }
        if (moDbHub.getCoreVersion() == null) {
            return ResultResponse.failed("核心版本号不能为空");
        }
        if (moDbHub.getOperatSystem() == null) {
            return ResultResponse.failed("操作系统类型不能为空");
        }
        return moDbHubService.update(moDbHub, userId, file);
    }

    @ApiOperation("版本管理列表查询")
    @GetMapping("/find/all")
    public ResultResponse<?> findAll(Long userId) {
        // userId is an optional request parameter and may reach findAll as null.
        return moDbHubService.findAll(userId);
    }

    @ApiOperation("数据库版本号列表查询")
    @GetMapping("/version/list")
    public ResultResponse<?> getVersionList(){
        return moDbHubService.getVersionList();
    }

    @ApiOperation("数据库版本的V版本枚举")
    @GetMapping("/dbVersion/enum")
    public ResultResponse<?> getDBVersionEnum(){
        return moDbHubService.getDBVersionEnum();
    }

    @ApiOperation("下载")
    @PostMapping(value = "/download")
    public ResultResponse<?> download(@RequestParam("fileId") Long fileId, @RequestParam("id") Long id,
                                      HttpServletResponse response){
        // fileId and id are both required, and the servlet response is passed down to the service
        // with them.
        return moDbHubService.download(fileId, id, response);
    }

}
