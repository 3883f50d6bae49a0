/*
 * Exposes the security-management operations as Spring REST endpoints under /monkey/security:
 * login, strategies with their levels and categories, per-user (subject) and per-table (object)
 * rules, security officers, encryption machines and account updates. Each handler binds the
 * request data and forwards it to MoSecurityService, returning that service's ResultResponse
 * unchanged, so all business rules and result shapes live in the service. Only login and
 * updateLoginData change their input first, running the password through AESUtils.encryptWeb
 * before they delegate. Query and delete endpoints take actualId and loginName as query
 * parameters, while create and update endpoints take a JSON body instead.
 */
package com.pelvovex.service.watchDogs.controller.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.util.AESUtils;
import com.pelvovex.service.watchDogs.contract.monkey.MoSecurityService;
import com.pelvovex.service.watchDogs.data.model.MoAudit;
import com.pelvovex.service.watchDogs.data.model.UpdateMoTableRule;
import com.pelvovex.service.watchDogs.data.qo.SecurityQO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateCategoryCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateEncryptionCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateLevelCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateSafetyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateStrategyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateTableStrategy;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.CreateUserStrategyCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.RenameCategoryCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.RenameLevelCO;
import com.pelvovex.service.watchDogs.data.vo.monkey.serurity.RenameStrategyCO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName: MoSecurityController
 * @Description: 安全管理
 **/
@RestController
@RequestMapping("/monkey/security")
@Api(tags = "安全管理")
public class MoSecurityController {

    @Resource
    private MoSecurityService moSecurityService;

    /**
     * 安全员登录
     *
     * @param qo
     * @return
     */
    @ApiOperation(value = "登录")
    @PostMapping("/login")
    public ResultResponse<?> login(@RequestBody @Validated SecurityQO qo) throws Exception {
        // 固定以用户类型 2 登录,密码加密后交给服务层
        qo.setUserType(2);

        // The password is replaced in place on the bound object, so the service receives only the
        // encryptWeb output and never the submitted text. Any exception from encryptWeb leaves
        // through the throws clause before the service is called.
        qo.setUserPw(AESUtils.encryptWeb(qo.getUserPw()));
        // Both userType and userPw are overwritten before this call. Moving either assignment
        // after it would let the service see the values the client sent.
        return moSecurityService.login(qo);
    }

    /**
     * 获取数据库节点信息(点击数据库文件夹/库名)
     *
     * @param actualId
     * @return
     */
    @ApiOperation(value = "点击数据库文件夹/库名查询")
    @GetMapping("/selectDatabaseData")
    public ResultResponse<?> selectDatabaseData(Long actualId, String loginName) {
        // Neither parameter has @RequestParam, so Spring binds them by name as optional query
        // parameters. A request without actualId or loginName reaches the service with null
        // instead of being rejected.
        return moSecurityService.selectDatabaseData(actualId, loginName);
    }

    /**
     * 获取策略(点击策略文件夹)
     *
     * @param actualId
     * @return
     */
    @ApiOperation(value = "点击策略文件夹(查询策略)")
    @GetMapping("/strategyFolder")
    public ResultResponse<?> strategyFolder(Long actualId, String loginName) {
        // Binding is optional here as in selectDatabaseData, but a non-numeric actualId still
        // fails type conversion before the service runs.
        return moSecurityService.strategyFolder(actualId, loginName);
    }

    /**
     * 右键新建策略
     *
     * @param co
     * @return
     */
    @ApiOperation(value = "右键策略文件夹(新建策略)")
    @PostMapping("/createStrategy")
    public ResultResponse<?> createStrategy(@RequestBody @Validated CreateStrategyCO co) {
        // @Validated checks the bean constraints on CreateStrategyCO, so a body that breaks them
        // is rejected before this call.
        return moSecurityService.createStrategy(co);
    }

    /**
     * 重命名具体的策略
     *
     * @param co
     * @return
     */
    @ApiOperation(value = "重命名具体的策略")
    @PostMapping("/rename/strategy")
    public ResultResponse<?> renameStrategy(@RequestBody @Validated RenameStrategyCO co) {
        return moSecurityService.renameStrategy(co);
    }

    /**
     * 删除策略
     */
    @ApiOperation(value = "删除策略")
    @DeleteMapping("/delete")
    public ResultResponse<?> deleteStrategy(@RequestParam("actualId") Long actualId, @RequestParam("strategyName") String strategyName, @RequestParam("loginName") String loginName) {
        // All three parameters are required by default, so a missing one yields a client error
        // before the service is reached. A strategy is identified by actualId plus its name, not
        // by an id of its own.
        return moSecurityService.deleteStrategy(actualId, strategyName, loginName);
    }

