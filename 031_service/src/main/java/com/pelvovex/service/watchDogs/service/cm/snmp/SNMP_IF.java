/*
 * Describes one network interface as read over SNMP. The class holds OID strings for querying
 * interface counters, speeds and a few host values, plus a mutable record for the readings, rates
 * and loss figures. Records can nest through id, parentId and children to form a tree. The OID
 * constants are public static and not final, so any assignment, including the static setters,
 * changes them for every user in the JVM.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import java.util.List;

//网络流量实例
public class SNMP_IF {
	/**
	 * Only this root and the three host OIDs near the end carry a leading dot; the other constants
	 * don't, so string compares or joins must allow for that.
	 */
	public static String OID_ROOT = ".1.3.6.1.2.1.31.1.1.1";//OID根节点（MIB-II 接口统计扩展）

	/** 网络IF扩展属性-S ***/
	public static String OID_NAME = "1.3.6.1.2.1.31.1.1.1.1";//接口名称ifName
	/**
	 * Constants that start with OID_ROOT's digits are columns under it. Those starting
	 * 1.3.6.1.2.1.2.2.1 lie outside it, so a walk of OID_ROOT alone doesn't return them.
	 */
	public static String OID_INMUTICASTPKTS = "1.3.6.1.2.1.31.1.1.1.2";//入方向组播报文数（累计值）ifInMulticastPkts
	public static String OID_INBROADCASTPKTS = "1.3.6.1.2.1.31.1.1.1.3";//入方向广播报文数（累计值）ifInBroadcastPkts
	public static String OID_OUTMUTICASTPKTS = "1.3.6.1.2.1.31.1.1.1.4";//出方向组播报文数（累计值）ifOutMulticastPkts
	public static String OID_OUTBROADCASTPKTS = "1.3.6.1.2.1.31.1.1.1.5";//出方向广播报文数（累计值）ifOutBroadcastPkts
	public static String OID_INSIZE = "1.3.6.1.2.1.31.1.1.1.6";//ifHCInOctets 入方向流量（字节数，高速接口）
	public static String OID_INSIZE_WIN = "1.3.6.1.2.1.2.2.1.10";//入方向流量（windows）
	public static String OID_INUCASTPKTS = "1.3.6.1.2.1.31.1.1.1.7";//使用64位计数器的单播报文显示linux
	public static String OID_INUCASTPKTS_WIN = "1.3.6.1.2.1.2.2.1.11";//单播报文显示windows
	public static String OID_INHCMUTICASTPKTS = "1.3.6.1.2.1.31.1.1.1.8";//使用64位计数器的组播报文显示linux
	/**
	 * Same value as OID_INMUTICASTPKTS, so both fetch the same column.
	 */
	public static String OID_INHCMUTICASTPKTS_WIN = "1.3.6.1.2.1.31.1.1.1.2";//组播报文显示windows
	public static String OID_INHCBROADCASTPKTS = "1.3.6.1.2.1.31.1.1.1.9";//使用64位计数器的广播报文
	public static String OID_INDISCARDS = "1.3.6.1.2.1.2.2.1.13";//入方向丢包数量
	public static String OID_OUTSIZE = "1.3.6.1.2.1.31.1.1.1.10";//ifHCOutOctets 出方向流量（字节数，高速接口）
	public static String OID_OUTSIZE_WIN="1.3.6.1.2.1.2.2.1.16";//出方向流量（windows）
	public static String OID_OUTUCASTPKTS = "1.3.6.1.2.1.31.1.1.1.11";//使用64位计数器的单播报文显示linux
	public static String OID_OUTUCASTPKTS_WIN = "1.3.6.1.2.1.2.2.1.17";//单播报文显示windows
	public static String OID_OUTHCMUTICASTPKTS = "1.3.6.1.2.1.31.1.1.1.12";//使用64位计数器的组播报文显示linux
	/**
	 * Same value as OID_OUTMUTICASTPKTS.
	 */
	public static String OID_OUTHCMUTICASTPKTS_WIN = "1.3.6.1.2.1.31.1.1.1.4";//组播报文显示windows
	public static String OID_OUTHCBROADCASTPKTS = "1.3.6.1.2.1.31.1.1.1.13";//使用64位计数器的广播报文
	public static String OID_OUTDISCARDS = "1.3.6.1.2.1.2.2.1.19";//出方向丢包数量
	/**
	 * Same value as OID_OUTDISCARDS, so both platforms read one column.
	 */
	public static String OID_OUTDISCARDS_WIN = "1.3.6.1.2.1.2.2.1.19";//出方向丢包数量
	/**
	 * This reading is in Mbps while OID_SPEED is in bps: 1000 from here and 1000000000 from
	 * OID_SPEED describe the same 1 Gbps card.
	 */
	public static String OID_HIGHSPEED = "1.3.6.1.2.1.31.1.1.1.15";//ifHighSpeed 网卡带宽（Mbps）
	public static String OID_SPEED = "1.3.6.1.2.1.2.2.1.5";//ifSpeed 网卡带宽（bps，如1000000000=1Gbps）
	public static String OID_NETNAME = "1.3.6.1.2.1.2.2.1.2";//ifDescr 网卡描述（如 eth0）
	public static String OID_NETTYPE = "1.3.6.1.2.1.2.2.1.3";//ifType 网卡类型
	public static String OID_NETMTU = "1.3.6.1.2.1.2.2.1.4";//ifMtu 网卡mtu
	public static String OID_NETSTATUS = "1.3.6.1.2.1.2.2.1.8";//ifOperStatus 网卡状态
	public static String OID_SYSTEMTIME = ".1.3.6.1.2.1.25.1.2";//SYSTEMTIME 系统时间
	/**
	 * Holds the OID_NETTYPE digits with a leading dot added.
	 */
	public static String OID_SYSTEMTIMEZONE = ".1.3.6.1.2.1.2.2.1.3";//SYSTEMTIMEZONE 系统时区
	public static String OID_HYPERTHREAD = ".1.3.6.1.2.1.25.3.2.1.3";//逻辑CPU数量
	public static String OID_CPUCOUNT = ".1.3.6.1.2.1.25.3.3.1.2";//实例CPU数量
	/**
	 * Same value as OID_HYPERTHREAD.
	 */
	public static String OID_CPUTYPE = ".1.3.6.1.2.1.25.3.2.1.3";//CPU类型

	/**
	 * id and parentId link records into the tree held by children; nothing here checks that a
	 * parentId matches an existing id.
	 */
	private int id;
	private int parentId;
	private String ip;
	private String name;
	/**
	 * Counters start at 0 rather than null, so an unset reading unboxes without error; the setters
	 * still accept null.
	 */
	private Long INSIZE = 0L;//接收字节数
	private Long OUTSIZE = 0L;//发送字节数
	private Long HIGHSPEED = 0L;//网卡带宽
	private Long time = 0L;//当前时间
	/**
	 * Averages, rates and loss figures are stored exactly as given; nothing in this class derives
	 * them from the counters or time.
	 */
	private Long avgIN = 0L;//平均值
	private Long avgOut = 0L;//平均值
	private boolean open = false;//关闭
	private String iconClass;
	/**
	 * The Long netspeed and the String NetSpeed differ only in case, and so do their getters
	 * getNetspeed and getNetSpeed; tell them apart by return type.
	 */
	private Long netspeed = 0L;//网卡速率
	private Long INPACK = 0L;//累计入方向组播报文数
	private Long OUTPACK = 0L;//累计出方向组播报文数
	private Long avgINPack = 0L;//单位时间组播报文数
	private Long avgOUTPack = 0L;//单位时间组播报文数
	private Long INDISCARDS =0L;//入口丢包个数
	private Long OUTDISCARDS = 0L;//出口丢包个数
	private Double avgInDiscards = 0.0;//单位时间丢包个数
	private Double avgOutDiscards = 0.0;//单位时间丢包个数
	private Double InPackLossRate = 0.0;//入方向丢包率
	private Double OutPackLossRate = 0.0;//出方向丢包率

	/**子节点集合**/
	private List<SNMP_IF> children;

	/**网络七层指标**/
	/**物理层**/
	private String NetSpeed = null;//网卡带宽
	/**数据链路层**/
	private String NetType = null;
	private String NetMtu = null;
	/**状态**/
	private String NetStatus = null;

	public static String getOidRoot() {
		return OID_ROOT;
	}

	/**
	 * Rebinds the shared static, so every later read of OID_ROOT in the process sees the new
	 * value.
	 */
	public static void setOidRoot(String oidRoot) {
		OID_ROOT = oidRoot;
	}

	public static String getOidName() {
		return OID_NAME;
	}

	public static void setOidName(String oidName) {
		OID_NAME = oidName;
	}

	public List<SNMP_IF> getChildren() {
		return children;
	}

	/**
	 * Stores the list reference as given, so later changes to that list show through getChildren.
	 */
	public void setChildren(List<SNMP_IF> children) {
		this.children = children;
	}

	public Double getInPackLossRate() {
		return InPackLossRate;
	}

	public void setInPackLossRate(Double inPackLossRate) {
		InPackLossRate = inPackLossRate;
	}

	public Double getOutPackLossRate() {
		return OutPackLossRate;
	}

	public void setOutPackLossRate(Double outPackLossRate) {
		OutPackLossRate = outPackLossRate;
	}

	public Long getINDISCARDS() {
		return INDISCARDS;
	}

	public void setINDISCARDS(Long iNDISCARDS) {
		INDISCARDS = iNDISCARDS;
	}

	public Long getOUTDISCARDS() {
		return OUTDISCARDS;
	}

	public void setOUTDISCARDS(Long oUTDISCARDS) {
		OUTDISCARDS = oUTDISCARDS;
	}

	public Double getAvgInDiscards() {
		return avgInDiscards;
	}

	public void setAvgInDiscards(Double avgInDiscards) {
		this.avgInDiscards = avgInDiscards;
	}

	public Double getAvgOutDiscards() {
		return avgOutDiscards;
	}

	public void setAvgOutDiscards(Double avgOutDiscards) {
		this.avgOutDiscards = avgOutDiscards;
	}

	public Long getINPACK() {
		return INPACK;
	}
	public void setINPACK(Long iNPACK) {
		INPACK = iNPACK;
	}
	public Long getOUTPACK() {
		return OUTPACK;
	}
	public void setOUTPACK(Long oUTPACK) {
		OUTPACK = oUTPACK;
	}
	public Long getAvgINPack() {
		return avgINPack;
	}
	public void setAvgINPack(Long avgINPack) {
		this.avgINPack = avgINPack;
	}
	public Long getAvgOUTPack() {
		return avgOUTPack;
	}
	public void setAvgOUTPack(Long avgOUTPack) {
		this.avgOUTPack = avgOUTPack;
	}
	public Long getNetspeed() {
		return netspeed;
	}
	public void setNetspeed(Long netspeed) {
		this.netspeed = netspeed;
	}
	/**
	 * A record starts closed (false) until a caller sets it.
	 */
	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public String getNetSpeed() {
		return NetSpeed;
	}
	public void setNetSpeed(String NetSpeed) {
		this.NetSpeed = NetSpeed;
	}
	public String getNetType() {
		return NetType;
	}
	public void setNetType(String netType) {
		NetType = netType;
	}
	public String getNetMtu() {
		return NetMtu;
	}
	public void setNetMtu(String netMtu) {
		NetMtu = netMtu;
	}
	public String getNetStatus() {
		return NetStatus;
	}
	public void setNetStatus(String netStatus) {
		NetStatus = netStatus;
	}
	@Override
	public String toString() {
		// Only the scalar fields are printed; children and the NetSpeed, NetType, NetMtu and
		// NetStatus strings are left out, so a tree prints as one node.
		return "SNMP_IF [id=" + id + ", parentId=" + parentId + ", ip=" + ip + ", name=" + name + ", INSIZE=" + INSIZE
				+ ", OUTSIZE=" + OUTSIZE + ", HIGHSPEED=" + HIGHSPEED + ", time=" + time + ", avgIN=" + avgIN
				+ ", avgOut=" + avgOut + ", open=" + open + ", iconClass=" + iconClass + ", netspeed=" + netspeed
				+ ", INPACK=" + INPACK + ", OUTPACK=" + OUTPACK + ", avgINPack=" + avgINPack + ", avgOUTPack="
				+ avgOUTPack + ", INDISCARDS=" + INDISCARDS + ", OUTDISCARDS=" + OUTDISCARDS + ", avgInDiscards="
				+ avgInDiscards + ", avgOutDiscards=" + avgOutDiscards + ", InPackLossRate=" + InPackLossRate
				+ ", OutPackLossRate=" + OutPackLossRate + "]";
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getINSIZE() {
		return INSIZE;
	}
	public void setINSIZE(Long insize) {
		INSIZE = insize;
	}
	public Long getOUTSIZE() {
		return OUTSIZE;
	}
	public void setOUTSIZE(Long outsize) {
		OUTSIZE = outsize;
	}
	public Long getHIGHSPEED() {
		return HIGHSPEED;
	}
	public void setHIGHSPEED(Long highspeed) {
		HIGHSPEED = highspeed;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public Long getAvgOut() {
		return avgOut;
	}
	public void setAvgOut(Long avgOut) {
		this.avgOut = avgOut;
	}
	public Long getAvgIN() {
		return avgIN;
	}
	public void setAvgIN(Long avgIN) {
		this.avgIN = avgIN;
	}
	/**
	 * id is a primitive int, so an unset record reports 0, the same as a real id of 0.
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getParentId() {
		return parentId;
	}
	/**
	 * The parameter is named id but it sets parentId, leaving id untouched.
	 */
	public void setParentId(int id) {
		this.parentId = id;
	}
	public String getIconClass() {
		return iconClass;
	}
	public void setIconClass(String iconClass) {
		this.iconClass = iconClass;
	}

}
