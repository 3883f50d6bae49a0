/*
 * Tells which operating system this service runs on, from the os.name system property.
 */
package com.pelvovex.service.watchDogs.common.util;

import java.util.Locale;

public class OSinfo {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isLinux() {
        return OS.contains("linux");
    }

    public static boolean isWindows() {
        return OS.contains("windows");
    }
}
