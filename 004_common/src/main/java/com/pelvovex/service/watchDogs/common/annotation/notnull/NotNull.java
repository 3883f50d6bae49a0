/*
 * Repeatable, runtime-retained method annotation that holds a field, name, status code, message
 * and argument index for a not-null check, all read reflectively.
 */
package com.pelvovex.service.watchDogs.common.annotation.notnull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(NotNullValidators.class)
public @interface NotNull {
    String field() default "-";
    String name() default "-";
    int statusCode() default 500;
    String message() default "-";
    int argIndex() default 0;
}
