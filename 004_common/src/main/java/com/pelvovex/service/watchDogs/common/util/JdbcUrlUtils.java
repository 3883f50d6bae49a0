/*
 * Turns a JDBC URL pattern of ProductTypeEnum into the template shown when a connection is
 * created. In a pattern, {host}, {port}, {database} and {params} are placeholders and a part in
 * square brackets is optional. The template keeps host, port and database: brackets around
 * parts that hold {port} or {database} are dropped, and optional parts that hold only {params}
 * are left out. For example "jdbc:xugu://{host}[:{port}]/[{database}][?{params}]" gives
 * "jdbc:xugu://{host}:{port}/{database}".
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcUrlUtils {

    private static final Pattern OPTIONAL_PART = Pattern.compile("\\[([^\\[\\]]*)]");

    public static String getTemplateUrl(String urlPattern) {
        if (urlPattern == null) {
            return null;
        }
        Matcher m = OPTIONAL_PART.matcher(urlPattern);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String part = m.group(1);
            String keep = part.contains("{port}") || part.contains("{database}") ? part : "";
            m.appendReplacement(sb, Matcher.quoteReplacement(keep));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
