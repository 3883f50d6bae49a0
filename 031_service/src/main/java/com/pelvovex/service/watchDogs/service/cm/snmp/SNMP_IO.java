/*
 * Holds one disk device's SNMP IO readings: OID strings for disk IO and load counters, plus a
 * mutable record of byte totals, a timestamp and read and write speeds set by callers.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

/**
 * SNMP磁盘IO相关实体类
 */
public class SNMP_IO {
	
	/***磁盘IO参数**/
	public static String OID_ROOT = ".1.3.6.1.4.1.2021.13.15"; // 磁盘IO根节点
	public static String OID_INDEX = "1.3.6.1.4.1.2021.13.15.1.1.1"; // 设备索引
	public static String OID_NAME = "1.3.6.1.4.1.2021.13.15.1.1.2"; // 设备名称
	public static String OID_NREADX = "1.3.6.1.4.1.2021.13.15.1.1.12";//字节读取计数器
	public static String OID_NWRITTENX = "1.3.6.1.4.1.2021.13.15.1.1.13";//字节写入计数器
	public static String OID_NREAD = "1.3.6.1.4.1.2021.13.15.1.1.3"; // 磁盘读数据累计值  diskIONRead
	public static String OID_NWRITTEN = "1.3.6.1.4.1.2021.13.15.1.1.4"; // 磁盘写数据累计值  diskIONWritten
	/**
	 * OID_READS and OID_WRITES fetch the read and write operation count columns.
	 */
	public static String OID_READS = "1.3.6.1.4.1.2021.13.15.1.1.5"; // 磁盘读总IO数累计值
	public static String OID_WRITES = "1.3.6.1.4.1.2021.13.15.1.1.6"; // 磁盘写总IO数累计值
	
	/***磁盘负载参数**/
	public static String OID_LA1 = "1.3.6.1.4.1.2021.13.15.1.1.9"; // 1分钟平均
	/**
	 * OID_LA1, OID_LA5 and OID_LA15 fetch the 1, 5 and 15 minute disk load average columns.
	 */
	public static String OID_LA5 = "1.3.6.1.4.1.2021.13.15.1.1.10"; // 5分钟平均
	public static String OID_LA15 = "1.3.6.1.4.1.2021.13.15.1.1.11"; // 15分钟平均
	
	private int id;
	private String ip;
	private String name;
	/**
	 * Byte totals and time start at 0 and speeds at 0.0; nothing here derives the speeds from the
	 * totals.
	 */
	private Long inSize = 0L;
	private Long outSize = 0L;
	private Long time = 0L;
	private Double inSpeed = 0.0;
	private Double outSpeed = 0.0;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getInSize() {
		return inSize;
	}
	public void setInSize(Long inSize) {
		this.inSize = inSize;
	}
	public Long getOutSize() {
		return outSize;
	}
	public void setOutSize(Long outSize) {
		this.outSize = outSize;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public Double getInSpeed() {
		return inSpeed;
	}
	public void setInSpeed(Double inSpeed) {
		this.inSpeed = inSpeed;
	}
	public Double getOutSpeed() {
		return outSpeed;
	}
	public void setOutSpeed(Double outSpeed) {
		this.outSpeed = outSpeed;
	}

}