    /**
     * 获取策略的等级(点击等级文件夹)
     *
     * @param strategyName
     * @return
     */
    @ApiOperation(value = "点击等级文件夹")
    @GetMapping("/selectLevel")
    public ResultResponse<?> selectLevel(@RequestParam("actualId") Long actualId, @RequestParam("strategyName") String strategyName, @RequestParam("loginName") String loginName) {
        // Levels are listed for a strategy found by name within the actualId scope, with the same
        // three required parameters as deleteStrategy.
        return moSecurityService.selectLevel(actualId, strategyName, loginName);
    }


    /**
     * 获取策略的范畴(点击范畴文件夹)
     *
     * @param strategyName
     * @return
     */
    @ApiOperation(value = "点击范畴文件夹(查询范畴)")
    @GetMapping("/selectCategory")
    public ResultResponse<?> selectCategory(@RequestParam("actualId") Long actualId, @RequestParam("strategyName") String strategyName, @RequestParam("loginName") String loginName) {
        return moSecurityService.selectCategory(actualId, strategyName, loginName);
    }

    /**
     * 新建等级
     *
     * @param moSecurityLevel
     * @return
     */
    @ApiOperation(value = "新建等级")
    @PostMapping("/createLevel")
    public ResultResponse<?> createLevel(@RequestBody CreateLevelCO moSecurityLevel) {
        // Unlike the other create endpoints, this body has neither @Validated nor @Valid. No bean
        // constraints on CreateLevelCO are checked here, and the service receives the body exactly
        // as bound.
        return moSecurityService.createLevel(moSecurityLevel);
    }

    /**
     * 点击等级获取等级信息
     *
     * @param levelName    等级的名字
     * @param strategyName 策略的名字
     * @return
     */
    @ApiOperation(value = "点击具体的等级")
    @GetMapping("/getLevelInfo")
    public ResultResponse<?> getLevelInfo(@RequestParam("actualId") Long actualId, @RequestParam("strategy") String strategyName,
                                          @RequestParam("levelName") String levelName, @RequestParam("loginName") String loginName) {
        // The strategy name is read from the query parameter named "strategy", not "strategyName"
        // as in the sibling endpoints. A client that sends strategyName gets a missing-parameter
        // error. Example: /getLevelInfo?actualId=1&strategy=s1&levelName=L1&loginName=u.
        return moSecurityService.getLevelInfo(actualId, strategyName, levelName, loginName);
    }

    /**
     * 重命名等级
     *
     * @param co
     * @return
     */
    @ApiOperation(value = "重命名等级")
    @PostMapping("/renameLevel")
    public ResultResponse<?> renameLevel(@RequestBody @Validated RenameLevelCO co) {
        return moSecurityService.renameLevel(co);
    }

    /**
     * 删除等级
     *
     * @return
     */
    @ApiOperation(value = "删除等级")
    @DeleteMapping("/deleteLevel")
    public ResultResponse<?> deleteLevel(@RequestParam("actualId") Long actualId, @RequestParam("strategyName") String strategyName,
                                         @RequestParam("levelName") String levelName, @RequestParam("loginName") String loginName) {
        // Four required parameters locate the level: actualId, the owning strategy's name, the
        // level name, and the acting loginName.
        return moSecurityService.deleteLevel(actualId, strategyName, levelName, loginName);
    }

    /**
     * 新建范畴
     *
     * @param co
     * @return
     */
    @ApiOperation(value = "新建范畴")
    @PostMapping("/createCategory")
    public ResultResponse<?> createCategory(@RequestBody @Validated CreateCategoryCO co) {
        return moSecurityService.createCategory(co);
    }

    /**
     * 重命名范畴
     *
     * @param co
     * @return
     */
    @ApiOperation(value = "重命名范畴")
    @PostMapping("/renameCategory")
    public ResultResponse<?> renameCategory(@RequestBody @Validated RenameCategoryCO co) {
        return moSecurityService.renameCategory(co);
    }

    /**
     * 具体的范畴
     *
     * @return
     */
    @ApiOperation(value = "具体的范畴")
    @GetMapping("/categoryInfo")
    public ResultResponse<?> categoryInfo(@RequestParam("actualId") Long actualId, @RequestParam("strategyName") String strategyName,
                                          @RequestParam("categoryName") String categoryName, @RequestParam("loginName") String loginName) {
        // A category is addressed the same way getLevelInfo addresses a level, but here the
        // strategy parameter really is named strategyName.
        return moSecurityService.categoryInfo(actualId, strategyName, categoryName, loginName);
    }

