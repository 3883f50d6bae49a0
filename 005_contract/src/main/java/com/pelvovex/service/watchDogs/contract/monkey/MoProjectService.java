/*
 * Declares create, batch delete by id list and update for MoProject records keyed by Long, each
 * returning a ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoProject;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface MoProjectService extends GenericService<MoProject, Long> {
    ResultResponse<?> create(MoProject moProject);

    ResultResponse<?> delete(List<Long> idList);

    ResultResponse<?> update(MoProject moProject);

}
