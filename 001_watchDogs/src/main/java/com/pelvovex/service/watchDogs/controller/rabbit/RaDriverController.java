/*
 * Covers the /rabbit/driver endpoints for listing driver types, versions and drivers, deriving a
 * version label from a file name, deleting drivers and installing a new one. Installation first
 * checks the request and resolves the driver type against the list from getTypes. It then uses
 * isInside to confirm that the version directory stays under the type directory and that each file
 * stays under the version directory. Finally it moves each uploaded file there, deletes its upload
 * record, reloads drivers through RaDriverLoadService and records the driver via RaDriverService.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.FileUtils;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.rabbit.RaDriverService;
import com.pelvovex.service.watchDogs.contract.rabbit.RaFileService;
import com.pelvovex.service.watchDogs.data.model.RaFile;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DatabaseTypeDetailVO;
import com.pelvovex.service.watchDogs.data.vo.rabbit.driver.DriveCreateVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.file.FileVo;
import com.pelvovex.service.watchDogs.service.config.DriverConfig;
import com.pelvovex.service.watchDogs.service.config.FileConfig;
import com.pelvovex.service.watchDogs.service.rabbit.RaDriverLoadService;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rabbit/driver")
public class RaDriverController {

    @Resource
    private RaDriverService raDriverService;

    @Resource
    private RaDriverLoadService raDriverLoadService;

    @Resource
    private DriverConfig driverConfig;

    @Resource
    private FileConfig fileConfig;

    @Resource
    private RaFileService raFileService;

    @GetMapping("/allDriver")
    public ResultResponse<?> getAllDriver() {
        return raDriverService.getAllDriver();
    }

    @ApiOperation("driver列表")
    @GetMapping("/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize,
                                  @RequestParam(value = "type", required = false) String type) {
        return raDriverService.list(pageNum, pageSize, type);
    }

    @GetMapping("/allVersion")
    public ResultResponse<?> allVersion() {
        return raDriverService.allVersion();
    }

    @GetMapping("/types")
    public ResultResponse<?> getTypes() {
        return raDriverService.getTypes();
    }

    @GetMapping("/horse/types")
    public ResultResponse<?> getHorseTypes() {
        ResultResponse<?> response = getTypes();
        if(response.get("data") == null || CollectionUtil.isEmpty((Collection<?>) response.get("data"))) {
            return response;
        }
        // The list is taken from a fresh getTypes call, and entries whose name is exactly DM are
        // removed: DM is dropped while dm is kept.
        List<DatabaseTypeDetailVO> voList = (List<DatabaseTypeDetailVO>) getTypes().get("data");
        voList = voList.stream().filter(vo -> !"DM".equals(vo.getName())).collect(Collectors.toList());
        return ResultResponse.success(voList);
    }

    @GetMapping("/drivers")
    public ResultResponse<?> getDrivers(@RequestParam("type") String type) {
        // type is a required parameter, but an empty value still falls back to listing every
        // driver.
        if (StringUtils.isEmpty(type)) {
            return raDriverService.getAllDriver();
        }
        return raDriverService.getDrivers(type);
    }

    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid DriveCreateVo driveCreateVo) throws IOException {
        // These checks return failure responses rather than throwing, in the order files, type,
        // version, so only the first missing item is reported.
        if (CollectionUtil.isEmpty(driveCreateVo.getFileIdList())) {
            return ResultResponse.failed("请上传驱动");
        }
        if (driveCreateVo.getDriverType() == null) {
            return ResultResponse.failed("请选择产品类型");
        }
        if (StringUtils.isEmpty(driveCreateVo.getDriverVersion())) {
            return ResultResponse.failed("请设置版本号");
        }
        DatabaseTypeDetailVO detailVO = null;
        // The requested type must match one of the known types from getTypes by exact equals on
        // getType(); an unknown type gets the same message as a missing one.
        List<DatabaseTypeDetailVO> detailVOList = (List<DatabaseTypeDetailVO>) getTypes().get("data");
        for (DatabaseTypeDetailVO databaseTypeDetailVO : detailVOList) {
            if (databaseTypeDetailVO.getType().equals(driveCreateVo.getDriverType())) {
                detailVO = databaseTypeDetailVO;
                break;
            }
        }
        if (detailVO == null) {
            return ResultResponse.failed("请选择产品类型");
        }
        // The directory layout is driversBasePath/<lower-cased type>/<version>, so base
        // /opt/drivers, type MYSQL and version 8.0 give /opt/drivers/mysql/8.0.
        String typePath = driverConfig.getDriversBasePath() + File.separator + detailVO.getType().toLowerCase();
        String filePath = typePath + File.separator + driveCreateVo.getDriverVersion();
        // Rejects versions that escape or equal the type directory: ../oracle resolves outside it,
        // and . resolves to it.
        if (!isInside(typePath, filePath)) {
            return ResultResponse.failed("版本号不合法");
        }
        // Every file name is checked before any file is moved, so a bad name rejects the request
        // while nothing has been moved yet.
        for (Long fileId : driveCreateVo.getFileIdList()) {
            RaFile checkFile = raFileService.selectByPrimaryKey(fileId);
            if (!isInside(filePath, filePath + File.separator + checkFile.getSrcName())) {
                return ResultResponse.failed("驱动文件名不合法");
            }
        }
        FileUtils.createDir(filePath);
        for (Long fileId : driveCreateVo.getFileIdList()) {
            RaFile raFile = raFileService.selectByPrimaryKey(fileId);

            // Each upload is read from its stored path and stored file name and lands under its
            // original srcName in the version directory.
            String srcFilePath = raFile.getFilePath() + File.separator + raFile.getFileName();
            String destFilePath = filePath + File.separator + raFile.getSrcName();
            if (!isInside(filePath, destFilePath)) {
                return ResultResponse.failed("驱动文件名不合法");
            }
            //移动文件
            FileUtils.mv(srcFilePath, destFilePath);
            // Each upload record is removed right after its file is moved, so files handled before
            // a later error stay in the version directory.
            raFileService.deleteByPrimaryKey(fileId);
        }
        // Drivers are reloaded after all files are in place and before the driver record is
        // written.
        raDriverLoadService.doLoadDrivers();
        return raDriverService.insertToRaFile(driveCreateVo);
    }

    @PostMapping("/get/version")
    public ResultResponse<?> getVersion(@RequestBody @Valid FileVo fileVo) {
        String fileName = fileVo.getName();
        if (fileName != null && !fileName.isEmpty()) {
            // Strips the last extension only when the dot is not the first character. If the name
            // has hyphens, it then keeps the first and last hyphen-separated parts:
            // mysql-connector-java-8.0.28.jar gives mysql-connector-java-8.0.28 and then
            // mysql-8.0.28.
            if (fileName.lastIndexOf(".") > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            if (fileVo.getName().contains("-")) {
                String[] strs = fileName.split("-");
                fileName = strs[0] + "-" + strs[strs.length - 1];
            }
            return ResultResponse.success(fileName);
        } else {
            // A null or empty name yields success with no data.
            return ResultResponse.success();
        }
    }

    @ApiOperation("删除驱动")
    @PostMapping("/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids) {
        return raDriverService.delete(ids);
    }

    /**
     * Both paths are made canonical, which resolves .. and, where present, symbolic links. The
     * target must then start with the base plus a trailing separator. This rejects siblings that
     * share a prefix, such as /opt/drivers/mysql2 under base /opt/drivers/mysql, and it also
     * rejects the base itself.
     */
    private static boolean isInside(String basePath, String path) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

}