    /**
     * 删除范畴
     *
     * @return
     */
    @ApiOperation(value = "删除范畴")
    @DeleteMapping("/deleteCategory")
    public ResultResponse<?> deleteCategory(@RequestParam("actualId") Long actualId, @RequestParam("strategyName") String strategyName,
                                            @RequestParam("categoryName") String categoryName, @RequestParam("loginName") String loginName) {
        // The parameters match categoryInfo, so a client can reuse the same query string for the
        // lookup and the delete.
        return moSecurityService.deleteCategory(actualId, strategyName, categoryName, loginName);
    }

    /**
     * 点击用户获取用户数据
     *
     * @return
     */
    @ApiOperation(value = "点击用户")
    @GetMapping("/getUserData")
    public ResultResponse<?> getUserData(@RequestParam("actualId") Long actualId, @RequestParam("loginName") String loginName) {
        // Only actualId and loginName are needed here. Drilling into one user goes through
        // getUserInfoData, which adds userName.
        return moSecurityService.getUserData(actualId, loginName);
    }

    /**
     * 主体点击具体的用户名获取数据
     *
     * @return
     */
    @ApiOperation(value = "点击具体的用户名")
    @GetMapping("/getUserInfoData")
    public ResultResponse<?> getUserInfoData(@RequestParam("actualId") Long actualId, @RequestParam("userName") String userName, @RequestParam("loginName") String loginName) {
        return moSecurityService.getUserInfoData(actualId, userName, loginName);
    }

    /**
     * 主体添加数据保存
     *
     * @return
     */
    @ApiOperation(value = "添加主体数据")
    @PostMapping("/insertUserData")
    public ResultResponse<?> insertUserData(@RequestBody CreateUserStrategyCO moUserRule) {
        // This body is not validated, so fields that CreateUserStrategyCO may constrain are not
        // checked before the service sees them.
        return moSecurityService.insertUserData(moUserRule);
    }

    /**
     * 主体修改策略
     *
     * @return
     */
    @ApiOperation(value = "主体修改策略")
    @PostMapping("/updateUserData")
    public ResultResponse<?> updateUserData(@RequestBody CreateUserStrategyCO moUserRule) {
        // Insert and update take the same unvalidated CreateUserStrategyCO. Which of the two
        // happens is decided only by the endpoint the client calls.
        return moSecurityService.updateUserData(moUserRule);
    }

    /**
     * 主体删除策略
     *
     * @return
     */
    @ApiOperation(value = "主体删除策略")
    @DeleteMapping("/deleteUserData")
    public ResultResponse<?> deleteUserData(@RequestParam("actualId") Long actualId, @RequestParam("userName") String userName,
                                            @RequestParam("strategyName") String strategyName, @RequestParam("loginName") String loginName) {
        // A user's rule is removed by the combination of actualId, userName and strategyName, so
        // one user can hold rules under several strategies.
        return moSecurityService.deleteUserData(actualId, userName, strategyName, loginName);
    }

    /**
     * 客体点击模式
     *
     * @return
     */
    @ApiOperation(value = "客体-点击模式")
    @GetMapping("/querySchemaList")
    public ResultResponse<?> querySchemaList(@RequestParam("pageNum") Integer pageNum, @RequestParam("pageSize") Integer pageSize, @RequestParam("actualId") Long actualId, @RequestParam("loginName") String loginName) {
        // pageNum and pageSize are required Integers passed through as given. The controller adds
        // no defaults or range checks, so values such as 0 or -1 reach the service unchanged.
        return moSecurityService.querySchemaList(pageNum, pageSize, actualId, loginName);
    }

    /**
     * 客体点击表
     *
     * @return
     */
    @ApiOperation(value = "客体-点击表")
    @GetMapping("/queryTableListBySchema")
    public ResultResponse<?> queryTableListBySchema(@RequestParam("actualId") Long actualId, @RequestParam("schemaName") String schemaName, @RequestParam("loginName") String loginName) {
        return moSecurityService.queryTableListBySchema(actualId, schemaName, loginName);
    }

    /**
     * 客体点击具体表
     *
     * @return
     */
    @ApiOperation(value = "客体-点击具体表")
    @GetMapping("/queryTableInfoBySchema")
    public ResultResponse<?> queryTableInfoBySchema(@RequestParam("actualId") Long actualId, @RequestParam("schemaName") String schemaName, @RequestParam("tableName") String tableName, @RequestParam("loginName") String loginName) {
        // Tables are addressed by schemaName plus tableName within actualId, extending
        // queryTableListBySchema by one level.
        return moSecurityService.queryTableInfoBySchema(actualId, schemaName, tableName, loginName);
    }

