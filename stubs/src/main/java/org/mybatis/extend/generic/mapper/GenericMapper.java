/*
 * Stand-in for the unavailable org.mybatis.extend generic library: a mapper whose CRUD is handed on
 * to tk.mybatis, plus a count that answers an Integer, a batch insert and a delete over a list of
 * primary keys.
 */
package org.mybatis.extend.generic.mapper;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.SelectProvider;

import tk.mybatis.mapper.common.Marker;
import tk.mybatis.mapper.common.base.BaseDeleteMapper;
import tk.mybatis.mapper.common.base.BaseInsertMapper;
import tk.mybatis.mapper.common.base.BaseUpdateMapper;
import tk.mybatis.mapper.common.base.select.SelectAllMapper;
import tk.mybatis.mapper.common.base.select.SelectByPrimaryKeyMapper;
import tk.mybatis.mapper.common.base.select.SelectMapper;
import tk.mybatis.mapper.common.base.select.SelectOneMapper;

public interface GenericMapper<T, ID> extends SelectOneMapper<T>, SelectMapper<T>, SelectAllMapper<T>,
        SelectByPrimaryKeyMapper<T>, BaseInsertMapper<T>, BaseUpdateMapper<T>, BaseDeleteMapper<T>, Marker {

    @SelectProvider(type = GenericMapperProvider.class, method = "dynamicSQL")
    Integer selectCount(T record);

    @InsertProvider(type = GenericMapperProvider.class, method = "dynamicSQL")
    int batchInsert(List<T> records);

    @DeleteProvider(type = GenericMapperProvider.class, method = "dynamicSQL")
    int deleteByIds(List<ID> ids);
}
