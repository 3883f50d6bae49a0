/*
 * Classifies a host operating system as Windows, Linux or unknown, with no data attached.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum OSTypeEnum {
    // windows
    WINDOWS,
    // linux
    LINUX,
    // 未知
    UNKNOWN;
}
