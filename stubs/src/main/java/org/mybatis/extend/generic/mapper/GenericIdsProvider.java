/*
 * Stand-in for the unavailable org.mybatis.extend generic library: builds, for tk.mybatis, the SQL of
 * GenericMapper's delete by a list of primary keys.
 */
package org.mybatis.extend.generic.mapper;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

public class GenericIdsProvider extends MapperTemplate {

    public GenericIdsProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    public String deleteByIds(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        EntityColumn pk = EntityHelper.getPKColumns(entityClass).iterator().next();
        return SqlHelper.deleteFromTable(entityClass, tableName(entityClass))
                + " WHERE " + pk.getColumn() + " IN "
                + "<foreach collection=\"list\" item=\"id\" open=\"(\" separator=\",\" close=\")\">#{id}</foreach>";
    }
}
