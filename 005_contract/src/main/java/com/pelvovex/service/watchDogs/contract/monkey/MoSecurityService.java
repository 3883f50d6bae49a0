/*
 * Declares the security-management contract, typed over MoAudit records keyed by Long exactly as
 * MoAuditService is, so both interfaces inherit the same generic persistence operations. Nearly
 * every call is addressed by an actualId plus a databaseName, with schema, level, table, column or
 * user names narrowing it further. Creations and renames take dedicated CO objects, whereas
 * deletions identify their target by those strings alone. All methods return ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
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

import org.mybatis.extend.generic.service.GenericService;

public interface MoSecurityService extends GenericService<MoAudit, Long> {
    /**
     * Login input here is a SecurityQO, whereas MoAuditService.login takes a MoAudit with a
     * separate actualId.
     */
    ResultResponse<?> login(SecurityQO securityQo);

    ResultResponse<?> selectDatabaseData(Long actualId, String loginName);

    ResultResponse<?> strategyFolder(Long actualId, String loginName);

    ResultResponse<?> createStrategy(CreateStrategyCO strategyCO);

    ResultResponse<?> renameStrategy(RenameStrategyCO strategyCO);

    /**
     * Deletion names the strategy only through actualId, name and loginName, so no CO object
     * is needed.
     */
    ResultResponse<?> deleteStrategy(Long actualId, String name, String loginName);

    ResultResponse<?> selectLevel(Long actualId, String strategyName, String loginName);

    ResultResponse<?> selectCategory(Long actualId, String strategyName, String loginName);

    ResultResponse<?> createLevel(CreateLevelCO moSecurityLevel);

    ResultResponse<?> getLevelInfo(Long actualId, String strategy, String levelName, String loginName);

    /**
     * The only paged query in this interface; pageNum and pageSize come before the actualId and
     * loginName scope.
     */
    ResultResponse<?> querySchemaList(Integer pageNum,Integer pageSize,Long actualId, String loginName);

    ResultResponse<?> queryTableListBySchema(Long actualId, String schemaName, String loginName);

    ResultResponse<?> renameLevel(RenameLevelCO levelCO);

    ResultResponse<?> createCategory(CreateCategoryCO categoryCO);

    ResultResponse<?> renameCategory(RenameCategoryCO categoryCO);

    ResultResponse<?> deleteLevel(Long actualId, String strategyName, String levelName, String loginName);

    ResultResponse<?> deleteCategory(Long actualId, String strategyName, String categoryName, String loginName);

    ResultResponse<?> getUserData(Long actualId, String loginName);

    ResultResponse<?> insertUserData(CreateUserStrategyCO moUserRule);

    ResultResponse<?> deleteUserData(Long actualId, String userName, String strategy, String loginName);

    ResultResponse<?> updateUserData(CreateUserStrategyCO moUserRule);

    ResultResponse<?> queryTableInfoBySchema(Long actualId, String schemaName, String tableName, String loginName);

    ResultResponse<?> setTableSafety(CreateTableStrategy moTableRule);

    /**
     * The update takes the UpdateMoTableRule model directly, while setTableSafety above takes a
     * CreateTableStrategy.
     */
    ResultResponse<?> updateTableSafety(UpdateMoTableRule updateMoTableRule);

    /**
     * A table rule is removed by naming the schema, the table and the strategy, all as strings.
     */
    ResultResponse<?> deleteTableSafety(Long actualId, String schemaName, String tableName, String strategyName, String loginName);

    ResultResponse<?> selectSafety(Long actualId, String loginName);

    ResultResponse<?> createSafety(CreateSafetyCO safetyCO);

    ResultResponse<?> deleteSafety(Long actualId, String userName, String loginName);

    ResultResponse<?> showEncryption(Long actualId, String loginName);

    ResultResponse<?> createEncryption(CreateEncryptionCO encryptionCO);

    /**
     * getLoginData, deleteData and updateLoginData match MoAuditService's trio by name, but
     * getLoginData here takes only the actualId, with no username.
     */
    ResultResponse<?> getLoginData(Long actualId);

    ResultResponse<?> deleteData(Long actualId);

    ResultResponse<?> updateLoginData(MoAudit moAudit);

    /**
     * Both per-user lookups are scoped by actualId and loginName.
     */
    ResultResponse<?> getUserInfoData(Long actualId,String userName, String loginName);

    ResultResponse<?> categoryInfo(Long actualId,String strategyName, String categoryName, String loginName);
}
