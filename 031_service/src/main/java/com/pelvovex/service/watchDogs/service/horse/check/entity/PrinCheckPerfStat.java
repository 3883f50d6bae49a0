/*
 * Abstract performance statistic that reports itself as a printable string.
 */
package com.pelvovex.service.watchDogs.service.horse.check.entity;

public abstract class PrinCheckPerfStat {
	public abstract String getPrinCheckString();
}
