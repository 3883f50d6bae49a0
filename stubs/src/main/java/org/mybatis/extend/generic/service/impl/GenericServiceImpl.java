/*
 * Stand-in for the unavailable org.mybatis.extend generic library: GenericService handed on to the
 * service's own GenericMapper.
 */
package org.mybatis.extend.generic.service.impl;

import java.util.List;

import org.mybatis.extend.generic.mapper.GenericMapper;
import org.mybatis.extend.generic.service.GenericService;

public abstract class GenericServiceImpl<T, ID, M extends GenericMapper<T, ID>> implements GenericService<T, ID> {

    public abstract M getGenericMapper();

    @Override
    public T selectByPrimaryKey(ID id) {
        return getGenericMapper().selectByPrimaryKey(id);
    }

    @Override
    public List<T> select(T record) {
        return getGenericMapper().select(record);
    }

    @Override
    public T selectOne(T record) {
        return getGenericMapper().selectOne(record);
    }

    @Override
    public List<T> selectAll() {
        return getGenericMapper().selectAll();
    }

    @Override
    public Integer selectCount(T record) {
        return getGenericMapper().selectCount(record);
    }

    @Override
    public int insert(T record) {
        return getGenericMapper().insert(record);
    }

    @Override
    public int insertSelective(T record) {
        return getGenericMapper().insertSelective(record);
    }

    @Override
    public int updateByPrimaryKey(T record) {
        return getGenericMapper().updateByPrimaryKey(record);
    }

    @Override
    public int updateByPrimaryKeySelective(T record) {
        return getGenericMapper().updateByPrimaryKeySelective(record);
    }

    @Override
    public int deleteByPrimaryKey(ID id) {
        return getGenericMapper().deleteByPrimaryKey(id);
    }

    @Override
    public int delete(T record) {
        return getGenericMapper().delete(record);
    }

    @Override
    public int deleteByIds(List<ID> ids) {
        return getGenericMapper().deleteByIds(ids);
    }
}
