/*
 * Queries one host over SNMP and turns the walked tables into monitoring values. These cover
 * process lookups with CPU and memory shares, system time, storage, disk I/O and interface rates,
 * CPU facts and several custom text readings. Each instance holds one UDP session, one community
 * target and one reusable request PDU. A query method loads a root OID with addOid or addNewOid,
 * and then snmpWalk resends the request from each returned binding and collects OID-to-text pairs
 * until checkWalkFinished stops it. Rates come from comparing the new sample with the previous one
 * kept in ObjCached under cluster id plus host address; the new sample then replaces it. Most
 * query methods call close() after their walks, so such a method must be the last query made on
 * that instance.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import com.pelvovex.service.watchDogs.data.cm.Aes;
import com.pelvovex.service.watchDogs.data.cm.BeanWarning;
import com.pelvovex.service.watchDogs.data.cm.DB_CmConfig;
import com.pelvovex.service.watchDogs.data.model.MoDbActual;
import com.pelvovex.service.watchDogs.mapper.custom.MoDbCmMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.MoDbActualMapper;
import com.pelvovex.service.watchDogs.service.cm.JS_DeviceState;
import com.pelvovex.service.watchDogs.service.cm.MoDbCmServiceImpl;
import com.pelvovex.service.watchDogs.service.cm.ObjCached;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpUtil {
	private static final Logger log = LoggerFactory.getLogger(SnmpUtil.class);
	/**
	 * Shared by all instances, keyed by cluster id and then by process name, holding a node id.
	 * This class only reads it: getProcessInfo compares the stored id with the caller's nid to
	 * decide whether a missing process raises a warning.
	 */
	public static Map<Long,Map<String,Long>> procMap = new ConcurrentHashMap<Long, Map<String, Long>>();
	/**
	 * One PDU reused by every query on this instance. addNewOid clears it, addOid appends to it,
	 * and the walk loops overwrite its first binding at each step, so its contents at any moment
	 * depend on the previous call.
	 */
	private final PDU request;
	/**
	 * Target settings are fixed once in the constructor: UDP port 161, the decoded community, 2
	 * retries, 1000 ms timeout, and version 2c unless the four-argument constructor overrides it.
	 */
	private final Target target;
	DefaultUdpTransportMapping transport = null;
	/**
	 * Root of the current walk. It is set by addOid and compared by checkWalkFinished against
	 * every returned OID, so it must name the subtree being walked.
	 */
	OID targetOid = null;
	private Snmp snmp = null;
	/**
	 * Used as the host label in warnings and as part of the ObjCached keys. It keeps this default
	 * when the transport cannot be opened, because the assignment sits after listen() in the try
	 * block.
	 */
	private String ipaddr = "127.0.0.1";
	

	/**
	 * 构造函数
	 */
	public SnmpUtil(String ip, String pwd) {
		this.request = new PDU();
		this.target = new CommunityTarget();
		// If opening or listening on the UDP transport fails, the error is only logged and snmp
		// stays null. Later sends then throw inside the query methods' try blocks, and those
		// methods return whatever they had collected.
		try {
			this.transport = new DefaultUdpTransportMapping();
			this.snmp = new Snmp(this.transport);
			this.transport.listen();
			this.ipaddr = ip;
		} catch (IOException e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		
		// The address is always built from the ip argument, even when the transport failed. The
		// community string is the pwd value passed through Aes.decryptStr.
		Address targetAddress = GenericAddress.parse("udp:" + ip + "/161");
		((CommunityTarget) this.target).setCommunity(new OctetString(Aes.decryptStr(pwd, 4)));
		this.target.setAddress(targetAddress);
		// With 2 retries and a 1000 ms timeout, one unanswered request waits about three seconds
		// (first try plus two retries) before the response comes back null.
		this.target.setRetries(2);
		this.target.setTimeout(1000);
		this.target.setVersion(SnmpConstants.version2c);
		this.request.setType(PDU.GET);
	}

	/**
	 * 构造函数
	 */
	public SnmpUtil(String ip, String pwd, int version, int method) {
		// Same setup as the two-argument constructor, then replaces the SNMP version and the PDU
		// type. The walks only advance past the root when the PDU type makes the agent return
		// successor OIDs; with the default GET, the lexicographic check in checkWalkFinished ends
		// a walk on its first reply.
		this(ip,pwd);
		this.target.setVersion(version);
		this.request.setType(method);
	}

	/**
	 * For a subclass that opens its own session and target (SnmpV3Util): the queries below run
	 * over them unchanged, with the request type the subclass gave.
	 */
	protected SnmpUtil(String ip, Snmp snmp, Target target, PDU request) {
		this.ipaddr = ip;
		this.snmp = snmp;
		this.target = target;
		this.request = request;
	}

	/**
	 * Turns a hex text into a UTF-8 string. An optional "0x" prefix is dropped, and each following
	 * pair of hex digits becomes one byte, so "4142" gives the bytes 0x41 and 0x42. The input must
	 * have at least two characters, or the prefix check throws StringIndexOutOfBoundsException.
	 */
	public static String toStringHex(String s) {
		String str;
		if ("0x".equals(s.substring(0, 2))) {
			str = s.substring(2);
		} else {
			str = s;
		}
		// Integer division drops an odd trailing digit: "414" yields one byte only.
		byte[] baKeyword = new byte[str.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				// A pair that is not valid hex is logged and leaves that byte as 0, and decoding
				// continues with the next pair.
				baKeyword[i] = (byte) (0xff & Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16));
			} catch (NumberFormatException e) {
				log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
			}
		}
		try {
			str = new String(baKeyword, StandardCharsets.UTF_8);
		} catch (Exception e1) {
			log.error("{}:\n {}",e1.getMessage(),Arrays.toString(e1.getStackTrace()));
		}
		return str;
	}
	/**
	 * 清除OID和SNMP实例
	 * 
	 * @throws IOException
	 */
	public void clear() throws IOException {
		// 清除OID
		this.request.clear();
		// 关闭SNMP UDP连接
		if (this.snmp != null) {
			// This closes the Snmp session as well as clearing the request, so nothing can be sent
			// afterwards. clearOid below is the variant that keeps the session open.
			this.snmp.close();
		}
	}

	public void clearOid() {
		// 清除OID
		this.request.clear();
	}

	/**
	 * Closes both the session and the UDP transport. Every query method that calls this ends the
	 * usable life of the instance.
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
	 * SNMP封包请求
	 */
	public Long[] getResult() {
		ResponseEvent respEvent = null;
		PDU resPdu = null;
		Long[] pduValue = null;
		try {

			// Sends the PDU once (with the target's retries) and converts every returned variable
			// with toLong. A variable that is not numeric can make toLong throw, and that
			// exception is not caught here.
			respEvent = this.snmp.send(this.request, this.target);
			resPdu = respEvent.getResponse();
			// A null response means the agent did not answer within the timeout. The caller gets
			// null, and also gets null when an IOException was logged.
			if (resPdu == null) {
				return null;
			}
			pduValue = new Long[resPdu.size()];
			for (int j = 0; j < resPdu.size(); j++) {
				Variable variable = resPdu.get(j).getVariable();
				pduValue[j] = variable.toLong();
				if (pduValue[j] ==null){
					pduValue[j] = 0L;
				}
			}
		} catch (IOException e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		} finally {
			if (resPdu != null) {
				resPdu.clear();
			}
		}
		return pduValue;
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
	 * Sends up to maxRetries + 1 times and returns the first non-null response. An interrupt
	 * during the wait restores the thread's interrupt flag and returns null at once.
	 */
	private PDU getResponseWithRetry(int maxRetries, long baseDelay) throws IOException {
	    for (int i = 0; i <= maxRetries; i++) {
	        PDU pdu = snmp.send(request, target).getResponse();
	        if (pdu != null) return pdu;
	        
	        if (i < maxRetries) {
	            try {
	                // The wait doubles each round. With baseDelay 100 and maxRetries 3, the method
	                // sleeps 100, 200 and 400 ms between its four attempts, and does not sleep
	                // after the last one.
	                Thread.sleep(baseDelay * (1L << i));
	            } catch (InterruptedException ie) {
	                Thread.currentThread().interrupt();
	                return null;
	            }
	        }
	    }
	    return null;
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
	 * Finds the named process on this host and keeps the "进程异常" warnings in step with the result.
	 * When the stored node id equals nid and no process is found, a warning is counted or created
	 * and a placeholder entry is added. Any other outcome resolves the open warnings. The config
	 * lookup assumes objCached already holds an entry for clusterId.
	 */
	public Map<String,SNMP_Process> getProcessInfo(String pName, Long clusterId, Long nid, ObjCached objCached, MoDbActualMapper moDbActualMapper, MoDbCmMapper moDbCmMapper, MoDbCmServiceImpl moDbCmServiceImpl) {
		DB_CmConfig config = objCached.getCfg().get(clusterId);
		String cname =moDbActualMapper.selectByPrimaryKey(clusterId).getName();
		// getOrDefault does not insert. A cluster or process missing from procMap gives -1, which
		// never equals a real nid, so no warning is raised for it.
		Map<String, Long> orDefault = procMap.getOrDefault(clusterId, new HashMap<>(16));
		Long savedNid = orDefault.getOrDefault(pName, -1L);
		// Passing null tables makes importProc run all four walks itself and then close the
		// session. This instance can therefore send nothing after this call.
		Map<String,SNMP_Process> retMap = importProc(pName,cname,null,null,null,null,objCached,moDbCmMapper,moDbActualMapper);
		// Warnings returned for this host and type with the cluster/host prefix text. They are
		// used twice below: once to resolve exact matches and once to resolve everything still
		// open.
		List<BeanWarning> solveWarning = moDbCmServiceImpl.gatherMonitorWarningDao(ipaddr, "进程异常", "集群" + cname + ",机器" + ipaddr + "上进程", clusterId);
		// 初始化format变量
		String format = "集群" + cname + ",机器" + ipaddr + "上进程" + pName + "不存在";
		// Both conditions are required. A missing process only raises an alarm when the stored
		// node id matches the caller's nid.
		if ( Objects.equals(savedNid, nid) && retMap.isEmpty() ) {
			SNMP_Process sp= new SNMP_Process();
			sp.setIp(ipaddr);
			sp.setClusterName(cname);
			// These exact-detail warnings are flipped to "Y" in memory and dropped from the cache.
			// Because they are now "Y", the final loop below skips them, and they are not written
			// back.
			for (BeanWarning bw : solveWarning) {
				if (bw.getIp().equals(ipaddr) && bw.getDetail().equals(format) && "N".equals(bw.getResolved())) {
					bw.setResolved("Y");
					objCached.removeWarningMap(bw.getIp()+clusterId+pName,"进程异常");
				}
			}
			// A warning with the exact "不存在" text is counted up and stored again rather than
			// duplicated. Only when none exists is a new one created.
			List<BeanWarning> historyWarning = moDbCmServiceImpl.gatherMonitorWarningDao(ipaddr, "进程异常", format, clusterId);
			if (!historyWarning.isEmpty()){
				for (BeanWarning bw : historyWarning) {
					bw.setWarningNum(bw.getWarningNum()+1);
					moDbCmServiceImpl.updateExistWarning(bw,clusterId);
					// The cache is only updated when the cluster's process-alarm switch reads
					// "on"; the database row is updated either way.
					if ("on".equals(config.getTypePro())) objCached.setWarningMap(ipaddr+clusterId+pName,"进程异常",bw);
					sp.setPName(bw.getDetail());
				}
			}else {
				// The new warning's key is the host, cluster id, process name and type joined
				// together, the same key used to remove it from the cache later.
				BeanWarning bw  = new BeanWarning(ipaddr+clusterId+pName+"进程异常","进程异常",ipaddr,format, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),"");
				if ("on".equals(config.getTypePro())) objCached.setWarningMap(ipaddr+clusterId+pName,"进程异常",bw);
				moDbCmServiceImpl.storeNewWarning(bw,clusterId);
				sp.setPName(bw.getDetail());
			}
			// The placeholder is keyed by process name plus cluster id, not by pid. It carries the
			// warning detail as its process name, so callers see the alarm text in the result.
			retMap.put(pName+clusterId,sp);
		}
		// Runs in every case. Any warning for this process still marked "N" is resolved, persisted
		// and removed from the cache. When the process was found or the ids differ, this clears
		// all earlier alarms for this process on this host.
		for (BeanWarning bw : solveWarning) {
			if ("N".equals(bw.getResolved()) && format.equals(bw.getDetail())) {
				bw.setResolved("Y");
				moDbCmServiceImpl.updateExistWarning(bw,clusterId);
				objCached.removeWarningMap(bw.getIp()+clusterId+pName,"进程异常");
			}
		}
		return retMap;
	}

	/**
	 * Builds SNMP_Process entries for the named process, keyed by pid, with CPU time, CPU share,
	 * memory and memory share. Null tables are fetched by walking. On Windows the process is
	 * matched by its name table; on other systems it is matched by the last path part of its path
	 * table. Any exception stops the scan and returns the entries gathered so far.
	 */
	public Map<String,SNMP_Process> importProc(String pName,String cname,Map<String, String> ret,Map<String, String> retCpu,Map<String, String> retMem,Map<String, String> retDir, ObjCached objCached,MoDbCmMapper moDbCmMapper,MoDbActualMapper moDbActualMapper) {
		Map<String,SNMP_Process> retMap= new TreeMap<String,SNMP_Process>();
		String orgName = pName;
		
		try {
			// getRetMap uses addOid, which does not clear the request. The later walks use
			// addNewOid, so the process-name walk has to run first on a fresh request.
			if (ret==null || ret.isEmpty()) {
				ret =getRetMap();
			}

			if (retCpu ==null) retCpu = getCpuMap();
			if (retMem ==null) retMem = getMemMap();
			if (retDir ==null) retDir = getDirMap();
			// The walks are done at this point. clear() closes the session, and every step below
			// works only on the fetched maps.
			clear();
			MoDbActual actual = new MoDbActual();
			actual.setName(cname);
			// The cluster is found again by its name to read its config. A name that matches no
			// row makes selectOne return null, and the resulting exception ends the method with an
			// empty map.
			DB_CmConfig config = moDbCmMapper.getConfig(moDbActualMapper.selectOne(actual).getId());
			String os = config.getCloudOs();
			// cpu 使用率
			if ("WINDOWS".equals(os)) {
				for (String item:ret.keySet()) {
					String key=item, proname= ret.get(key);
					// The first pass needs an exact name match. The pid is the last dot-separated
					// part of the OID key, e.g. "...2.1.2.4321" gives "4321".
					if (orgName.equals(proname)) {
						String oldPid = key.substring(key.lastIndexOf(".") + 1);
						for (String element:ret.keySet()) {
							key=element;
							// Names longer than 15 characters are cut to their first 15 before the
							// contains test, so "abcdefghijklmnopq" is searched as
							// "abcdefghijklmno". Only the entry whose pid equals oldPid is kept.
							if (pName.length()>15) {
								pName = pName.substring(0,15);
							}
							String s1=ret.get(key);
							if(s1.contains(pName)) {
								SNMP_Process sp= new SNMP_Process();
								String pid = key.substring(key.lastIndexOf(".") + 1);
								if(pid.equals(oldPid)) {
									sp.setIp(ipaddr);
									sp.setPid(pid);
									sp.setPName(orgName);
									sp.setClusterName(cname);
									retMap.put(oldPid,sp);
								}
							}
						}
						// 获取进程使用cpu
						Iterator<String> iteratorCpu = retCpu.keySet().iterator();
						// 主机总cpu
						long cpuTimeSum =0;
						// cpuTimeSum adds every non-zero CPU time on the host. pCpuTime holds the
						// time of oldPid; zero or empty values are skipped and never
						// parsed.
						long pCpuTime = 0;
						while (iteratorCpu.hasNext()) {
							key = iteratorCpu.next();
							String pid = key.substring(key.lastIndexOf(".") + 1);
							String cpuTime = retCpu.get(key);
							if (cpuTime !=null && !cpuTime.isEmpty() && !"0".equals(cpuTime)){
								cpuTimeSum += Long.parseLong(cpuTime);
//								私有进程 cpu
								if (retMap.get(pid) != null) {
									retMap.get(pid).setCpuTime(cpuTime);
									if (pid.equals(oldPid)) pCpuTime = Long.parseLong(cpuTime);
								}
							}
						}
						// The share is the process time over the host total, rounded HALF_UP to 2
						// decimals. For example, 250 out of 1000 gives 25.0. With no matched time
						// the share stays unset.
						if (pCpuTime !=0) {
							double cpu = (double) pCpuTime / cpuTimeSum * 100;
							double cpuUsed = BigDecimal.valueOf(cpu).setScale(2, RoundingMode.HALF_UP).doubleValue();
							retMap.get(oldPid).setCpuUsed(cpuUsed);
						}
						// Total memory comes from the cached device state for "currCluster:ip".
						// Without that state, or with a null total, memory fields are not set.
						JS_DeviceState deviceState = objCached.preDS.get(config.getCurrCluster() + ":" + ipaddr);
						if (deviceState != null) {
							Long memTotal = deviceState.getMemTotal();
							if (memTotal !=null){
								String used = String.valueOf(memTotal);
								// 主进程 使用率
								for (String s : retMem.keySet()) {
									key = s;
									String pid = key.substring(key.lastIndexOf(".") + 1);
									if (retMap.get(pid) != null) {
										String mem = retMem.get(key);
										retMap.get(pid).setMem(mem);
										// The total must have at least two digits. Memory share is
										// process memory over that total times 100: 2048 over 8192
										// gives 25.0.
										if (used.length() > 1) {
											Double memUsed = BigDecimal.valueOf(
													Float.parseFloat(mem) / Float.parseFloat(used) * 100).
													setScale(2, RoundingMode.HALF_UP).doubleValue();
											retMap.get(pid).setMemUsed(memUsed);
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Each path-table value must contain "/". The text after the last "/" is split on
				// spaces, and one token must equal the full process name: "/usr/bin/server start"
				// yields "server" and "start".
				for (String item:retDir.keySet()) {
					String key=item, dirStr= retDir.get(key);
					if (dirStr.length() > 1 && dirStr.contains("/")) {
						String pDir = dirStr.substring(dirStr.lastIndexOf("/") + 1);
						String[] s = pDir.split(" ");
						List<String> collect = Arrays.stream(s).filter(x -> x.equals(orgName))
								.collect(Collectors.toList());
						if (!collect.isEmpty()) {
							String oldPid = key.substring(key.lastIndexOf(".") + 1);
							// 列出主进程
							for (String element : ret.keySet()) {
								key = element;
								if (pName.length() > 15) {
									pName = pName.substring(0, 15);
								}
								String s1 = ret.get(key);
							if(s1.contains(pName)) {
								SNMP_Process sp= new SNMP_Process();
								String pid = key.substring(key.lastIndexOf(".") + 1);
								if(pid.equals(oldPid)) {
									sp.setIp(ipaddr);
									sp.setPid(pid);
									sp.setPName(orgName);
									sp.setClusterName(cname);
									retMap.put(oldPid,sp);
									}
								}
							}
							// 获取进程使用cpu
							Iterator<String> iteratorCpu = retCpu.keySet().iterator();
							// 主机总cpu
							long cpuTimeSum =0;
							// The CPU and memory steps below match the Windows branch line for
							// line; only the way oldPid was found differs.
							long pCpuTime = 0;
							while (iteratorCpu.hasNext()) {
								key = iteratorCpu.next();
								String pid = key.substring(key.lastIndexOf(".") + 1);
								String cpuTime = retCpu.get(key);
								if (cpuTime !=null && !cpuTime.isEmpty() && !"0".equals(cpuTime)){
									cpuTimeSum += Long.parseLong(cpuTime);
//									私有进程 cpu
									if (retMap.get(pid) != null) {
										retMap.get(pid).setCpuTime(cpuTime);
										if (pid.equals(oldPid)) pCpuTime = Long.parseLong(cpuTime);
									}
								}
							}
							if (pCpuTime !=0) {
								double cpu = (double) pCpuTime / cpuTimeSum * 100;
								double cpuUsed = BigDecimal.valueOf(cpu).setScale(2, RoundingMode.HALF_UP).doubleValue();
								retMap.get(oldPid).setCpuUsed(cpuUsed);
							}
							JS_DeviceState deviceState = objCached.preDS.get(config.getCurrCluster() + ":" + ipaddr);
							if (deviceState != null) {
								Long memTotal = deviceState.getMemTotal();
								if (memTotal !=null){
									String used = String.valueOf(memTotal);
									// 主进程 使用率
									for (String memKey : retMem.keySet()) {
										key = memKey;
										String pid = key.substring(key.lastIndexOf(".") + 1);
										if (retMap.get(pid) != null) {
											String mem = retMem.get(key);
											retMap.get(pid).setMem(mem);
											if (used.length() > 1) {
												Double memUsed = BigDecimal.valueOf(
														Float.parseFloat(mem) / Float.parseFloat(used) * 100).
														setScale(2, RoundingMode.HALF_UP).doubleValue();
												retMap.get(pid).setMemUsed(memUsed);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse errors and failed lookups all land here. Entries already put in retMap are
			// still returned.
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return retMap;
	}


	/**
	 * Walks the table whose values are matched as process names. It uses addOid, so it must come
	 * before the other walks on a cleared request.
	 */
	public Map<String, String> getRetMap(){
		addOid(".1.3.6.1.2.1.25.4.2.1.2");
		return snmpWalk();
	}

	/**
	 * Per-process CPU times, keyed by OID ending in the pid. These are summed into the host total
	 * in importProc.
	 */
	public Map<String, String> getCpuMap(){
		addNewOid(".1.3.6.1.2.1.25.5.1.1.1");
		return snmpWalk();
	}

	/**
	 * Per-process memory, keyed by OID ending in the pid, divided by the cached memory total in
	 * importProc.
	 */
	public Map<String, String> getMemMap(){
		addNewOid(".1.3.6.1.2.1.25.5.1.1.2");
		return snmpWalk();
	}

	/**
	 * Per-process path text, used by the non-Windows branch of importProc to find the process.
	 */
	public Map<String, String> getDirMap(){
		addNewOid(".1.3.6.1.2.1.25.4.2.1.4");
		return snmpWalk();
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
							sysTime.append(toStringHex(hexData[i]));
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
						sysTime.append(toStringHex(hexData[i]));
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
	 * Returns the integer after the last "=" in the final value of the walk, taken in string OID
	 * order. It returns "" when the walk is empty or that text is not a number.
	 */
	public String getOomWarning() {
		StringBuilder sysWarning = new StringBuilder();
		int oomScore = 0;
		try {
			this.addNewOid(".1.3.6.1.4.1.2021.54");
			Map<String, String> oomWarning = this.snmpWalk();
			this.close();
			List<String> values = new ArrayList<>(oomWarning.values());
			if (values.isEmpty()){
				return "";
			}
			// "Last" follows TreeMap string order: "...54.1.10" comes before "...54.1.9", so the
			// value from ".9" is used.
			String score = values.get(values.size()-1);
			sysWarning.append(score.substring(score.lastIndexOf("=")+1));
			oomScore = Integer.parseInt(sysWarning.toString());
		} catch (IOException e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		} catch (NumberFormatException e){
			return "";
		}

		return oomScore +"";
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
	 * Concatenates every walked value as an integer with no separator, so 100 and 200 become
	 * "100200". The fixed message is returned when nothing was read.
	 */
	public String getcapacityMap() {
		StringBuilder capacity = new StringBuilder();
		try {
			this.addNewOid("1.3.6.1.2.1.25.2.3.1.5");
			Map<String, String> ret = this.snmpWalk();
			for (String key : ret.keySet()) {
				capacity.append(Integer.parseInt(ret.get(key)));
			}
			this.close();
		} catch (IOException e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		if (capacity.toString().isEmpty()) {
			capacity.append("此处有错误！！！");
		}
		return capacity.toString();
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

		long dskUsed = 0;
		long dskTotal = 0;
		for (SNMP_Storage item : retMap.values()) {
			// Rows left incomplete by a partial walk are skipped.
			if (item.getType() == null) {
				continue;
			}
			// The type value is an OID text, and only its last part is checked. Rows ending in
			// ".1" are listed only; ".2" sets memory used and total; ".4" adds to disk totals.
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
				// Each ".4" row adds to the disk totals, so the values left are the sums over all
				// such rows.
				dskUsed += item.getUnit() * item.getUsed() / 1024;
				dskTotal += item.getUnit() * item.getSize() / 1024;
				dskInfo.setUsed(dskUsed);
				dskInfo.setTotal(dskTotal);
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

	public String getCpuType(String cpuCount) {
		String value = null;
		StringBuilder detail = new StringBuilder();
		int i = 0;
		// Parsed before the try, so a non-numeric cpuCount throws to the caller. Zero or a
		// negative value means the loop never hits its limit and reads every entry.
		int j = Integer.parseInt(cpuCount);
		int m = 0;
		try {
			this.addNewOid(SNMP_IF.OID_CPUTYPE);
			Map<String, String> cputype = this.snmpWalk();
			this.close();
			for (String key : cputype.keySet()) {
				if (i == 0) {
					value = cputype.get(key);
					detail.append("CPU类型：").append(value);
				}
				String value2 = cputype.get(key);
				// value always keeps the first entry. Every later entry that differs from it is
				// appended, repeats included: A, A, B, B gives "CPU类型：A、B、B".
				if (value2.equalsIgnoreCase(value)) {
					value = value2;
				} else {
					detail.append("、").append(value2);
				}
				// Stops after cpuCount entries.
				if(++m == j){
					break;
				}
				i++;
			}
			if (detail.toString().isEmpty()) {
				detail.append("查询不到CPU类型，有错误！");
			}

		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return detail.toString();
	}

	/**
	 * Counts the walked entries and returns the count as text, "0" when the walk is empty or
	 * fails.
	 */
	public String getCpuCount() {
		Integer counter = 0;
		try {
			this.addOid(SNMP_IF.OID_CPUCOUNT);
			Map<String, String> cpuCount = this.snmpWalk();
			this.close();
			for (String key : cpuCount.keySet()) {
				counter = counter + 1;
			}
			if (counter.equals(0)) {
				String s = "查询不到CPU数量，有错误！";
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return counter.toString();
	}

	/**
	 * 根据SNMP返回的条目数与物理CPU核数比较，判断是否开启超线程
	 */
	public String getCpuHyperthread(String cpuCount) {
		// Counts entries in string OID order until the value "network interface lo" appears, then
		// compares that count with the given core count. For example, 8 entries against 4 cores
		// gives the hyperthreading-on text. cpuCount is parsed before the try.
		String total = "";
		int i = 0;
		int j = Integer.parseInt(cpuCount);
		try {
			this.addOid(SNMP_IF.OID_HYPERTHREAD);
			Map<String, String> Hyperthread = this.snmpWalk();
			this.close();
			for (String key : Hyperthread.keySet()) {
				String value = Hyperthread.get(key);
				if (value.equals("network interface lo")) {
					break;
				}
				i++;
			}
			if (i <= j) {
				total = "没有开启超线程.线程数为:" + i + ";"+"系统物理CPU核数:" + j;
			}else{
				total = "开启超线程.线程数为:" + i + ";"+"系统物理CPU核数:" + j;
			}

		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return total;
	}


	/**
	 * Returns the first non-empty value in string OID order, or "" when nothing is read.
	 */
	public String getOsVersion() {
		String os = "";
		try {
			this.addNewOid("1.3.6.1.2.1.1.1");
			Map<String, String> map = this.snmpWalk();
			this.close();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				os = entry.getValue();
				if (!os.isEmpty()) {
					break;
				}
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		return os;
	}

	/**
	 * Pairs two walks by their last OID part. The first gives the interface name and the second
	 * its MTU; an equal name seen twice keeps the later MTU.
	 */
	public String getMtu() {
		Map<String,String> returnMap = new HashMap<>();
		try {
			this.addNewOid("1.3.6.1.2.1.2.2.1.2");
			Map<String, String> nameMap = this.snmpWalk();
			this.addNewOid("1.3.6.1.2.1.2.2.1.4");
			Map<String, String> mtuMap = this.snmpWalk();
			this.close();
			for (String key : nameMap.keySet()) {
				for (String key2 : mtuMap.keySet()) {
					// Both suffixes keep their dot, so ".2" never matches ".20".
					if (key.substring(key.lastIndexOf(".")).equals(key2.substring(key2.lastIndexOf(".")))) {
						returnMap.put(nameMap.get(key), mtuMap.get(key2));
					}
				}
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		// The HashMap text without braces, e.g. "eth0=1500, lo=65536". Entry order follows the
		// HashMap and is not fixed.
		return returnMap.toString().replace("{", "").replace("}", "");
	}

	/**
	 * Takes the first non-empty value and prints it divided by 1024 with "MB": 2097152 gives
	 * "2048MB". Returns "" when nothing is read.
	 */
	public String getSwap() {
		String swap = "";
		try {
			this.addNewOid("1.3.6.1.4.1.2021.4.3");
			Map<String, String> map = this.snmpWalk();
			this.close();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				swap = entry.getValue();
				if (!"".equals(swap)) {
					break;
				}
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		// An empty walk leaves swap as "", which is returned as it is.
		if ("".equals(swap)) {
			return "";
		}
		return (Integer.parseInt(swap) / 1024 + "MB");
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
	 * Returns three items in a fixed order: net core parameters joined by spaces, a stack size and
	 * a file limit. The numbers stay 0 when missing.
	 */
	public List<Object> getOsInfo(){
		Integer filemax = 0;
		Integer stacksize = 0;
		StringBuilder netParam = new StringBuilder();
		List<Object> objList = new ArrayList<>();
		try {
			this.addNewOid(".1.3.6.1.4.1.2021.53");
			Map<String, String> map = this.snmpWalk();
			this.close();
			List<String> values = new ArrayList<>(map.values());
			// Reversing string-sorted OIDs puts the last entries first, so positions 0–3, 4 and 5
			// refer to the tail of the table.
			Collections.reverse(values);
			if(!values.isEmpty())
			{
				for (int i=0;i<values.size();i++)
				{
					// Only values starting with "net_core" or "net.core" among the first four are
					// kept.
					if(i<4){
						String param = values.get(i);
						if(param.startsWith("net_core") || param.startsWith("net.core")){
							netParam.append(values.get(i)).append(" ");
						}
					}else if(i==4){
						// Takes the number after the first "=": "x=8192" gives 8192. Text that is
						// not a number ends the parse through the catch, keeping earlier results.
						stacksize = Integer.parseInt(values.get(i).substring(values.get(i).indexOf("=")+1));
					}else if(i==5){
						filemax = Integer.parseInt(values.get(i).substring(values.get(i).indexOf("=")+1));
						break;
					}
				}
			}
		} catch (Exception e) {
			log.error("{}:\n {}",e.getMessage(),Arrays.toString(e.getStackTrace()));
		}
		objList.add(netParam.toString());
		objList.add(stacksize);
		objList.add(filemax);
		return objList;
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
