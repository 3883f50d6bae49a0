/*
 * Declares create, update and delete operations for HoTableExpArg records on top of the generic
 * Long-keyed service, each returning a ResultResponse, plus a plain list read.
 */
package com.pelvovex.service.watchDogs.contract.horse;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.HoTableExpArg;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

public interface HoTableExpArgService extends GenericService<HoTableExpArg, Long> {

    ResultResponse<?> create(HoTableExpArg hoTableExpArg);

    ResultResponse<?> update(HoTableExpArg hoTableExpArg);

    ResultResponse<?> delete(List<Long> ids);

    /**
     * 获取迁移参数配置
     */
    List<HoTableExpArg> list();
}
