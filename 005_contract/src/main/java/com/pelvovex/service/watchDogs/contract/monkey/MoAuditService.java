/*
 * Declares the service contract for MoAudit records keyed by Long. It inherits generic persistence
 * operations from GenericService and adds operations that each wrap their outcome in a
 * ResultResponse. Most calls are scoped by an actualId, often together with a schema, database
 * name or username, while richer filters arrive as MoAuditScreen or request VO objects.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoAudit;
import com.pelvovex.service.watchDogs.data.model.MoAuditScreen;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditDeleteListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditQueryListVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditUserAddVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditUserRemoveVO;
import com.pelvovex.service.watchDogs.data.vo.monkey.audit.MoAuditorPasswordUpdateVO;

import java.sql.Connection;
import java.sql.SQLException;

import org.mybatis.extend.generic.service.GenericService;

public interface MoAuditService extends GenericService<MoAudit, Long> {

    /**
     * The userId travels separately from the MoAudit payload, so the record itself need not
     * carry it.
     */
    ResultResponse<?> login(MoAudit moAudit, Long userId);

    ResultResponse<?> list(MoAuditQueryListVO po);

    ResultResponse<?> getAuditList(Long actualId, String loginName);

    ResultResponse<?> getAuditorList(Long actualId, String loginName);

    ResultResponse<?> getUserList(Long actualId, String loginName);

    ResultResponse<?> getAuditResultsByUser(MoAuditScreen moAuditScreen);

    ResultResponse<?> getLoginData(Long actualId, String loginName);

    ResultResponse<?> updateLoginData(MoAudit moAudit);

    ResultResponse<?> selectDatabaseData(Long actualId, String loginName);

    ResultResponse<?> selectDatabaseName(MoAuditScreen moAuditScreen);

    ResultResponse<?> selectSchema(Long actualId, String loginName);

    ResultResponse<?> selectSchemaName(MoAuditScreen moAuditScreen);

    ResultResponse<?> selectTableName(MoAuditScreen moAuditScreen);

    /**
     * The only method in this interface that declares the checked SQLException, so callers must
     * catch or rethrow it.
     */
    ResultResponse<?> getObjInfoList(Long actualId, String schemaName,Integer objType, String loginName) throws SQLException;

    /**
     * Returns a raw ResultResponse rather than the wildcard type used above, so payload reads need
     * casts; the four methods that follow do the same.
     */
    ResultResponse getOptionList(Integer level);

    ResultResponse addOrRemoveAuditDef(MoAuditAddVO param);

    ResultResponse removeUserAuditAccess(MoAuditUserRemoveVO po);

    ResultResponse addUserAuditAccess(MoAuditUserAddVO po);

    ResultResponse updateAuditorPassword(MoAuditorPasswordUpdateVO po);

    ResultResponse removeAuditDef(MoAuditDeleteListVO po);

    ResultResponse<?> getData(Long actualId);


    ResultResponse<?> deleteData(Long actualId);

    /** Opens a connection to the instance as the given user, or gives null when the login fails. */
    Connection getConnectionByActualId(Long actualId, String userName);
}
