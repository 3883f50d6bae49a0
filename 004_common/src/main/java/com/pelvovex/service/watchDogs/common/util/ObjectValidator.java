/*
 * Checks that a configuration object is complete: the object itself and every one of its
 * declared instance fields must be set, where empty strings, collections and maps count as
 * unset.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

public class ObjectValidator {

    public static boolean isValid(Object obj) {
        if (obj == null) {
            return false;
        }
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(obj);
            } catch (IllegalAccessException e) {
                return false;
            }
            if (value == null
                    || (value instanceof CharSequence && ((CharSequence) value).length() == 0)
                    || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                    || (value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                return false;
            }
        }
        return true;
    }
}
