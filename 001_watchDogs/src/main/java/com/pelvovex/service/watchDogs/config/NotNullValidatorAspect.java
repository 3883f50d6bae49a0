/*
 * Checks the @NotNull rules of a controller method before it runs: the argument at argIndex (or its
 * property named by field) must be present and not blank, otherwise the method answers statusCode with
 * the rule's message, or "<name>不能为空" when the rule has none.
 */
package com.pelvovex.service.watchDogs.config;

import cn.hutool.core.bean.BeanUtil;

import com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull;
import com.pelvovex.service.watchDogs.common.entity.ResultResponse;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class NotNullValidatorAspect {

    private static final String UNSET = "-";

    @Around("@annotation(com.pelvovex.service.watchDogs.common.annotation.notnull.NotNull) "
            + "|| @annotation(com.pelvovex.service.watchDogs.common.annotation.notnull.NotNullValidators)")
    public Object validate(ProceedingJoinPoint point) throws Throwable {
        Method method = ((MethodSignature) point.getSignature()).getMethod();
        Object[] args = point.getArgs();
        for (NotNull rule : method.getAnnotationsByType(NotNull.class)) {
            Object arg = rule.argIndex() < args.length ? args[rule.argIndex()] : null;
            Object value = arg == null || UNSET.equals(rule.field()) ? arg : BeanUtil.getProperty(arg, rule.field());
            if (value == null || value instanceof CharSequence && value.toString().trim().isEmpty()) {
                String message = UNSET.equals(rule.message()) ? rule.name() + "不能为空" : rule.message();
                return ResultResponse.define(rule.statusCode(), message);
            }
        }
        return point.proceed();
    }
}
