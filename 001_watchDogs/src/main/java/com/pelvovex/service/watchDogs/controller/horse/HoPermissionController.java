/*
 * Exposes user, role and permission migration endpoints under /horse/permission, each delegating
 * to one injected PermissionTmpService. Some endpoints wrap a raw service value in
 * ResultResponse.success, and the rest return the service's own ResultResponse unchanged. The user
 * and role execution endpoints share three service methods, single, batch and all. For the single
 * and batch calls, the type field of the request body is overwritten with the USER or ROLE code
 * from PermissionTypeEnum before the call. For the all call, that code is passed as an argument
 * instead, so the service tells users from roles only by that code.
 */
package com.pelvovex.service.watchDogs.controller.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.PermissionTypeEnum;
import com.pelvovex.service.watchDogs.contract.horse.PermissionTmpService;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ExecutePermissionSqlBatchVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.ExecutePermissionSqlVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.PermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionTmpVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.QueryPermissionVo;
import com.pelvovex.service.watchDogs.data.vo.horse.job.SavePermissionDDLVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/horse/permission")
@Api(tags = "用户角色权限", description = "用户角色权限")
public class HoPermissionController {

    @Resource
    private PermissionTmpService permissionTmpService;

    @ApiOperation("权限列表下拉框获取所有用户角色信息")
    @GetMapping("/getAllUserRole")
    public ResultResponse<?> getAllUserRole(@RequestParam(value = "jobId") Long jobId
    ) {

        // The service returns a plain value, which is wrapped in a success response here.
        return ResultResponse.success(permissionTmpService.getAllUserRole(jobId));
    }

    @ApiOperation("获取权限列表")
    @GetMapping("/getPermissionList")
    public ResultResponse<?> getPermissionList(QueryPermissionVo param
    ) {

        // Without @RequestBody, Spring fills QueryPermissionVo from query parameters whose names
        // match its properties.
        return ResultResponse.success(permissionTmpService.getPermissionList(param));
    }

    @ApiOperation("获取权限日志")
    @GetMapping("/getPermissionLog")
    public ResultResponse<?> getPermissionList(@RequestParam(value = "jobId") Long jobId,
                                               @RequestParam(value = "id") Long id) {

        // This overloads getPermissionList with a different parameter list; Spring routes by path,
        // so the shared Java name does not clash.
        return ResultResponse.success(permissionTmpService.getPermissionLogList(jobId,id));
    }

    @ApiOperation("获取权限编辑sql")
    @GetMapping("/getPermissionEditSql")
    public ResultResponse<?> getPermissionEditSqlList(@RequestParam(value = "jobId") Long jobId,
                                               @RequestParam(value = "id") Long id){

        // Both jobId and id are required; the SQL list is wrapped in a success response.
        return ResultResponse.success(permissionTmpService.getPermissionEditSqlList(jobId,id));
    }

    @ApiOperation("权限sql保存")
    @PostMapping("/savePermissionSql")
    public ResultResponse<?> savePermissionSql(@RequestBody SavePermissionDDLVo param) {
        permissionTmpService.savePermissionSql(param);
        // The save call returns nothing, so an empty success response is sent whenever no
        // exception is thrown.
        return ResultResponse.success();
    }

    @ApiOperation("执行单个权限sql")
    @PostMapping("/executePermissionSql")
    public ResultResponse<?> executePermissionSql(@RequestBody ExecutePermissionSqlVo param) {
        // The service result is passed to success together with the literal "message".
        return ResultResponse.success("message",permissionTmpService.executePermissionSql(param));
    }

    @ApiOperation("批量执行权限sql")
    @PostMapping("/executePermissionSqlBatch")
    public ResultResponse<?> executePermissionSqlBatch(@RequestBody ExecutePermissionSqlBatchVo param) {
        // Returns an empty success once the batch call completes without throwing.
        permissionTmpService.executePermissionSqlBatch(param);
        return ResultResponse.success();
    }


    @ApiOperation("执行全部权限sql")
    @PostMapping("/executePermissionSqlAll")
    public ResultResponse<?> executePermissionSqlAll(@RequestBody ExecutePermissionSqlBatchVo param) {
        // Uses the same request type as the batch endpoint but calls the execute-all method.
        permissionTmpService.executePermissionSqlAll(param);
        return ResultResponse.success();
    }

