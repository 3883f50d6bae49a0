/*
 * Container type Java builds when @NotNull is repeated on a method;
 * getAnnotationsByType(NotNull.class) unwraps it.
 */
package com.pelvovex.service.watchDogs.common.annotation.notnull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotNullValidators {
    NotNull[] value();
}
