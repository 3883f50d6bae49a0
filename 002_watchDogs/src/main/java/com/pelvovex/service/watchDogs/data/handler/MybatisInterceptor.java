/*
 * A MyBatis plugin that fills audit fields on the parameter object just before an insert or update
 * runs. intercept calls fillField and then lets the statement proceed. fillField reads the
 * statement type and walks the parameter's fields by reflection. It sets ids from UserThreadLocal
 * and timestamps from a single Date taken once per call, but only where the field is still null.
 */
package com.pelvovex.service.watchDogs.data.handler;

import cn.hutool.core.util.ObjectUtil;

import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.springframework.stereotype.Component;

/**
 * Mybatis 拦截器
 */
@Intercepts({
        // Only Executor.update(MappedStatement, Object) is intercepted, so query execution never
        // passes through this plugin.
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})
})
@Component
public class MybatisInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws IllegalAccessException, InvocationTargetException {
        // 执行原方法之前先填充字段
        fillField(invocation);
        // Filling has to happen before proceed so that the modified parameter object is the one
        // bound into the SQL.
        return invocation.proceed();
    }

    /**
     * 获取拦截器拦截到的参数，并填充为空的创建/更新人和时间字段
     */
    private void fillField(Invocation invocation) throws IllegalAccessException {
        Object[] args = invocation.getArgs();
        MappedStatement mappedStatement = (MappedStatement)args[0];
        Object parameter = args[1];
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        // 时间
        Date date = new Date(System.currentTimeMillis());
        // 参数为空直接跳过
        if (ObjectUtil.isEmpty(parameter)) {
            return;
        }
        // JDK 类型参数（单个 Long、String、Map 等）没有这些字段，其私有字段在 Java 17 下也不可反射访问
        if (parameter.getClass().getName().startsWith("java.")) {
            return;
        }
        // Values the caller already set are kept: an entity with createTime set and updateId null
        // keeps its createTime and gets only updateId from the current user.
        if (sqlCommandType == SqlCommandType.INSERT) {
            // 反射获取所有字段
            for (Field f: parameter.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(parameter);
                switch (f.getName()) {
                    case "createId":
                        if (Objects.isNull(value)) {
                            // The value is read by direct field access but written through
                            // BeanUtils by property name.
                            setProperty(parameter, "createId", getCurrentUserId());
                        }
                        break;
                    case "updateId":
                        if (Objects.isNull(value)) {
                            setProperty(parameter, "updateId", getCurrentUserId());
                        }
                        break;
                    case "createTime":
                        if (Objects.isNull(value)) {
                            setProperty(parameter, "createTime", date);
                        }
                        break;
                    case "updateTime":
                        if (Objects.isNull(value)) {
                            setProperty(parameter, "updateTime", date);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // UPDATE touches only updateId and updateTime, leaving createId and createTime as they
        // are. Other statement types match neither branch.
        if (sqlCommandType == SqlCommandType.UPDATE) {
            // 反射获取所有字段
            for (Field f: parameter.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(parameter);
                switch (f.getName()) {
                    case "updateId":
                        if (Objects.isNull(value)) {
                            setProperty(parameter, "updateId", getCurrentUserId());
                        }
                        break;
                    case "updateTime":
                        if (Objects.isNull(value)) {
                            setProperty(parameter, "updateTime", date);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 简化异常捕获，设置拦截器填充字段值
     */
    private void setProperty(Object bean, String name, Object value) {
        // Exceptions are printed and swallowed, so a failed set leaves the field unchanged and the
        // statement still proceeds.
        try {
            BeanUtils.setProperty(bean, name, value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object plugin(Object o) {
        // Plugin.wrap builds a proxy only for targets whose type matches the @Signature; anything
        // else comes back unwrapped.
        return Plugin.wrap(o, this);
    }

    @Override
    public void setProperties(Properties properties) {

    }

    /**
     * 获取当前操作人的id
     */
    private Long getCurrentUserId() {
        // The id comes from whatever is bound to the thread running the statement.
        return UserThreadLocal.get();
    }

}
