/*
 * Stand-in for the unavailable org.mybatis.extend generic library: a mapper whose CRUD is handed on
 * to tk.mybatis, plus a delete over a list of primary keys.
 */
package org.mybatis.extend.generic.mapper;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;

import tk.mybatis.mapper.common.Mapper;

public interface GenericMapper<T, ID> extends Mapper<T> {

    @DeleteProvider(type = GenericIdsProvider.class, method = "dynamicSQL")
    int deleteByIds(List<ID> ids);
}
