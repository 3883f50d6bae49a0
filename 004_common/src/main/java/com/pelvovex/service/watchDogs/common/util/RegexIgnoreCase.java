/*
 * String helpers that match or replace text while ignoring letter case. The contains and
 * startsWith checks also trim both strings and collapse every whitespace run to one space before
 * uppercasing. The replace helpers compile the given regex case-insensitively and replace all
 * matches or only the first.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexIgnoreCase {
    /**
     *
     * 判断某字符串中是否存在、忽略大小写、忽略多余空格。
     * @param view 原字符串
     * @param substring 判断字符串
     */
    public static boolean containsIgnoreCase(String view, String substring) {
        // Both inputs must be non-null. Example: view "select  *\n from t" becomes "SELECT * FROM
        // T", and substring "Select * from" becomes "SELECT * FROM", so the result is true. An
        // empty substring always matches.
        view = view.trim().replaceAll("\\s+", " ").toUpperCase();
        substring = substring.trim().replaceAll("\\s+", " ").toUpperCase();
        return view.contains(substring);
    }


    /**
     * 正则表达式忽略大小写的替换
     *
     * @param srcStr  原文本
     * @param reg     正则表达式
     * @param destStr 替换后文本
     * @return 返回处理后的文本
     */
    public static String replaceAllIgnoreCase(String srcStr, String reg, String destStr) {
        // reg is compiled as a regex, not literal text, and destStr follows Matcher replacement
        // rules, so $ and \ in it refer to groups and escapes.
        Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(srcStr);
        return matcher.replaceAll(destStr);
    }

    /**
     *
     *   判断某字符串开头是否是某字符，调用时需要忽略大小写，忽略多余空格。
     * @param view 原字符串
     * @param substring 判断字符串
     */
    public static boolean startsWithIgnoreCase(String view, String substring) {
        view = view.trim().replaceAll("\\s+", " ").toUpperCase();
        substring = substring.trim().replaceAll("\\s+", " ").toUpperCase();
        // Same normalisation as containsIgnoreCase, but the match must sit at the start; "  create
        // TABLE x" starts with "CREATE TABLE" after normalising.
        return view.startsWith(substring);
    }
    /**
     * 替换第一个正则表达式忽略大小写
     *
     * @param definition  原文本
     * @param reg     正则表达式
     * @param destStr 替换后文本
     * @return 返回处理后的文本
     */
    public static String replaceFirstIgnoreCase(String definition, String reg, String destStr) {
        Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(definition);
        return matcher.replaceFirst(destStr);
    }
}
