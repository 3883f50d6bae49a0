/*
 * Holds one monitoring alert about a cluster node: what went wrong, on which IP, when it started
 * and ended, how many times it repeated and whether it is resolved. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString. The type field holds one of the string
 * constants declared below. Each constructor fills a different subset of fields and leaves the
 * rest null or at their defaults.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class BeanWarning {
	private String key;				// 主键/告警标识符
	private String type;			// 告警类型
	private String ip;				// 节点IP
	private String detail;			// 详细描述
	private String occurTime;		// 首发告警时间
	private String startTime;		// 开始时间
	private String endTime;			// 解除时间
	private String lastUpdateTime;	// 最近一次更新时间
	private String advice;			// 处理建议
	private String resolved;		// 是否解除
	private Long cid;				// 集群id
	private String name;			// 集群名
	/**
	 * Starts at 1 so a new alert counts its first occurrence; of the constructors, only the
	 * fourteen-argument one sets a different value.
	 */
	private int warningNum = 1;		// 持续告警次数
	/**
	 * Stays 0 under every constructor except the fourteen-argument one.
	 */
	private Long transId = 0L;		// 事务id
	private String cname;			// 实例名
	private String sql = null;		// 导致事务阻塞的sql

	/**
	 * These are the values for the type field, and each is also the human-readable label. Editing
	 * a label's text therefore changes the stored value, and alerts built with the old text no
	 * longer equal the constant.
	 */
	public static final String TYPE_NODE = "节点异常";
	public static final String TYPE_DSK = "磁盘不足";
	public static final String TYPE_IO = "磁盘IO异常";
	public static final String TYPE_NET = "网络异常";
	public static final String TYPE_IMP = "导入程序异常";
	public static final String TYPE_PRO = "进程异常";
	public static final String TYPE_TRANS = "事务执行异常";
	public static final String TYPE_IMPORT = "入库执行异常";
	public static final String TYPE_OTHER = "集群连接异常";    //其他异常
	public static final String TYPE_DISCARDS = "网络丢包异常";
	public static final String TYPE_TABLESPACE = "表空间文件错误";
	public static final String TYPE_LOG = "日志文件异常";
	public static final String TYPE_EI_SESSION_TIME = "空闲超时";
	public static final String TYPE_EI_SESSION_MAX = "应用连接数异常";
	public static final String TYPE_EI_DB_SESSION_MAX = "数据库连接数异常";
	public static final String TYPE_CLOCK = "时钟异常";
	public static final String TYPE_PROTECT = "存取保护事故";
	public static final String TYPE_TABLE_STOTE = "表存储有效率异常";
	public static final String TYPE_GSTO = "全局存储状态异常";
	public static final String TYPE_TEMPFILE = "临时表空间文件大小异常";
	public static final String TYPE_EI_SYNC_TOOL = "同步工具异常";
	public static final String TYPE_DISCARD_MSG = "数据库丢包异常";
	public static final String TYPE_RESEND_MSG = "数据库重发包异常";
	public static final String TYPE_MEMORY_GLOBAL = "全局内存消耗异常";
	public static final String TYPE_MEMORY_TRAN = "线程内存消耗异常";
	public static final String TYPE_ALLOBJECT_TRAN = "对象失效";
	public static final String TYPE_ROOTLESS_TRAN = "无根事务异常";
	public static final String TYPE_DEADLOCK_TRAN = "死锁异常";
	public static final String TYPE_TRC = "存在TRC文件";
	public static final String TYPE_TABLESPACE_DISK = "表空间文件占用磁盘比异常";
	public static final String TYPE_NODE_HANDLECOUNT = "节点句柄数异常";
	public static final String TYPE_PARAMETER_MODIFY = "数据库参数更改"; 
	public static final String TYPE_DDL_MODIFY = "表结构更改"; 
	public static final String TYPE_NODE_MEM = "节点内存使用率异常"; 

	public BeanWarning() {

	}
	
	/**
	 * Leaves key, resolved, cid, name, cname and every time field except occurTime null.
	 */
	public BeanWarning(String type, String ip, String detail, String occurTime, String advice) {
		this.type = type;
		this.ip = ip;
		this.detail = detail;
		this.occurTime = occurTime;
		this.advice = advice;
	}

	public BeanWarning(String key, String type, String ip, String detail, String occurTime, String advice) {
		this.key = key;
		this.type = type;
		this.ip = ip;
		this.detail = detail;
		this.occurTime = occurTime;
		this.advice = advice;
	}

	/**
	 * Here ip is the last parameter, while the other constructors put it right after type, so
	 * check the argument order at each call site.
	 */
	public BeanWarning(String key, String type, String detail, String occurTime, String resolved, Long cid, String ip) {
		this.key = key;
		this.type = type;
		this.detail = detail;
		this.occurTime = occurTime;
		this.resolved = resolved;
		this.cid = cid;
		this.ip = ip;
	}

	/**
	 * Sets every field except name and cname, which stay null until their setters are called.
	 */
	public BeanWarning(String key, String type, String ip, String detail,String occurTime, String startTime,
					   String endTime, String lastUpdateTime,String advice, String resolved, Long cid, int warningNum,
					   Long transId, String sql) {
		this.key = key;
		this.type = type;
		this.ip = ip;
		this.detail = detail;
		this.occurTime = occurTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastUpdateTime = lastUpdateTime;
		this.advice = advice;
		this.resolved = resolved;
		this.cid = cid;
		this.warningNum = warningNum;
		this.transId = transId;
		this.sql = sql;
	}
}
