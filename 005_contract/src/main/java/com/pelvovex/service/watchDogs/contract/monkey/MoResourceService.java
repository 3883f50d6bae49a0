/*
 * Declares the service contract for MoResource records keyed by Long. It covers paged listing
 * filtered by name and mo_project_id, enumeration lookups, create, update, single and batch
 * delete, and checks.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoResource;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface MoResourceService extends GenericService<MoResource,Long> {
    ResultResponse<?> list(Integer pageSize,Integer pageNum,String selectName,Long userId);

    ResultResponse<?> enumType();

    ResultResponse<?> enumSystem();

    ResultResponse<?> enumAuthWay();

    /**
     * Create and update both pair the resource with a separate Long userId.
     */
    ResultResponse<?> create(MoResource moResource,Long userId);

    ResultResponse<?> update(MoResource moResource,Long userId);

    ResultResponse<?> delete(Long id);

    ResultResponse<?> deleteSelected(List<Long> ids);

    ResultResponse<?> find(Long userId);

    /**
     * check, port and getReleaseType take a full MoResource, whereas checkById takes only a Long
     * id.
     */
    ResultResponse<?> check(MoResource moResource);

    ResultResponse<?> port(MoResource moResource);

    ResultResponse<?> checkById(Long id);

    ResultResponse<?> enumReleaseType();

    ResultResponse<?> getReleaseType(MoResource moResource);
}
