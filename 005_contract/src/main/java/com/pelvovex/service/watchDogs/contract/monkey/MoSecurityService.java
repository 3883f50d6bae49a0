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

    ResultResponse<?> selectDatabaseData(Long actualId, String databaseName);

    ResultResponse<?> strategyFolder(Long actualId, String databaseName);

    ResultResponse<?> createStrategy(CreateStrategyCO strategyCO);

    ResultResponse<?> renameStrategy(RenameStrategyCO strategyCO);

    /**
     * Deletion names the strategy only through actualId, databaseName and schema, so no CO object
     * is needed.
     */
    ResultResponse<?> deleteStrategy(Long actualId, String databaseName, String schema);

    ResultResponse<?> selectLevel(Long actualId, String databaseName, String schema);

    ResultResponse<?> selectCategory(Long actualId, String databaseName, String schema);

    ResultResponse<?> createLevel(CreateLevelCO levelCO);

    ResultResponse<?> getLevelInfo(Long actualId, String databaseName, String schema, String level);

    /**
     * The only paged query in this interface; pageNumber and pageSize come before the actualId and
     * databaseName scope.
     */
    ResultResponse<?> querySchemaList(Integer pageNumber,Integer pageSize,Long actualId, String databaseName);

    ResultResponse<?> queryTableListBySchema(Long actualId, String databaseName, String name);

    ResultResponse<?> renameLevel(RenameLevelCO levelCO);

    ResultResponse<?> createCategory(CreateCategoryCO categoryCO);

    ResultResponse<?> renameCategory(RenameCategoryCO categoryCO);

    ResultResponse<?> deleteLevel(Long actualId, String databaseName, String schema, String levelName);

    ResultResponse<?> deleteCategory(Long actualId, String databaseName, String schema, String levelName);

    ResultResponse<?> getUserData(Long actualId, String databaseName);

    ResultResponse<?> insertUserData(CreateUserStrategyCO userCO);

    ResultResponse<?> deleteUserData(Long actualId, String databaseName, String schema, String username);

    ResultResponse<?> updateUserData(CreateUserStrategyCO userCO);

    ResultResponse<?> queryTableInfoBySchema(Long actualId, String databaseName, String tableName, String schema);

    ResultResponse<?> setTableSafety(CreateTableStrategy tableSafetyCO);

    /**
     * The update takes the UpdateMoTableRule model directly, while setTableSafety above takes a
     * CreateTableStrategy.
     */
    ResultResponse<?> updateTableSafety(UpdateMoTableRule moTableRule);

    /**
     * A table rule is removed by naming the schema, the table and the column, all as strings.
     */
    ResultResponse<?> deleteTableSafety(Long actualId, String databaseName, String schema, String tableName, String column);

    ResultResponse<?> selectSafety(Long actualId, String databaseName);

    ResultResponse<?> createSafety(CreateSafetyCO safetyCO);

    ResultResponse<?> deleteSafety(Long actualId, String databaseName, String safetyName);

    ResultResponse<?> showEncryption(Long actualId, String databaseName);

    ResultResponse<?> createEncryption(CreateEncryptionCO encryptionCO);

    /**
     * getLoginData, deleteData and updateLoginData match MoAuditService's trio by name, but
     * getLoginData here takes only the actualId, with no username.
     */
    ResultResponse<?> getLoginData(Long actualId);

    ResultResponse<?> deleteData(Long actualId);

    ResultResponse<?> updateLoginData(MoAudit audit);

    /**
     * Both per-user lookups are scoped by actualId and databaseName; categoryInfo adds a type
     * string.
     */
    ResultResponse<?> getUserInfoData(Long actualId,String databaseName, String userName);

    ResultResponse<?> categoryInfo(Long actualId,String databaseName, String userName, String type);
}
