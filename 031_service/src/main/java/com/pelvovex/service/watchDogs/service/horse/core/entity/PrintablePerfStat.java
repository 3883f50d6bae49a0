/*
 * Base type for performance statistics that render themselves as readable text.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

public abstract class PrintablePerfStat {
    public abstract String getPrintableString();
}
