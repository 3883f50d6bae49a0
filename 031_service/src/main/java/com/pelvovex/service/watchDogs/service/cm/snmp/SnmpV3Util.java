/*
 * SNMPv3 counterpart of SnmpUtil, used when a cluster's config has SNMPv3 switched on. Each
 * instance opens one UDP session with its own USM holding the configured user (SHA
 * authentication, AES-128 privacy; without a privacy password the user authenticates only, and
 * without an authentication password it does neither), and one user target on the given port.
 * The queries walk the same tables as SnmpUtil, with GETNEXT requests stepping from binding to
 * binding, and turn them into the same monitoring values, caching the previous samples in
 * ObjCached under cluster id plus host address. Most query methods close the session after their
 * walks, so such a method must be the last query made on an instance; destory releases the
 * session in any case.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpV3Util {
	private static final Logger log = LoggerFactory.getLogger(SnmpV3Util.class);

	static {
		SecurityProtocols.getInstance().addDefaultProtocols();
		// snmp4j's defaults leave SHA-1 out, and without it every authenticated request fails
		// with "Unsupported security level".
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
	}

	/**
	 * One request reused by every walk on this instance; addNewOid clears it and the walks
	 * overwrite its first binding at each step.
	 */
	private final ScopedPDU request = new ScopedPDU();
	private final UserTarget<Address> target = new UserTarget<>();
	private DefaultUdpTransportMapping transport = null;
	/**
	 * Root of the current walk, set by addOid.
	 */
	private OID targetOid = null;
	private Snmp snmp = null;
	/**
	 * Host address, used in the ObjCached keys.
	 */
	private String ipaddr;

	/**
	 * 构造函数
	 *
	 * @param ip        主机地址
	 * @param port      SNMP端口
	 * @param version   SNMP版本（3）
	 * @param community 团体名（v3不使用）
	 * @param user      v3用户名
	 * @param authPwd   认证密码
	 * @param privPwd   加密密码
	 */
	public SnmpV3Util(String ip, int port, int version, String community, String user, String authPwd, String privPwd) {
		this.ipaddr = ip;
		OctetString securityName = new OctetString(user);
		boolean hasAuth = authPwd != null && !authPwd.isEmpty();
		boolean hasPriv = hasAuth && privPwd != null && !privPwd.isEmpty();
		try {
			this.transport = new DefaultUdpTransportMapping();
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			usm.addUser(securityName, new UsmUser(securityName,
					hasAuth ? AuthSHA.ID : null, hasAuth ? new OctetString(authPwd) : null,
					hasPriv ? PrivAES128.ID : null, hasPriv ? new OctetString(privPwd) : null));
			MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
			dispatcher.addMessageProcessingModel(new MPv3(usm));
			this.snmp = new Snmp(dispatcher, this.transport);
			this.transport.listen();
		} catch (IOException e) {
			log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
		}
		Address targetAddress = GenericAddress.parse("udp:" + ip + "/" + port);
		this.target.setAddress(targetAddress);
		this.target.setSecurityName(securityName);
		this.target.setSecurityLevel(hasPriv ? SecurityLevel.AUTH_PRIV : (hasAuth ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV));
		this.target.setRetries(2);
		this.target.setTimeout(1000);
		this.target.setVersion(version);
		this.request.setType(PDU.GETNEXT);
	}

	/**
	 * 关闭SNMP会话和UDP连接
	 */
	private void close() throws IOException {
		if (this.snmp != null) {
			this.snmp.close();
		}
		if (this.transport != null) {
			this.transport.close();
		}
	}

	/**
	 * 释放SNMP会话，可重复调用
	 */
	public void destory() {
		this.request.clear();
		try {
			close();
		} catch (IOException e) {
			log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * 添加OID
	 * 
	 * @param oid
	 */
	public void addOid(String oid) {
		// Appends without clearing. The walk starts at this OID only if the request held no
		// earlier binding, because the walk loops read and overwrite binding 0.
		this.targetOid = new OID(oid);
		this.request.add(new VariableBinding(new OID(oid)));
	}

	/**
	 * 清除原有OID，添加新OID
	 */
	public void addNewOid(String oid) {
		// Clearing first makes the new OID binding 0, so snmpWalk starts from it rather than from
		// a leftover binding.
		this.request.clear();
		this.addOid(oid);
	}

	/**
	 * 
	 * SNMP走走看
	 */
	public Map<String, String> snmpWalk() {
		// Walks the subtree below targetOid one binding at a time. Each reply's first binding is
		// recorded and then becomes the starting point of the next request, until
		// checkWalkFinished reports the end.
		boolean finished = false;
		// TreeMap orders the keys as strings, not numerically, so ".1.10" sorts before ".1.2". The
		// "first" and "last" value logic in getOomWarning, getOsInfo and the other text readers
		// depends on this order.
		Map<String, String> processMap = new TreeMap<String, String>();
		try {
			while (!finished) {
				PDU responsePdu = this.snmp.send(request, target).getResponse();
				// 检查PDU是否为空
				if (responsePdu == null) {
					// A timeout in the middle of a walk returns the pairs gathered so far, so a
					// slow agent can yield a partial table.
					return processMap;
				}
				VariableBinding vb = responsePdu.get(0);
				// The ending binding itself (an error, an OID outside the subtree, an exception
				// value) is never put in the map.
				finished = this.checkWalkFinished(this.targetOid, responsePdu, vb);
				if (!finished) {
					processMap.put(vb.getOid().toString(), vb.getVariable().toString());
					// 将本次获取的下一个OID作为本次查询的起始OID
					synchronized (this.request) {
						this.request.setRequestID(new Integer32(0));
						this.request.set(0, vb);
					}
				}
			}
			return processMap;
		} catch (IOException e) {
			log.error("SNMP walk Exception: {}",e.getMessage(),e);
		} catch (RuntimeException e) {
			log.error("Unexpected error: {}",e.getMessage(),e);
		}

		return processMap;
	}

	/**
	 * Same walk as snmpWalk, but it keeps only the numeric values, in the order the agent returns
	 * them, and drops the OIDs. Any exception, including a non-numeric value, ends the walk and
	 * returns what has been gathered.
	 */
	public Vector<Long > snmpWalk2LongArr() {
		boolean finished = false;
		Vector<Long > ret = new Vector<Long>();
		try {
			while (!finished) {
				PDU responsePDU = null;
				responsePDU = this.snmp.send(this.request, this.target).getResponse();
				// 1.若返回为空
				if (null == responsePDU) {
					finished = true;
					break;
				} else {
					VariableBinding vb = responsePDU.get(0);
					// 2.判断是否结束
					finished = checkWalkFinished(this.targetOid, responsePDU, vb);
					if (!finished) {
						// toLong requires a numeric SNMP variable. A text value throws and ends
						// the walk through the catch below.
						ret.add(vb.getVariable().toLong());
						this.request.setRequestID(new Integer32(0));
						this.request.set(0, vb);
					}
				}
			}
		} catch (Exception e) {
			log.error("SNMP walk Exception: {}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return ret;
	}

	/**
	 * 
	 * SNMP走走看 检查walk是否结束
	 */
	private boolean checkWalkFinished(OID targetOid, PDU pdu, VariableBinding vb) {
		// Returns true on the first condition that applies: an error status, a binding without an
		// OID, an OID shorter than the root, an OID outside the root's subtree, an exception value
		// (such as end of MIB view), or an OID not greater than the root.
		boolean finished = false;
		if (pdu.getErrorStatus() != 0) {
			// 1.Error状态
			log.warn(pdu.getErrorStatusText());
			finished = true;
		} else if (vb.getOid() == null) {
			// 2.OID值对
			finished = true;
		} else if (vb.getOid().size() < targetOid.size()) {
			finished = true;
			// 3.查询OID长度是否短于请求的OID长度
		} else if (targetOid.leftMostCompare(targetOid.size(), vb.getOid()) != 0) {
			finished = true;
			// 4.是否是子树节点或OID查询结束
		} else if (Null.isExceptionSyntax(vb.getVariable().getSyntax())) {
			finished = true;
			// 5.帅选例外
		} else if (vb.getOid().compareTo(targetOid) <= 0) {
			log.warn("Variable received is not lexicographic successor of requested one:");
			log.warn("{} <= {}", vb, targetOid);
			finished = true;
		}
		return finished;
	}

	/**
	 * Rebuilds a readable time from a colon-separated hex value. Fields 0 and 1 together form the
	 * year, then month and day joined by "-", then hour, minute and second joined by ":", a "."
	 * before the next field, a character from field 8 and two more numbers. It falls back to the
	 * local clock when nothing was read.
	 */
	public String getServerSystemTime() {
		StringBuilder sysTime = new StringBuilder();
		try {
			this.addNewOid(SNMP_IF.OID_SYSTEMTIME);
			Map<String, String> retTime = this.snmpWalk();
			// Closing before parsing is safe because the map is already filled. No further SNMP
			// call is possible on this instance.
			this.close();
			for (String key : retTime.keySet()) {
				String[] hexData = retTime.get(key).split(":");
				// Starts at 1 because field 0 is only used together with field 1. For example,
				// "0a:0b" is parsed as hex 0a0b, which gives 2571.
				for (int i = 1; i < hexData.length; i++) {
					if(i<4) {
						if(i==1) {
							sysTime.append(Integer.parseInt(hexData[0]+hexData[i], 16));
						}else {
							sysTime.append(Integer.parseInt(hexData[i], 16));
						}
						
						if (i != 3) {
							sysTime.append("-");
						}else {
							sysTime.append(" ");
						}
					}else {
						if (i == 8) {
							// Field 8 is a single hex pair turned into one character by
							// toStringHex, not a number.
							sysTime.append(SnmpUtil.toStringHex(hexData[i]));
						}else {
							sysTime.append(Integer.parseInt(hexData[i],16));
							if (i == 6) {
								sysTime.append(".");
							}else if (i == 7) {
								sysTime.append(" ");
							}else if (i != 10) {
								sysTime.append(":");
							}
						}						
					}
				}				
			}
		} catch (IOException e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		// Covers both an empty walk and an IOException. A parse error in a field is not caught and
		// propagates to the caller.
		if ("".contentEquals(sysTime)) {
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sysTime = new StringBuilder(df.format(date));
		}
		return sysTime.toString();
	}

	/**
	 * Reads the same value as getServerSystemTime but prints fields 1 to 10 as decimals joined by
	 * ":", with field 8 as a character. The JVM default zone is used when nothing was read.
	 */
	public String getServerSystemTimeZone() {
		StringBuilder sysTime = new StringBuilder();
		try {
			this.addNewOid(SNMP_IF.OID_SYSTEMTIME);
			Map<String, String> retTime = this.snmpWalk();
			this.close();
			for (String key : retTime.keySet()) {
				String[] hexData = retTime.get(key).split(":");
				for (int i = 1; i < hexData.length; i++) {
					if (i==8) {
						sysTime.append(SnmpUtil.toStringHex(hexData[i]));
					}else {
						sysTime.append(Integer.parseInt(hexData[i],16));
						if (i != 10) {
							sysTime.append(":");
						}
					}
				}
			}
		} catch (IOException e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		if (sysTime.toString().isEmpty()) {
			sysTime.append(TimeZone.getDefault().toString());
		}
		return sysTime.toString();
	}

	/**
	 * Builds one SNMP_IO per device index from the walked table, with byte counters and speeds
	 * against the previous sample. The new map always replaces the cached one, even if it is
	 * partial.
	 */
	public Object[] getDiskIoInfo(Long cid, ObjCached objCached) {
		Map<String, SNMP_IO> retMap = new TreeMap<String, SNMP_IO>();
		Map<String, SNMP_IO> oldMap = objCached.currSnmpIO.get(cid + this.ipaddr);
		try {
			// addOid, not addNewOid, so the walk starts at this root only if the request is still
			// empty.
			this.addOid(SNMP_IO.OID_ROOT);
			Map<String, String> ret = this.snmpWalk();
			this.close();
			Iterator<String> iTor = ret.keySet().iterator();
			while (iTor.hasNext()) {
				String key = iTor.next();
				String val = ret.get(key);
				// The index keeps its leading dot (".3"), and the endsWith tests below append it
				// to the column OID constants.
				String idx = key.substring(key.lastIndexOf("."));
				SNMP_IO sp;
				if (retMap.get(idx) == null) {
					sp = new SNMP_IO();
					// Whole seconds of wall clock. Two samples taken within the same second give a
					// time difference of 0.
					sp.setTime(Calendar.getInstance().getTimeInMillis()/1000);
					retMap.put(idx, sp);
				} else {
					sp = retMap.get(idx);
				}
				// The read counter is stored with setOutSize and the written counter with
				// setInSize. Speeds are computed against the same fields of the cached sample.
				if (key.endsWith(SNMP_IO.OID_NREADX.concat(idx))) {
					if(oldMap!=null && oldMap.get(idx)!=null) {
						SNMP_IO osp = oldMap.get(idx);
						long newSize = Long.parseLong(val);
						long oldSize = (osp.getOutSize() == null)?0:osp.getOutSize();
						sp.setOutSize(newSize);
						// Speed is the byte difference over seconds times 1024*1024, so 10485760
						// bytes in 5 s gives 2. Without a cached sample only the counter is set.
						sp.setOutSpeed(objCached.divide(String.valueOf(newSize - oldSize),
								String.valueOf((sp.getTime() - osp.getTime()) * 1024 * 1024), 2, 4));
					}else {
						sp.setOutSize(Long.parseLong(val));
					}
					
				} else if (key.endsWith(SNMP_IO.OID_NWRITTENX.concat(idx))) {
					if(oldMap!=null && oldMap.get(idx)!=null) {
						SNMP_IO osp = oldMap.get(idx);
						long newSize = Long.parseLong(val);
						long oldSize = (osp.getInSize() == null)?0:osp.getInSize();
						sp.setInSize(newSize);
						sp.setInSpeed(objCached.divide(String.valueOf(newSize - oldSize),
								String.valueOf(((sp.getTime() - (osp.getTime()))) * 1024 * 1024), 2, 4));
					}else {
						sp.setInSize(Long.parseLong(val));
					}					
				} else if (key.endsWith(SNMP_IO.OID_NAME.concat(idx))) {
					sp.setName(val);
				}
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		// Stored after the try block, so a failed walk replaces the previous sample with whatever
		// was parsed.
		objCached.currSnmpIO.put(cid + this.ipaddr, retMap);
		return retMap.values().toArray();
	}

	/**
	 * Returns two totals, "mem" first and "dsk" second. Both are always present even if the walks
	 * fail, in which case they carry only default fields.
	 */
	public List<SNMP_StorageTotal> getStorageInfo() {
		Map<String, SNMP_Storage> retMap = new TreeMap<String, SNMP_Storage>();
		List<SNMP_StorageTotal> retList = new ArrayList<SNMP_StorageTotal>();
		SNMP_StorageTotal memInfo = new SNMP_StorageTotal("mem");
		SNMP_StorageTotal dskInfo = new SNMP_StorageTotal("dsk");
		try {
			this.addOid(SNMP_Storage.OID_ROOT);
			Map<String, String> ret = this.snmpWalk();
			// The second walk's keys are compared as exact OID strings with OID_FREE, OID_BUFFER
			// and OID_CACHE. Only those three values are taken.
			this.addNewOid(SNMP_Storage.OID_OTHER);
			Map<String, String> other = this.snmpWalk();
			for (Map.Entry<String, String> entry : other.entrySet()) {
				String key = entry.getKey();
				if (SNMP_Storage.OID_FREE.equals(key)) {
					memInfo.setFree(Long.parseLong(entry.getValue()));
				} else if (SNMP_Storage.OID_BUFFER.equals(key)) {
					memInfo.setBuffer(Long.parseLong(entry.getValue()));
				} else if (SNMP_Storage.OID_CACHE.equals(key)) {
					memInfo.setCache(Long.parseLong(entry.getValue()));
				}
			}
			this.close();

			Iterator<String> iTor = ret.keySet().iterator();
			while (iTor.hasNext()) {
				String key = iTor.next();
				String val = ret.get(key);
				// Rows are grouped by the last OID part including its dot. Each column OID plus
				// that suffix tells which field the value fills.
				String idx = key.substring(key.lastIndexOf("."));
				SNMP_Storage sp;
				if (retMap.get(idx) == null) {
					sp = new SNMP_Storage();
					retMap.put(idx, sp);
				} else {
					sp = retMap.get(idx);
				}
				if (key.endsWith(SNMP_Storage.OID_IDEX.concat(idx))) {
					sp.setIndex(Integer.parseInt(val));
				} else if (key.endsWith(SNMP_Storage.OID_TYPE.concat(idx))) {
					sp.setType(val);
				} else if (key.endsWith(SNMP_Storage.OID_DESCR.concat(idx))) {
					sp.setDescr(val);
				} else if (key.endsWith(SNMP_Storage.OID_UNIT.concat(idx))) {
					sp.setUnit(Integer.parseInt(val));
				} else if (key.endsWith(SNMP_Storage.OID_SIZE.concat(idx))) {
					sp.setSize(Long.parseLong(val));
				} else if (key.endsWith(SNMP_Storage.OID_USED.concat(idx))) {
					sp.setUsed(Long.parseLong(val));
				}
			}

		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}

		for (SNMP_Storage item : retMap.values()) {
			// The type value is an OID text, and only its last part is checked. Rows ending in
			// ".1" are listed only; ".2" sets memory used and total; ".4" sets disk totals.
			if (item.getType().endsWith(".1")) {
				memInfo.getDetailList().add(item);
			} else if (item.getType().endsWith(".2")) {
				if (item.getUsed() <= 0) {
					log.warn("snmp获取内存总数为0");
				}
				// Sizes are units times blocks divided by 1024: unit 4096 with 1000 blocks gives
				// 4000.
				memInfo.setUsed(item.getUnit() * item.getUsed() / 1024);
				memInfo.setTotal(item.getUnit() * item.getSize() / 1024);
				memInfo.getDetailList().add(item);
			} else if (item.getType().endsWith(".4")) {
				// Each ".4" row overwrites the disk totals, so the values left are those of the
				// last such row in index string order.
				dskInfo.setUsed(item.getUnit() * item.getUsed() / 1024);
				dskInfo.setTotal(item.getUnit() * item.getSize() / 1024);
				dskInfo.getDetailList().add(item);
			}
		}
		retList.add(memInfo);
		retList.add(dskInfo);

		return retList;
	}

	/**
	 * Merges several interface walks into one map keyed by OID, groups the rows by interface
	 * index, and computes per-second byte, packet and discard rates against the cached previous
	 * sample. Windows hosts use their own size and packet columns. The result replaces the cached
	 * sample.
	 */
	public Object[] getIfInfo(Long cid, ObjCached objCached,MoDbCmMapper moDbCmMapper) {
		Map<String, SNMP_IF> retMap = new TreeMap<String, SNMP_IF>();
		Map<String, SNMP_IF> oldMap = objCached.currSnmpIF.get(cid + this.ipaddr);
		String os = moDbCmMapper.getConfig(cid).getCloudOs();
		try {
			this.addOid(SNMP_IF.OID_ROOT);
			Map<String, String> ret = this.snmpWalk();
			this.addNewOid(SNMP_IF.OID_SPEED);
			Map<String, String> retSpeed = this.snmpWalk();
			this.addNewOid(SNMP_IF.OID_INDISCARDS);
			Map<String, String> retPackLossIn = this.snmpWalk();
			this.addNewOid(SNMP_IF.OID_OUTDISCARDS);
			Map<String, String> retPackLossOut = this.snmpWalk();
			// The numeric interface type is replaced by a name for the codes listed below; other
			// codes stay as numbers.
			this.addNewOid(".1.3.6.1.2.1.2.2.1.3");//网卡类型
			Map<String, String> retNetType = this.snmpWalk();
			// replace(key, old, new) only changes an entry still holding the old value. Changing
			// values while iterating the keys leaves the TreeMap's structure untouched.
			for (String key:retNetType.keySet()) {
				String i = retNetType.get(key);
				switch (i) {
					case "1":
						retNetType.replace(key, i, "other");
						break;
					case "2":
						retNetType.replace(key, i, "regular1822");
						break;
					case "3":
						retNetType.replace(key, i, "hdh1822");
						break;
					case "4":
						retNetType.replace(key, i, "ddn-x25");
						break;
					case "5":
						retNetType.replace(key, i, "rfc877-x25");
						break;
					case "6":
						retNetType.replace(key, i, "ethernet-csmacd");
						break;
					case "7":
						retNetType.replace(key, i, "iso88023-csmacd");
						break;
					case "24":
						retNetType.replace(key, i, "softwareLoopback");
						break;
					case "199":
						retNetType.replace(key, i, "infiniband");
						break;
					default:
						break;
				}
			}

			this.addNewOid(".1.3.6.1.2.1.2.2.1.4");//mtu大小
			Map<String, String> retNetMtu = this.snmpWalk();

			this.addNewOid(".1.3.6.1.2.1.2.2.1.8");//网卡状态
			Map<String, String> retNetStatus = this.snmpWalk();
			// Status codes 1, 2 and 3 become "up", "down" and "testing"; any other code keeps its
			// number.
			for (String key:retNetStatus.keySet()) {
				String i = retNetStatus.get(key);
				switch (i) {
					case "1" -> retNetStatus.replace(key, i, "up");
					case "2" -> retNetStatus.replace(key, i, "down");
					case "3" -> retNetStatus.replace(key, i, "testing");
				}
			}
			// These four extra walks only run for the "WINDOWS" cloud OS setting from the cluster
			// config.
			if ("WINDOWS".equals(os)) {
				this.addNewOid(SNMP_IF.OID_INSIZE_WIN);
				Map<String, String> retINSIZE_WIN = this.snmpWalk();
				this.addNewOid(SNMP_IF.OID_INUCASTPKTS_WIN);
				Map<String, String> retINUCASTPKTS_WIN = this.snmpWalk();
				this.addNewOid(SNMP_IF.OID_OUTSIZE_WIN);
				Map<String, String> retOUTSIZE_WIN = this.snmpWalk();
				this.addNewOid(SNMP_IF.OID_OUTUCASTPKTS_WIN);
				Map<String, String> retOUTUCASTPKTS_WIN = this.snmpWalk();
				ret.putAll(retINSIZE_WIN);
				ret.putAll(retINUCASTPKTS_WIN);
				ret.putAll(retOUTSIZE_WIN);
				ret.putAll(retOUTUCASTPKTS_WIN);
			}
			// All walks are done before closing. The putAll calls only merge the already fetched
			// maps, and keys are full OIDs, so nothing from different columns collides.
			this.close();
			ret.putAll(retSpeed);
			ret.putAll(retPackLossIn);
			ret.putAll(retPackLossOut);
			ret.putAll(retNetType);
			ret.putAll(retNetMtu);
			ret.putAll(retNetStatus);

			Iterator<String> iTor = ret.keySet().iterator();
			if ("WINDOWS".equals(os)) {
				//Windows 监控网卡数据
				while (iTor.hasNext()) {
					String key = iTor.next();
					String val = ret.get(key);
					// As in getDiskIoInfo, the index keeps its dot, and one SNMP_IF per index
					// collects all its columns.
					String idx = key.substring(key.lastIndexOf("."));
					SNMP_IF sp;
					if (retMap.get(idx) == null) {
						sp = new SNMP_IF();
						sp.setTime(Calendar.getInstance().getTimeInMillis() / 1000);
						retMap.put(idx, sp);
					} else {
						sp = retMap.get(idx);
					}
					// The first endsWith test that matches wins, so the order of these branches
					// decides which field a key fills.
					if (key.endsWith(SNMP_IF.OID_INSIZE_WIN.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newSize = Long.parseLong(val);
							long oldSize = (osp.getINSIZE() == null) ? 0 : osp.getINSIZE();
							sp.setINSIZE(newSize);
							try {
								if (newSize < oldSize) {
									log.warn("newSize小于oldSize");
								}
								// Integer bytes per second: 5000 bytes over 10 s gives 500. If
								// both samples fall in the same second, the division throws, the
								// exception is ignored and the average stays unset.
								sp.setAvgIN((newSize - oldSize) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignored) {

							}
						} else {
							sp.setINSIZE(Long.parseLong(val));
							sp.setAvgIN(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_OUTSIZE_WIN.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newSize = Long.parseLong(val);
							long oldSize = (osp.getOUTSIZE() == null) ? 0 : osp.getOUTSIZE();
							sp.setOUTSIZE(newSize);
							try {
								sp.setAvgOut((newSize - oldSize) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignore) {

							}
						} else {
							sp.setOUTSIZE(Long.parseLong(val));
							sp.setAvgOut(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_NAME.concat(idx))) {
						sp.setName(val);
					} else if (key.endsWith(SNMP_IF.OID_HIGHSPEED.concat(idx))) {
						sp.setHIGHSPEED(Long.parseLong(val));
					} else if (key.endsWith(SNMP_IF.OID_SPEED.concat(idx))) {
						sp.setNetspeed(Long.parseLong(val));
					} else if (key.endsWith(SNMP_IF.OID_NETTYPE.concat(idx))) {
						sp.setNetType(val);
					} else if (key.endsWith(SNMP_IF.OID_NETMTU.concat(idx))) {
						sp.setNetMtu(val);
					} else if (key.endsWith(SNMP_IF.OID_NETSTATUS.concat(idx))) {
						sp.setNetStatus(val);
					} else if (key.endsWith(SNMP_IF.OID_INUCASTPKTS_WIN.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							// Packet totals add a second counter read by exact key. If that key is
							// absent, parseLong(null) throws, and the outer catch stops the whole
							// interface scan.
							long newPack = Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_INHCMUTICASTPKTS_WIN.concat(idx)));
							long oldPack = (osp.getINPACK() == null) ? 0 : osp.getINPACK();
							sp.setINPACK(newPack);
							try {
								sp.setAvgINPack((newPack - oldPack) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignore) {

							}
						} else {
							sp.setINPACK(Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_INHCMUTICASTPKTS_WIN.concat(idx))));
							sp.setAvgINPack(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_OUTUCASTPKTS_WIN.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPack = Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_OUTHCMUTICASTPKTS_WIN.concat(idx)));
							long oldPack = (osp.getOUTPACK() == null) ? 0 : osp.getOUTPACK();
							sp.setOUTPACK(newPack);
							try {
								sp.setAvgOUTPack((newPack - oldPack) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignore) {

							}
						} else {
							sp.setOUTPACK(Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_OUTHCMUTICASTPKTS_WIN.concat(idx))));
							sp.setAvgOUTPack(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_INDISCARDS.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPackLoss = Long.parseLong(val);
							long oldPackLoss = (osp.getINDISCARDS() == null) ? 0 : osp.getINDISCARDS();
							sp.setINDISCARDS(newPackLoss);
							// Discard rates go through objCached.divide and come out as a Double.
							// The first sample gets 0.0.
							sp.setAvgInDiscards(objCached.divide(String.valueOf(newPackLoss - oldPackLoss),
									String.valueOf(sp.getTime() - osp.getTime()), 2, 4));
						} else {
							sp.setINDISCARDS(Long.parseLong(val));
							sp.setAvgInDiscards(0.0);
						}
					} else if (key.endsWith(SNMP_IF.OID_OUTDISCARDS_WIN.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPackLoss = Long.parseLong(val);
							long oldPackLoss = (osp.getOUTDISCARDS() == null) ? 0 : osp.getOUTDISCARDS();
							sp.setOUTDISCARDS(newPackLoss);
							sp.setAvgOutDiscards(objCached.divide(String.valueOf(newPackLoss - oldPackLoss),
									String.valueOf(sp.getTime() - osp.getTime()), 2, 4));
						} else {
							sp.setOUTDISCARDS(Long.parseLong(val));
							sp.setAvgOutDiscards(0.0);
						}
					}
				}


			} else {
				//linux
				while (iTor.hasNext()) {
					String key = iTor.next();
					String val = ret.get(key);
					String idx = key.substring(key.lastIndexOf("."));
					SNMP_IF sp;
					if (retMap.get(idx) == null) {
						sp = new SNMP_IF();
						sp.setTime(Calendar.getInstance().getTimeInMillis() / 1000);
						retMap.put(idx, sp);
					} else {
						sp = retMap.get(idx);
					}
					if (key.endsWith(SNMP_IF.OID_INSIZE.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newSize = Long.parseLong(val);
							long oldSize = (osp.getINSIZE() == null) ? 0 : osp.getINSIZE();
							sp.setINSIZE(newSize);
							try {
								if (newSize < oldSize) {
									log.warn("newSize小于oldSize");
								}
								sp.setAvgIN((newSize - oldSize) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignored) {

							}
						} else {
							sp.setINSIZE(Long.parseLong(val));
							sp.setAvgIN(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_OUTSIZE.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newSize = Long.parseLong(val);
							long oldSize = (osp.getOUTSIZE() == null) ? 0 : osp.getOUTSIZE();
							sp.setOUTSIZE(newSize);
							try {
								sp.setAvgOut((newSize - oldSize) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignore) {

							}
						} else {
							sp.setOUTSIZE(Long.parseLong(val));
							sp.setAvgOut(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_NAME.concat(idx))) {
						sp.setName(val);
					} else if (key.endsWith(SNMP_IF.OID_HIGHSPEED.concat(idx))) {
						sp.setHIGHSPEED(Long.parseLong(val));
					} else if (key.endsWith(SNMP_IF.OID_SPEED.concat(idx))) {
						sp.setNetspeed(Long.parseLong(val));
					} else if (key.endsWith(SNMP_IF.OID_NETTYPE.concat(idx))) {
						sp.setNetType(val);
					} else if (key.endsWith(SNMP_IF.OID_NETMTU.concat(idx))) {
						sp.setNetMtu(val);
					} else if (key.endsWith(SNMP_IF.OID_NETSTATUS.concat(idx))) {
						sp.setNetStatus(val);
					} else if (key.endsWith(SNMP_IF.OID_INUCASTPKTS.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPack = Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_INHCMUTICASTPKTS.concat(idx)));
							long oldPack = (osp.getINPACK() == null) ? 0 : osp.getINPACK();
							sp.setINPACK(newPack);
							try {
								sp.setAvgINPack((newPack - oldPack) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignore) {

							}
						} else {
							sp.setINPACK(Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_INHCMUTICASTPKTS.concat(idx))));
							sp.setAvgINPack(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_OUTUCASTPKTS.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPack = Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_OUTHCMUTICASTPKTS.concat(idx)));
							long oldPack = (osp.getOUTPACK() == null) ? 0 : osp.getOUTPACK();
							sp.setOUTPACK(newPack);
							try {
								sp.setAvgOUTPack((newPack - oldPack) / (sp.getTime() - osp.getTime()));
							} catch (Exception ignore) {

							}
						} else {
							sp.setOUTPACK(Long.parseLong(val) + Long.parseLong(ret.get(SNMP_IF.OID_OUTHCMUTICASTPKTS.concat(idx))));
							sp.setAvgOUTPack(0L);
						}
					} else if (key.endsWith(SNMP_IF.OID_INDISCARDS.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPackLoss = Long.parseLong(val);
							long oldPackLoss = (osp.getINDISCARDS() == null) ? 0 : osp.getINDISCARDS();
							sp.setINDISCARDS(newPackLoss);
							sp.setAvgInDiscards(objCached.divide(String.valueOf(newPackLoss - oldPackLoss),
									String.valueOf(sp.getTime() - osp.getTime()), 2, 4));
						} else {
							sp.setINDISCARDS(Long.parseLong(val));
							sp.setAvgInDiscards(0.0);
						}
					} else if (key.endsWith(SNMP_IF.OID_OUTDISCARDS.concat(idx))) {
						if (oldMap != null && oldMap.get(idx) != null) {
							SNMP_IF osp = oldMap.get(idx);
							long newPackLoss = Long.parseLong(val);
							long oldPackLoss = (osp.getOUTDISCARDS() == null) ? 0 : osp.getOUTDISCARDS();
							sp.setOUTDISCARDS(newPackLoss);
							sp.setAvgOutDiscards(objCached.divide(String.valueOf(newPackLoss - oldPackLoss),
									String.valueOf(sp.getTime() - osp.getTime()), 2, 4));
						} else {
							sp.setOUTDISCARDS(Long.parseLong(val));
							sp.setAvgOutDiscards(0.0);
						}
					}
				}
			}

			
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		// 缓存本次网卡数据，供下次计算速率
		objCached.currSnmpIF.put(cid + this.ipaddr, retMap);
		return retMap.values().toArray();
	}

	/**
	 * Averages all numeric values from the walk and rounds to 2 decimals: 10, 20 and 30 give 20.0.
	 * An empty or failed walk returns 0.0.
	 */
	public Double getCpuUsed() {
		Double usedRate = 0.0;
		try {
			this.addOid(SNMP_IF.OID_CPUCOUNT);
			Vector<Long> ret = this.snmpWalk2LongArr();
			this.close();
            for (Long aLong : ret) {
                usedRate += aLong;
            }
			// The sum check skips the division when nothing was read, which avoids 0.0 / 0.
			if(usedRate>0) {
			    usedRate = usedRate / (double) ret.size();
			 }
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return BigDecimal.valueOf(usedRate).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Returns [true, last value] when any value equals the exact sentence below, and an empty list
	 * otherwise.
	 */
	public List<Object> collectTrc() {
		List<Object> list = new ArrayList<>();
		try {
			this.addNewOid("1.3.6.1.4.1.2021.80");
			Map<String, String> map = this.snmpWalk();
			List<String> values = new ArrayList<>();
			this.close();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				values.add(entry.getValue());
			}
			if (values.contains("This file has been modified in the last day")) {
				list.add(true);
				list.add(values.get(values.size()-1));
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return list;
	}

	/**
	 * Returns the number after "=" in the last value when that value contains "handlecount=", e.g.
	 * "handlecount=42" gives 42, and 0 otherwise.
	 */
	public Integer collectDatabaseNodeHandle() {
		Integer count = 0;
		try {
			this.addNewOid(".1.3.6.1.4.1.2021.85");
			Map<String, String> map = this.snmpWalk();
			List<String> values = new ArrayList<>();
			this.close();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				values.add(entry.getValue());
			}
			// Only the last value in string OID order is checked; earlier entries are ignored.
			if (!values.isEmpty() && values.get(values.size()-1).contains("handlecount=")) {
				count=Integer.valueOf(values.get(values.size()-1).substring(values.get(values.size()-1).indexOf("=")+1));
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return count;
	}
}
