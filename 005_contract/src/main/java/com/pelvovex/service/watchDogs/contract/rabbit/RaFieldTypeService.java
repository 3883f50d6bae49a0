/*
 * Declares the operations on RaFieldType records with Long ids. list takes only a type filter and
 * no paging, while getList pages by number and size and filters by value, label and status.
 */
package com.pelvovex.service.watchDogs.contract.rabbit;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.data.model.RaFieldType;

import java.util.List;

import org.mybatis.extend.generic.service.GenericService;

/**
 * <p>
 * 字段类型管理 服务类
 * </p>
 *
 */
public interface RaFieldTypeService extends GenericService<RaFieldType, Long> {


    ResultResponse<?> list(String databaseType);

    ResultResponse<?> create(RaFieldType raFieldType);

    ResultResponse<?> delete(List<Long> ids);

    ResultResponse<?> update(RaFieldType raFieldType);

    ResultResponse<?> getList(Integer pageNum, Integer pageSize ,String column, String order, String databaseType);
}
