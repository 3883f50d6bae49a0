/*
 * Declares create, batch delete by id list and update for MoDepartment records keyed by Long, plus
 * an argument-free tree query, all returning ResultResponse.
 */
package com.pelvovex.service.watchDogs.contract.monkey;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.MoDepartment;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface MoDepartmentService extends GenericService<MoDepartment, Long>  {

    ResultResponse<?> create(MoDepartment moDepartment);

    ResultResponse<?> delete(List<Long> idList);

    ResultResponse<?> update(MoDepartment moDepartment);

    ResultResponse<?> tree();

}
