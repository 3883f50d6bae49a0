/*
 * Rewrites the text of a vendor TIMESTAMP WITH TIME ZONE value (JDBC type -101) into the form
 * "yyyy-MM-dd HH:mm:ss[.fraction] +HH:MM" that the target accepts. The source text may carry the
 * zone as an offset (+08:00, +0800, +8:00, Z) or as a region id (Asia/Shanghai, UTC); a region
 * is turned into its offset at that moment. Text that does not parse is handed back unchanged.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcTypesUtils {

    /**
     * 日期时间部分（可带小数秒，日期与时间之间可为空格或T）+ 时区部分
     */
    private static final Pattern ZONED = Pattern.compile(
            "^\\s*(\\d{4}-\\d{1,2}-\\d{1,2})[ T](\\d{1,2}:\\d{1,2}:\\d{1,2})(\\.\\d+)?\\s*(\\S+)?\\s*$");

    private static final Pattern OFFSET = Pattern.compile("^([+-])(\\d{1,2}):?(\\d{2})?$");

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");

    public static Object zonedDateTime2Xugu(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        Matcher m = ZONED.matcher(text);
        if (!m.matches()) {
            return value;
        }
        try {
            LocalDateTime local = LocalDateTime.parse(m.group(1) + " " + m.group(2), LOCAL);
            String fraction = m.group(3) == null ? "" : m.group(3);
            String zone = m.group(4);
            ZoneOffset offset;
            if (zone == null) {
                return local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + fraction;
            }
            Matcher om = OFFSET.matcher(zone);
            if (om.matches()) {
                int hours = Integer.parseInt(om.group(2));
                int minutes = om.group(3) == null ? 0 : Integer.parseInt(om.group(3));
                offset = ZoneOffset.ofHoursMinutes("-".equals(om.group(1)) ? -hours : hours,
                        "-".equals(om.group(1)) ? -minutes : minutes);
            } else if ("Z".equalsIgnoreCase(zone)) {
                offset = ZoneOffset.UTC;
            } else {
                offset = ZoneId.of(zone).getRules().getOffset(local);
            }
            String id = offset.getTotalSeconds() == 0 ? "+00:00" : offset.getId();
            return local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + fraction + " " + id;
        } catch (RuntimeException e) {
            return value;
        }
    }
}