    /**
     * 客体设置表范畴
     *
     * @return
     */
    @ApiOperation(value = "客体-设置表范畴")
    @PostMapping("/setTableSafety")
    public ResultResponse<?> setTableSafety(@RequestBody @Valid CreateTableStrategy moTableRule) {
        // @Valid and the @Validated used elsewhere both trigger standard bean validation of the
        // body. No validation groups are used anywhere in this class.
        return moSecurityService.setTableSafety(moTableRule);
    }

    /**
     * 客体修改表范畴
     *
     * @return
     */
    @ApiOperation(value = "客体-修改表范畴")
    @PostMapping("/updateTableSafety")
    public ResultResponse<?> updateTableSafety(@RequestBody @Valid UpdateMoTableRule updateMoTableRule) {
        // Updates take the data-model type UpdateMoTableRule rather than a CO from the vo package,
        // and it is still validated through @Valid.
        return moSecurityService.updateTableSafety(updateMoTableRule);
    }

    /**
     * 客体删除表范畴
     *
     * @return
     */
    @ApiOperation(value = "客体-删除表范畴")
    @DeleteMapping("/deleteTableSafety")
    public ResultResponse<?> deleteTableSafety(@RequestParam("actualId") Long actualId, @RequestParam("schemaName") String schemaName,
                                               @RequestParam("tableName") String tableName, @RequestParam("strategyName") String strategyName, @RequestParam("loginName") String loginName) {
        // Five required parameters pick the table rule, with strategyName selecting which
        // strategy's category binding on that table is removed.
        return moSecurityService.deleteTableSafety(actualId, schemaName, tableName, strategyName, loginName);
    }

    /**
     * 点击安全员
     *
     * @return
     */
    @ApiOperation(value = "点击安全员")
    @GetMapping("/selectSafety")
    public ResultResponse<?> selectSafety(@RequestParam("actualId") Long actualId, @RequestParam("loginName") String loginName) {
        return moSecurityService.selectSafety(actualId, loginName);
    }

    /**
     * 新增安全员
     *
     * @return
     */
    @ApiOperation(value = "新增安全员")
    @PostMapping("/createSafety")
    public ResultResponse<?> createSafety(@RequestBody @Valid CreateSafetyCO co) {
        // The officer's details come from the validated CreateSafetyCO body. deleteSafety later
        // identifies the officer by userName.
        return moSecurityService.createSafety(co);
    }

    /**
     * 撤销安全员
     *
     * @return
     */
    @ApiOperation(value = "撤销安全员")
    @DeleteMapping("/deleteSafety")
    public ResultResponse<?> deleteSafety(@RequestParam("actualId") Long actualId, @RequestParam("userName") String userName,
                                          @RequestParam("loginName") String loginName) {
        // loginName is passed apart from userName, so the acting account and the account being
        // revoked are kept distinct for the service.
        return moSecurityService.deleteSafety(actualId, userName, loginName);
    }

    /**
     * 点击加密机
     *
     * @return
     */
    @ApiOperation(value = "点击加密机")
    @GetMapping("/showEncryption")
    public ResultResponse<?> showEncryption(@RequestParam("actualId") Long actualId, @RequestParam("loginName") String loginName) {
        return moSecurityService.showEncryption(actualId, loginName);
    }

    /**
     * 新增加密机
     *
     * @return
     */
    @ApiOperation(value = "新增加密机")
    @PostMapping("/createEncryption")
    public ResultResponse<?> createEncryption(@RequestBody @Valid CreateEncryptionCO co) {
        // The body is validated through @Valid. showEncryption reads these records back by
        // actualId and loginName.
        return moSecurityService.createEncryption(co);
    }


    /**
     * 修改账号数据
     *
     * @param moAudit
     * @return
     */
    @ApiOperation(value = "修改账号数据")
    @PostMapping("/updateLoginData")
    public ResultResponse<?> updateLoginData(@RequestBody MoAudit moAudit) throws Exception {

        // The password is transformed in place, as in login, but the MoAudit body is not
        // validated. A missing userPw reaches encryptWeb as whatever the binder left, null
        // included.
        moAudit.setUserPw(AESUtils.encryptWeb(moAudit.getUserPw()));
        // The service receives the whole MoAudit with only userPw replaced. Every other field is
        // forwarded exactly as the client sent it.
        return moSecurityService.updateLoginData(moAudit);
    }

}
