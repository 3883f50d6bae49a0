/*
 * Shared string constants plus a null-safe emptiness check that treats whitespace as content.
 */
package com.pelvovex.service.watchDogs.data.cm;

public class XGString {
    public static final String ON = "on";

    public static final String N = "N";

    public static boolean isNotEmpty(String iStr) {
        return (iStr != null && !iStr.isEmpty());
    }
}
