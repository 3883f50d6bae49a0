/*
 * Exposes user management over HTTP POST: login, password change, creation, fetch, batch delete
 * and paged listing. Persistence goes to RaUserService and login handling goes to UserService.
 * Passwords are stored as PASSWORD_ENCODER.encode applied to the AESUtils.encryptWeb form of the
 * plain password, so login, change and create must all apply encryptWeb before they match or
 * encode. Login is refused until InitVersionConfig.initFlag is set.
 */
package com.pelvovex.service.watchDogs.controller.rabbit;

import com.pelvovex.service.watchDogs.auth.UserService;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.config.InitVersionConfig;
import com.pelvovex.service.watchDogs.contract.rabbit.RaUserService;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.UserVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/rabbit/user")
@Api(tags = "用户管理",description = "用户管理")
public class RaUserController {
    @Autowired
    private RaUserService raUserService;

    @ApiOperation(value = "登录")
    @NotNullValidators({
            @NotNull(field = "username", name = "用户名"),
            @NotNull(field = "password", name = "密码")
    })
    @PostMapping(value = "/login")
    public ResultResponse<?> login(@RequestBody UserVo userVo) throws Exception {
        // Rejects logins while InitVersionConfig.initFlag is false; nothing here waits, so the
        // caller has to retry later.
        if (!InitVersionConfig.initFlag) {
            return ResultResponse.failed("初始化尚未完成，请稍后");
        }
        // The password is replaced in place by its encryptWeb form, the same form that was passed
        // to PASSWORD_ENCODER when the account was created.
        userVo.setPassword(AESUtils.encryptWeb(userVo.getPassword()));
        return UserService.login(userVo);
    }
    @ApiOperation(value = "修改密码")
    @NotNullValidators({
            @NotNull(field = "username", name = "用户名"),
            @NotNull(field = "password", name = "原密码"),
            @NotNull(field = "newPassword", name = "新密码"),
            @NotNull(field = "confirmPassword", name = "确认密码"),
    })
    @PostMapping(value = "/change/pwd")
    public ResultResponse<?> changePwd(@RequestBody UserVo userVo,Long userId) throws Exception {
        // Both checks compare encryptWeb outputs rather than the raw strings, and they run before
        // any lookup, so a rejected request reads no stored data.
        if (AESUtils.encryptWeb(userVo.getPassword()).equals(AESUtils.encryptWeb(userVo.getNewPassword()))){
            return ResultResponse.failed("新密码与旧密码一致");
        }
        if (!AESUtils.encryptWeb(userVo.getConfirmPassword()).equals(AESUtils.encryptWeb(userVo.getNewPassword()))){
            return ResultResponse.failed("确认密码不一致");
        }
        // Reads the account by username from the "data" entry of the service response;
        // PASSWORD_ENCODER.matches then checks the submitted original password against the stored
        // encoded value.
        RaUser raUser = (RaUser) raUserService.getByUserName(userVo.getUsername()).get("data");
        if (!UserService.PASSWORD_ENCODER.matches(AESUtils.encryptWeb(userVo.getPassword()), raUser.getRaPassword())){
            return ResultResponse.failed("原密码错误!");
        }
        raUser.setRaPassword(UserService.PASSWORD_ENCODER.encode(AESUtils.encryptWeb(userVo.getNewPassword())));
        raUserService.changePwd(raUser);
        // After saving, the login is repeated with the new password; its result is not used, and
        // the response is a fixed success message.
        userVo.setPassword(AESUtils.encryptWeb(userVo.getNewPassword()));
        UserService.login(userVo);
        return ResultResponse.success("message","更新成功");
    }


    @ApiOperation(value = "新增")
    @NotNullValidators({
            @NotNull(field = "username", name = "用户名"),
            @NotNull(field = "password", name = "密码"),
    })
    @PostMapping(value = "/create")
    public ResultResponse<?> create(@RequestBody UserVo userVo, Long userId) throws Exception {
        RaUser raUser = new RaUser();
        raUser.setRaUserName(userVo.getUsername());
        raUser.setRaPassword(UserService.PASSWORD_ENCODER.encode(AESUtils.encryptWeb(userVo.getPassword())));
        raUser.setCreateTime(new Date());
        // userId is bound from a request parameter, not from the body, and is recorded as the
        // creator of the account.
        raUser.setCreateId(userId);
        return raUserService.create(raUser);
    }

    @ApiOperation(value = "获取")
    @PostMapping(value = "/get")
    public ResultResponse<?> get(Long userId) {
        RaUser raUser = (RaUser) raUserService.get(userId).get("data");
        // Overwrites the encoded password on the fetched object before returning it, so the
        // response carries a fixed placeholder instead of the stored value.
        raUser.setRaPassword("identification");
        return ResultResponse.success(raUser);
    }

    @ApiOperation(value = "删除")
    @PostMapping(value = "/delete")
    public ResultResponse<?> delete(@RequestParam("ids") List<Long> ids,Long userId) {
        // ids is a required request parameter, and the acting userId is passed along with it to
        // the batch delete.
        return  raUserService.deleteBatch(ids,userId);
    }

    @ApiOperation(value = "列表")
    @PostMapping(value = "/list")
    public ResultResponse<?> list(@RequestParam("pageNum") Integer pageNum
            , @RequestParam("pageSize") Integer pageSize, @RequestParam("column") String column
            , @RequestParam("order") String order) {
        // All four paging and sorting parameters are required and are passed unchanged to the
        // service.
        return  raUserService.list(pageNum,pageSize,column,order);
    }
}