    @ApiOperation("获取数据库用户列表")
    @GetMapping("/users")
    public ResultResponse<?> getUsers(QueryPermissionTmpVo params) {
        // Unlike the endpoints above, the service already builds the ResultResponse, so it is
        // returned without wrapping.
        return  permissionTmpService.getUsers(params);
    }

    @ApiOperation("获取数据库角色列表")
    @GetMapping("/roles")
    public ResultResponse<?> getRoles(QueryPermissionTmpVo params) {
        return permissionTmpService.getRoles(params);
    }

    @ApiOperation("更新用户SQL")
    @PostMapping("/updateUserSql")
    public ResultResponse<?> updateUserSql(@RequestBody PermissionTmpVo permissionTmpVo) throws Exception {
        // Checked exceptions from the service propagate out of the controller unhandled.
        return permissionTmpService.updateUserSql(permissionTmpVo);
    }

    @ApiOperation("更新角色SQL")
    @PostMapping("/updateRoleSql")
    public ResultResponse<?> updateRoleSql(@RequestBody PermissionTmpVo permissionTmpVo) {
        return permissionTmpService.updateRoleSql(permissionTmpVo);
    }

    @ApiOperation("更新用户密码")
    @PostMapping("/updateUserPassword")
    public ResultResponse<?> updateUserPassword(@RequestBody PermissionTmpVo permissionTmpVo) throws Exception {
        // Any exception thrown by the service is declared and passed up unchanged.
        return permissionTmpService.updateUserPassword(permissionTmpVo);
    }

    @ApiOperation("密码应用到全部")
    @PostMapping("/updateAllPassword")
    public ResultResponse<?> updateAllPassword(@RequestBody PermissionTmpVo permissionTmpVo) throws Exception{
        // Same body type as the single-password update, routed to the apply-to-all service method.
        return permissionTmpService.updateAllPassword(permissionTmpVo);
    }

    @ApiOperation("用户迁移单条执行")
    @PostMapping("/execUserSingle")
    public ResultResponse<?> execUserSingle(@RequestBody PermissionTmpVo permissionTmpVo) throws Exception {
        // Any type sent by the client is overwritten with the USER code, so this endpoint always
        // runs as a user execution.
        permissionTmpVo.setType(PermissionTypeEnum.USER.getCode());
        return permissionTmpService.execUserAndRoleSingle(permissionTmpVo);
    }

    @ApiOperation("用户迁移批量执行")
    @PostMapping("/execUserBatch")
    public ResultResponse<?> execUserBatch(@RequestBody PermissionTmpVo permissionTmpVo) {
        permissionTmpVo.setType(PermissionTypeEnum.USER.getCode());
        // Forces the USER code before the batch call, as the single endpoint does.
        return permissionTmpService.execUserAndRoleBatch(permissionTmpVo);
    }

    @ApiOperation("用户迁移全量执行")
    @PostMapping("/execUserAll")
    public ResultResponse<?> execUserAll(@RequestParam("jobId") Long jobId) {
        // The all-execution takes only jobId, so the USER code is passed as an argument instead of
        // being set on a body.
        return permissionTmpService.execUserAndRoleAll(jobId, PermissionTypeEnum.USER.getCode());
    }

    @ApiOperation("角色迁移单条执行")
    @PostMapping("/execRoleSingle")
    public ResultResponse<?> execRoleSingle(@RequestBody PermissionTmpVo permissionTmpVo) throws Exception {
        // Same service method as execUserSingle; only the forced ROLE code differs.
        permissionTmpVo.setType(PermissionTypeEnum.ROLE.getCode());
        return permissionTmpService.execUserAndRoleSingle(permissionTmpVo);
    }

    @ApiOperation("角色迁移批量执行")
    @PostMapping("/execRoleBatch")
    public ResultResponse<?> execRoleBatch(@RequestBody PermissionTmpVo permissionTmpVo) {
        permissionTmpVo.setType(PermissionTypeEnum.ROLE.getCode());
        // Forces the ROLE code before the shared batch call.
        return permissionTmpService.execUserAndRoleBatch(permissionTmpVo);
    }

    @ApiOperation("角色迁移全量执行")
    @PostMapping("/execRoleAll")
    public ResultResponse<?> execRoleAll(@RequestParam("jobId") Long jobId) {
        // Passes the ROLE code with jobId to the same all-execution method used for users.
        return permissionTmpService.execUserAndRoleAll(jobId, PermissionTypeEnum.ROLE.getCode());
    }

}
