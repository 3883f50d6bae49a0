/*
 * SNMPv3 counterpart of SnmpUtil, used when a cluster's config has SNMPv3 switched on. Each
 * instance opens one UDP session with its own USM holding the configured user (SHA
 * authentication, AES-128 privacy; without a privacy password the user authenticates only, and
 * without an authentication password it does neither), and one user target on the given port.
 * SnmpUtil's queries run over them with GETNEXT requests, so they walk the same tables and give
 * the same monitoring values. Most query methods close the session after their walks, so such a
 * method must be the last query made on an instance; destory releases the session in any case.
 */
package com.pelvovex.service.watchDogs.service.cm.snmp;

import java.io.IOException;
import java.util.Arrays;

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
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpV3Util extends SnmpUtil {
	private static final Logger log = LoggerFactory.getLogger(SnmpV3Util.class);

	static {
		SecurityProtocols.getInstance().addDefaultProtocols();
		// snmp4j's defaults leave SHA-1 out, and without it every authenticated request fails
		// with "Unsupported security level".
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
	}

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
		this(ip, port, version, usmUser(user, authPwd, privPwd));
	}

	private SnmpV3Util(String ip, int port, int version, UsmUser user) {
		super(ip, openSession(user), userTarget(ip, port, version, user), getNextRequest());
	}

	private static UsmUser usmUser(String user, String authPwd, String privPwd) {
		boolean hasAuth = authPwd != null && !authPwd.isEmpty();
		boolean hasPriv = hasAuth && privPwd != null && !privPwd.isEmpty();
		return new UsmUser(new OctetString(user),
				hasAuth ? AuthSHA.ID : null, hasAuth ? new OctetString(authPwd) : null,
				hasPriv ? PrivAES128.ID : null, hasPriv ? new OctetString(privPwd) : null);
	}

	/**
	 * A session that speaks SNMPv3 only, listening on a new UDP port. If that fails, the error is
	 * logged and the queries return what they gathered, as SnmpUtil's do.
	 */
	private static Snmp openSession(UsmUser user) {
		Snmp snmp = null;
		try {
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			usm.addUser(user.getSecurityName(), user);
			MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
			dispatcher.addMessageProcessingModel(new MPv3(usm));
			snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
			snmp.listen();
		} catch (IOException e) {
			log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
		}
		return snmp;
	}

	private static UserTarget<Address> userTarget(String ip, int port, int version, UsmUser user) {
		UserTarget<Address> target = new UserTarget<>();
		target.setAddress(GenericAddress.parse("udp:" + ip + "/" + port));
		target.setSecurityName(user.getSecurityName());
		target.setSecurityLevel(user.getPrivacyProtocol() != null ? SecurityLevel.AUTH_PRIV
				: (user.getAuthenticationProtocol() != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV));
		target.setRetries(2);
		target.setTimeout(1000);
		target.setVersion(version);
		return target;
	}

	private static PDU getNextRequest() {
		PDU request = new ScopedPDU();
		request.setType(PDU.GETNEXT);
		return request;
	}

	/**
	 * 释放SNMP会话，可重复调用
	 */
	public void destory() {
		try {
			clear();
		} catch (IOException e) {
			log.error("{}:\n {}", e.getMessage(), Arrays.toString(e.getStackTrace()));
		}
	}
}
