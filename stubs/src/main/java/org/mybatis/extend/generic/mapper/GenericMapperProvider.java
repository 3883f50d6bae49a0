/*
 * Stand-in for the unavailable org.mybatis.extend generic library: builds, for tk.mybatis, the SQL of
 * the methods that GenericMapper declares itself (tk.mybatis allows one template class a mapper): the
 * count, the batch insert and the delete by a list of primary keys.
 */
package org.mybatis.extend.generic.mapper;

import java.util.Set;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

public class GenericMapperProvider extends MapperTemplate {

    public GenericMapperProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    public String selectCount(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        return SqlHelper.selectCount(entityClass) + SqlHelper.fromTable(entityClass, tableName(entityClass))
                + SqlHelper.whereAllIfColumns(entityClass, isNotEmpty());
    }

    public String batchInsert(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        Set<EntityColumn> columns = EntityHelper.getColumns(entityClass);
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (EntityColumn column : columns) {
            if (column.isId() || !column.isInsertable()) {
                continue;
            }
            names.append(names.length() == 0 ? "" : ",").append(column.getColumn());
            values.append(values.length() == 0 ? "" : ",").append(column.getColumnHolder("record"));
        }
        return SqlHelper.insertIntoTable(entityClass, tableName(entityClass)) + " (" + names + ") VALUES "
                + "<foreach collection=\"list\" item=\"record\" separator=\",\">(" + values + ")</foreach>";
    }

    public String deleteByIds(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        EntityColumn pk = EntityHelper.getPKColumns(entityClass).iterator().next();
        return SqlHelper.deleteFromTable(entityClass, tableName(entityClass))
                + " WHERE " + pk.getColumn() + " IN "
                + "<foreach collection=\"list\" item=\"id\" open=\"(\" separator=\",\" close=\")\">#{id}</foreach>";
    }
}
