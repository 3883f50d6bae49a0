/*
 * Static string checks used for input validation: emptiness, positive-integer and dotted-quad
 * tests, and removal of non-digit characters.
 */
package com.pelvovex.service.watchDogs.service.config.exp.util;

import java.util.regex.Pattern;

public class StringXG {

    public static boolean isEmpty(String iStr) {
        return iStr == null || "".equals(iStr);
    }

    public static boolean isNotEmpty(String iStr) {
        return iStr != null && !"".equals(iStr);
    }

    /**
     * Null or empty counts as a number and returns true; otherwise only a positive integer without
     * leading zeros matches, so "0" and "007" return false.
     */
    public static boolean isNumber(String iStr) {
        boolean flag = false;
        String reg = "[1-9]\\d*";
        if (isEmpty(iStr)) {
            return true;
        }
        Pattern.compile(reg);
        if (Pattern.matches(reg, iStr)) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    public static String numberFilter(String iStr) {
        String ret = iStr;
        String reg = "\\D";
        if (isEmpty(iStr)) {
            return iStr;
        }
        Pattern p = Pattern.compile(reg);
        // Removes every non-digit, so "a1-2b" becomes "12".
        ret = p.matcher(iStr).replaceAll("");
        return ret;
    }

    public static boolean isIP(String iStr) {
        boolean flag = false;
        String reg = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}";
        if (isEmpty(iStr)) {
            return false;
        }
        Pattern.compile(reg);
        if (Pattern.matches(reg, iStr)) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }
}
