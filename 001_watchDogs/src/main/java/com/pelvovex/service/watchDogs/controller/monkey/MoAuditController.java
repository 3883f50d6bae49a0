/*
 * Exposes the audit feature under /monkey/audit as thin HTTP handlers that each forward to the
 * injected MoAuditService and return its ResultResponse unchanged. JSON bodies are bound with
 * @RequestBody, while unannotated objects such as MoAuditQueryListVO and MoAuditScreen are filled
 * from query parameters. Login, auditor password update and account update first replace their
 * password fields with the output of AESUtils.encryptWeb, so the service receives the transformed
 * values. The other handlers pass their input through untouched.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoAuditService;
import com.pelvovex.service.watchDogs.data.model.MoAudit;
import com.pelvovex.service.watchDogs.data.model.MoAuditScreen;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditDeleteListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditQueryListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditUserAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditUserRemoveVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditorPasswordUpdateVO;

import io.swagger.annotations.ApiOperation;

import java.sql.SQLException;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/monkey/audit")
public class MoAuditController {

    @Resource
    private MoAuditService moAuditService;

    /**
     * The user id is read as an optional query parameter next to the JSON body, so it is null when
     * the caller omits it. The password is overwritten in place on the bound object before
     * delegation, and any exception from the transformation propagates out of the handler without
     * reaching the service.
     */
    @ApiOperation("登录")
    @PostMapping("/login")
    public ResultResponse login(@RequestBody MoAudit moAudit, Long userId) throws Exception {
        moAudit.setUserPw(AESUtils.encryptWeb(moAudit.getUserPw()));
        return moAuditService.login(moAudit, userId);
    }

    /**
     * Query parameters are bound by name onto the fields of MoAuditQueryListVO; a request with
     * none leaves those fields at their defaults.
     */
    @ApiOperation("查询审计配置清单")
    @GetMapping("/list")
    public ResultResponse list(MoAuditQueryListVO vo) {
        return moAuditService.list(vo);
    }

    /**
     * level is an optional query parameter and reaches the service as null when it is absent.
     */
    @ApiOperation("查询审计配置模板")
    @GetMapping("/option/list")
    public ResultResponse getOptionList(Integer level) {
        return moAuditService.getOptionList(level);
    }


    /**
     * Despite the handler name, this endpoint just forwards the JSON body to addOrRemoveAuditDef;
     * whether an item is added or removed is decided inside the service.
     */
    @ApiOperation("新增审计项")
    @PostMapping("/def/set")
    public ResultResponse addOrRemoveAuditDef(@RequestBody MoAuditAddVO vo) {
        return moAuditService.addOrRemoveAuditDef(vo);
    }

    /**
     * Shares its Java name with the /def/set handler as an overload; Spring routes by path, and
     * this one sends the deletion list to removeAuditDef.
     */
    @ApiOperation("删除审计项")
    @PostMapping("/delete")
    public ResultResponse addOrRemoveAuditDef(@RequestBody MoAuditDeleteListVO vo) {
        return moAuditService.removeAuditDef(vo);
    }

    @ApiOperation("取消审计员权限")
    @PostMapping("/access/remove")
    public ResultResponse removeUserAuditAccess(@RequestBody MoAuditUserRemoveVO vo) {
        return moAuditService.removeUserAuditAccess(vo);
    }

    @ApiOperation("添加审计员权限")
    @PostMapping("/access/add")
    public ResultResponse addUserAuditAccess(@RequestBody MoAuditUserAddVO vo) {
        return moAuditService.addUserAuditAccess(vo);
    }

    /**
     * Both the new and the old password go through the same transformation before delegation, so
     * they reach the service in the same form as the password fields handled by login and
     * updateLoginData.
     */
    @ApiOperation("修改审计员密码")
    @PostMapping("/password/update")
    public ResultResponse updateAuditorPassword(@RequestBody MoAuditorPasswordUpdateVO vo) throws Exception {
        vo.setNewPassword(AESUtils.encryptWeb(vo.getNewPassword()));
        vo.setOldPassword(AESUtils.encryptWeb(vo.getOldPassword()));
        return moAuditService.updateAuditorPassword(vo);
    }

    /**
     * actualId and loginName are required query parameters, and Spring rejects a request missing
     * either before the service is called. The same pair drives the user, audit, database-folder
     * and schema listings below.
     */
    @ApiOperation("审计员列表")
    @GetMapping(value = "/getAuditorList")
    public ResultResponse<?> getAuditorList(@RequestParam("actualId") Long actualId,
                                            @RequestParam("loginName") String loginName) {
        return moAuditService.getAuditorList(actualId, loginName);
    }

    @ApiOperation("用户列表")
    @GetMapping(value = "/getUserList")
    public ResultResponse<?> getUserList(@RequestParam("actualId") Long actualId,
                                         @RequestParam("loginName") String loginName) {
        return moAuditService.getUserList(actualId, loginName);
    }

    @ApiOperation("审计列表")
    @GetMapping(value = "/getAuditList")
    public ResultResponse<?> getAuditList(@RequestParam("actualId") Long actualId,
                                          @RequestParam("loginName") String loginName) {
        return moAuditService.getAuditList(actualId, loginName);
    }

    /**
     * Filter fields are bound from query parameters onto MoAuditScreen, the same object the
     * database-name, schema-name and table-name handlers take.
     */
    @ApiOperation("审计结果信息--用户")
    @GetMapping(value = "/getAuditResultsByUser")
    public ResultResponse<?> getAuditResultsByUser(MoAuditScreen moAuditScreen) {
        return moAuditService.getAuditResultsByUser(moAuditScreen);
    }

    /**
     * All four query parameters are required. A SQLException from the service is not caught here
     * and propagates to Spring's error handling.
     */
    @ApiOperation("对象信息列表")
    @GetMapping(value = "/getObjInfoList")
    public ResultResponse<?> getObjInfoList(@RequestParam("actualId") Long actualId, @RequestParam("schemaName") String schemaName,
                                            @RequestParam("objType") Integer objType, @RequestParam("loginName") String loginName) throws SQLException {
        return moAuditService.getObjInfoList(actualId, schemaName, objType, loginName);
    }

    /**
     * Applies the same password transformation as login before the account data is passed to the
     * service.
     */
    @ApiOperation("修改账号数据")
    @PostMapping(value = "/updateLoginData")
    public ResultResponse<?> updateLoginData(@RequestBody MoAudit moAudit) throws Exception {
        moAudit.setUserPw(AESUtils.encryptWeb(moAudit.getUserPw()));
        return moAuditService.updateLoginData(moAudit);
    }

    /**
     * Starts a drill-down with selectDatabaseName, selectSchema, selectSchemaName and
     * selectTableName: the folder-level calls take only actualId and loginName, while the
     * name-level calls take a MoAuditScreen bound from query parameters.
     */
    @ApiOperation("点击数据库文件夹查询")
    @GetMapping(value = "/selectDatabaseData")
    public ResultResponse<?> selectDatabaseData(@RequestParam("actualId") Long actualId, @RequestParam("loginName") String loginName) {
        return moAuditService.selectDatabaseData(actualId, loginName);
    }

    @ApiOperation("点击数据库库名")
    @GetMapping(value = "/selectDatabaseName")
    public ResultResponse<?> selectDatabaseName(MoAuditScreen moAuditScreen) {
        return moAuditService.selectDatabaseName(moAuditScreen);
    }

    @ApiOperation("点击模式")
    @GetMapping(value = "/selectSchema")
    public ResultResponse<?> selectSchema(@RequestParam("actualId") Long actualId,
                                          @RequestParam("loginName") String loginName) {
        return moAuditService.selectSchema(actualId, loginName);
    }


    @ApiOperation("点击模式名")
    @GetMapping(value = "/selectSchemaName")
    public ResultResponse<?> selectSchemaName(MoAuditScreen moAuditScreen) {
        return moAuditService.selectSchemaName(moAuditScreen);
    }

    @ApiOperation("点击表名")
    @GetMapping(value = "/selectTableName")
    public ResultResponse<?> selectTableName(MoAuditScreen moAuditScreen) {
        return moAuditService.selectTableName(moAuditScreen);
    }
}
