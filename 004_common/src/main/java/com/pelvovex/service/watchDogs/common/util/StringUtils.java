/*
 * Null-safe string checks used across the service: empty/blank tests, case-insensitive contains
 * and joining a collection with a separator. Empty means null or length 0; blank also counts a
 * string of only whitespace.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Static helpers with no state. The empty and blank checks accept any CharSequence, including
 * StringBuilder.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isBlank(CharSequence cs) {
        if (isEmpty(cs)) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * 忽略大小写判断是否包含；任一参数为null时返回false
     */
    public static boolean containsIgnoreCase(CharSequence str, CharSequence searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        // Both sides are lower-cased before contains. An empty searchStr therefore always matches
        // a non-null str.
        return str.toString().toLowerCase().contains(searchStr.toString().toLowerCase());
    }

    /**
     * 以分隔符拼接集合元素；集合为null时返回null，null元素按空串拼接
     */
    public static String join(Collection<?> collection, String separator) {
        if (collection == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Elements are visited in the collection's iteration order.
        Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null) {
                sb.append(o);
            }
            // The separator is added only between elements. For example, [a, null, b] with ","
            // gives "a,,b", a null separator gives "ab", and an empty collection gives "".
            if (it.hasNext() && separator != null) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
