/*
 * Rewrites Oracle date functions in partition bound text into plain date literals: each
 * TO_DATE(' 2020-01-01 00:00:00', 'SYYYY-MM-DD HH24:MI:SS', 'NLS_CALENDAR=GREGORIAN') becomes
 * '2020-01-01 00:00:00'. The match ignores case and the optional third argument; other text is
 * kept as it is.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbFunctionUtils {

    private static final Pattern TO_DATE = Pattern.compile(
            "TO_DATE\\s*\\(\\s*'\\s*([^']*?)\\s*'\\s*,\\s*'[^']*'\\s*(,\\s*'[^']*'\\s*)?\\)",
            Pattern.CASE_INSENSITIVE);

    public static String getDateFromOracleToDate(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = TO_DATE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("'" + m.group(1) + "'"));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
