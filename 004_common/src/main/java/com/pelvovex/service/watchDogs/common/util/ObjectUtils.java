/*
 * Object helpers: clone copies the readable properties of a bean (or of each bean in a list) into
 * a new instance of the target class by matching property names, isEmpty tests null and empty
 * strings, collections, maps and arrays, and toJson writes an object as fastjson text.
 */
package com.pelvovex.service.watchDogs.common.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

public class ObjectUtils {

    /**
     * 按同名属性浅拷贝到目标类的新实例；source为null时返回null
     */
    public static <T> T clone(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        T target = BeanUtils.instantiateClass(targetClass);
        BeanUtils.copyProperties(source, target);
        return target;
    }

    /**
     * 列表逐个拷贝；source为null时返回null，保持原顺序
     */
    public static <T> List<T> clone(List<?> source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        List<T> result = new ArrayList<>(source.size());
        for (Object o : source) {
            result.add(clone(o, targetClass));
        }
        return result;
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
