/*
 * Manages remote resources under /monkey/resource: listing, enum lookups for type, system, auth
 * way and release type, create, update, delete, connection checks and key-file upload. Most
 * handlers just forward to MoResourceService. create, check and update first reject bad input and
 * rewrite the password. create AES-encrypts it, while check and update RSA-decrypt it to look for
 * the identification marker, which means keep the stored password, and otherwise AES-encrypt it.
 * upload stores the file through RaFileController and records the file id on the resource, which
 * supplies the key file that ENCRYPTED_KEY auth requires.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.ResourceEnum;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.common.util.RSAUtil;
import com.pelvovex.service.watchDogs.common.util.StringUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoResourceService;
import com.pelvovex.service.watchDogs.controller.rabbit.RaFileController;
import com.pelvovex.service.watchDogs.data.model.MoResource;
import com.pelvovex.service.watchDogs.data.vo.rabbit.file.FileVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.apache.logging.log4j.util.Strings;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/monkey/resource")
@Api(tags = "资源管理")
@Validated
public class MoResourceController {
    @Resource
    private MoResourceService moResourceService;
    /**
     * The file controller is injected as a bean and called directly, so upload reuses its storage
     * step and its response format.
     */
    @Resource
    private RaFileController raFileController;

    /**
     * 资源管理列表查询
     * @param pageSize
     * @param pageNum
     * @param selectName
     * @return
     */
    @ApiOperation(value = "资源管理列表查询")
    @GetMapping("/list")
    public ResultResponse<?> list(Integer pageSize, Integer pageNum, String selectName,Long userId){
        // All four parameters are optional request parameters and arrive as null when absent, so
        // any paging defaults are left to the service.
        return moResourceService.list(pageSize,pageNum,selectName,userId);
    }

    /**
     * 资源类型枚举
     * @return
     */
    @ApiOperation(value = "资源类型枚举")
    @GetMapping("/enum/type")
    public ResultResponse<?> enumType(){
        return moResourceService.enumType();
    }

    /**
     * 资源操作系统枚举
     * @return
     */
    @ApiOperation(value = "资源操作系统枚举")
    @GetMapping("/enum/system")
    public ResultResponse<?> enumSystem(){
        return moResourceService.enumSystem();
    }

    /**
     * 资源认证方式枚举
     * @return
     */
    @ApiOperation(value = "资源认证方式枚举")
    @GetMapping("/enum/auth/way")
    public ResultResponse<?> enumAuthWay(){
        return moResourceService.enumAuthWay();
    }

    /**
     * 操作系统发行版本类型枚举
     * @return
     */
    @ApiOperation(value = "资源认证方式枚举")
    @GetMapping("/enum/release/type")
    public ResultResponse<?> enumReleaseType(){
        return moResourceService.enumReleaseType();
    }

    @ApiOperation(value = "资源删除")
    @GetMapping("/delete")
    public ResultResponse<?> delete(Long id){
        return moResourceService.delete(id);
    }

    @ApiOperation(value = "资源删除所选")
    @PostMapping("/delete/selected")
    public ResultResponse<?> deleteSelected(@RequestParam(value = "ids") List<Long> ids){
        // A null or empty id list returns success here, so the service is never called with an
        // empty batch.
        if (CollectionUtils.isEmpty(ids)){
            return ResultResponse.success();
        }
        return moResourceService.deleteSelected(ids);
    }

    @ApiOperation(value = "上传")
    @PostMapping("/upload")
    public ResultResponse<?> upload(@RequestParam("file") MultipartFile file, Long id) throws Exception {
        // The file is stored first, and the resource row is changed only if that upload reports
        // success.
        ResultResponse<?> response = raFileController.upload(file);
        if (response.isSucceeded()){
            MoResource moResource = new MoResource();
            moResource.setId(id);
            // The data entry of a successful upload response is cast to FileVo, and its id becomes
            // the key-file reference.
            FileVo fileVo  = (FileVo) response.get("data");
            moResource.setEncryptedKeyFileId(fileVo.getId());
            // Only id and the key-file id are set on this object, so the selective update has just
            // the key-file reference to write. The upload response is returned whether or not this
            // step ran.
            moResourceService.updateByPrimaryKeySelective(moResource);
        }
        return response;
    }

    /**
     * 新增
     * @return
     */
    @ApiOperation(value = "资源新增")
    @PostMapping("/create")
    public ResultResponse<?> create(@RequestBody @Valid MoResource moResource,Long userId) throws Exception {
        // Checks run in order and the first one that fails supplies the message. Password auth
        // needs a password, and key auth needs a key file already uploaded through upload. After
        // that, spaces are rejected in name, URL, user name and password.
        if (moResource.getAuth() == ResourceEnum.AuthWay.PASSWORD.getCode() && Strings.isEmpty(moResource.getUserPassword())){
            return ResultResponse.failed("密码不能为空");
        }

        if (moResource.getAuth() == ResourceEnum.AuthWay.ENCRYPTED_KEY.getCode() && moResource.getEncryptedKeyFileId() == null){
            return ResultResponse.failed("密钥文件不能为空");
        }

        //校验空格
        if (moResource.getName().contains(" ")){
            return ResultResponse.failed("资源名称不能有空格");
        }
        if (moResource.getUrl().contains(" ")){
            return ResultResponse.failed("IP或域名不能有空格");
        }
        if (moResource.getUserName().contains(" ") || (moResource.getUserPassword() != null && moResource.getUserPassword().contains(" "))){
            return ResultResponse.failed("请输入正确的用户名和密码");
        }
        // A non-empty password is AES-encrypted before the service stores it, and an empty one is
        // passed through unchanged.
        if (StringUtils.isNotEmpty(moResource.getUserPassword())){
            moResource.setUserPassword(AESUtils.encryptWeb(moResource.getUserPassword()));
        }
        return moResourceService.create(moResource,userId);
    }

    /**
     * 校验
     * @return check
     */
    @ApiOperation(value = "资源校验")
    @PostMapping("/check")
    public ResultResponse<?> check(@RequestBody MoResource moResource) throws Exception {
        // The auth and user-name/password space checks match create, but the name is not checked
        // here and URL and port must be present.
        if (moResource.getAuth() == ResourceEnum.AuthWay.PASSWORD.getCode() && Strings.isEmpty(moResource.getUserPassword())){
            return ResultResponse.failed("密码不能为空");
        }

        if (moResource.getAuth() == ResourceEnum.AuthWay.ENCRYPTED_KEY.getCode() && moResource.getEncryptedKeyFileId() == null){
            return ResultResponse.failed("密钥文件不能为空");
        }
        //校验空格
        if (moResource.getUserName().contains(" ") || (moResource.getUserPassword() != null && moResource.getUserPassword().contains(" "))){
            return ResultResponse.failed("请输入正确的用户名和密码");
        }

        if (Strings.isEmpty(moResource.getUrl())){
            return ResultResponse.failed("请输入资源IP或域名");
        }
        if (moResource.getPort() == null){
            return ResultResponse.failed("请输入资源端口");
        }
        //解析前端传来的加密密码
        String password = StringUtils.isNotEmpty(moResource.getUserPassword()) ? RSAUtil.decrypt(moResource.getUserPassword()) : null;
        //解密结果为identification时沿用数据库中原有的密码
        if("identification".equals(password)){
            // When the marker matches, the password stored for moResource.getId() replaces the
            // incoming one, so the request must carry the id of an existing resource.
            MoResource tmp = moResourceService.selectByPrimaryKey(moResource.getId());
            moResource.setUserPassword(tmp.getUserPassword());

        }else if (StringUtils.isNotEmpty(moResource.getUserPassword())){
            moResource.setUserPassword(AESUtils.encryptWeb(moResource.getUserPassword()));
        }
        return moResourceService.check(moResource);
    }

    /**
     * 通过资源id校验
     * @return check
     */
    @ApiOperation(value = "通过资源ID校验")
    @GetMapping("/check/id")
    public ResultResponse<?> checkById(Long id) {
        return moResourceService.checkById(id);
    }

    /**
     * 资源端口获取
     * @return port
     */
    @ApiOperation(value = "资源端口获取")
    @PostMapping("/port")
    public ResultResponse<?> port(@RequestBody MoResource moResource) {
        // The body is passed whole, with no field checks before the service call.
        return moResourceService.port(moResource);
    }


    /**
     * 资源更新
     * @return
     */
    @ApiOperation(value = "资源认证方式枚举")
    @PostMapping("/update")
    public ResultResponse<?> update(@RequestBody @Valid MoResource moResource,Long userId) throws Exception {
        // The checks differ from create: the id is required, the user name is not checked for
        // spaces, and the key-file rule compares the intValue() of both auth codes.
        if (moResource.getId() == null){
            return ResultResponse.failed("ID不能为空");
        }
        if (moResource.getName().contains(" ")){
            return ResultResponse.failed("资源名称不能有空格");
        }

        if (moResource.getAuth() == ResourceEnum.AuthWay.PASSWORD.getCode() && Strings.isEmpty(moResource.getUserPassword())){
            return ResultResponse.failed("密码不能为空");
        }

        //校验空格
        if (moResource.getUrl().contains(" ")){
            return ResultResponse.failed("IP或域名不能有空格");
        }

        if (moResource.getAuth().intValue() == ResourceEnum.AuthWay.ENCRYPTED_KEY.getCode().intValue() && moResource.getEncryptedKeyFileId() == null){
            return ResultResponse.failed("秘钥认证需要上传秘钥文件");
        }
        //先解析密文
        if(StringUtils.isNotEmpty(moResource.getUserPassword())){
            String password = RSAUtil.decrypt(moResource.getUserPassword());
            //解密结果为identification时沿用数据库中原有的密码
            if("identification".equals(password)){
                //根据id从数据库获取原来的密文直接赋值
                MoResource tmp = moResourceService.selectByPrimaryKey(moResource.getId());
                moResource.setUserPassword(tmp.getUserPassword());
            }else{
                //AES加密
                moResource.setUserPassword(AESUtils.encryptWeb(moResource.getUserPassword()));
            }
        }
        // userId is a plain request parameter sent to the service alongside the JSON body.
        return moResourceService.update(moResource,userId);
    }

    /**
     * 资源管理列表
     * @param userId 当前登录账号
     * @return
     */
    @ApiOperation(value = "资源管理列表")
    @GetMapping("/find")
    public ResultResponse<?> find(Long userId){
        // userId is the only filter, and it is null when the parameter is absent.
        return moResourceService.find(userId);
    }

    /**
     * 获取操作系统发行版本
     * @return getReleaseType
     */
    @ApiOperation(value = "获取操作系统发行版本")
    @GetMapping("/release/type/get")
    public ResultResponse<?> getReleaseType(MoResource moResource) {
        // There is no @RequestBody, so moResource is bound from query parameters instead of JSON.
        return moResourceService.getReleaseType(moResource);
    }


}
