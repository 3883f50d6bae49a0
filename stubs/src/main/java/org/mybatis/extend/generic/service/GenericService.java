/*
 * Stand-in for the unavailable org.mybatis.extend generic library: the CRUD that every model
 * service offers.
 */
package org.mybatis.extend.generic.service;

import java.util.List;

public interface GenericService<T, ID> {

    T selectByPrimaryKey(ID id);

    List<T> select(T record);

    T selectOne(T record);

    List<T> selectAll();

    Integer selectCount(T record);

    int insert(T record);

    int insertSelective(T record);

    int updateByPrimaryKey(T record);

    int updateByPrimaryKeySelective(T record);

    int deleteByPrimaryKey(ID id);

    int delete(T record);

    int deleteByIds(List<ID> ids);
}
