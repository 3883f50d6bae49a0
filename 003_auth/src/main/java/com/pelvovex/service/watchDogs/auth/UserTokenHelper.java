/*
 * Builds and reads the login token: a JWT signed with HS256 whose subject is the user's id. The
 * client sends it back in the "token" header (or the "token" request parameter).
 */
package com.pelvovex.service.watchDogs.auth;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import cn.hutool.extra.spring.SpringUtil;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class UserTokenHelper {

	public static final String TOKEN = "token";

	private static byte[] secret() {
		return SpringUtil.getProperty("application.token.secret").getBytes(StandardCharsets.UTF_8);
	}

	public static String create(UserInfo userInfo) {
		return Jwts.builder()
				.setSubject(userInfo.getId())
				.claim("username", userInfo.getUsername())
				.setIssuedAt(new Date())
				.signWith(SignatureAlgorithm.HS256, secret())
				.compact();
	}

	public static String getToken(HttpServletRequest request) {
		String token = request.getHeader(TOKEN);
		return token == null || token.isEmpty() ? request.getParameter(TOKEN) : token;
	}

	/**
	 * 校验签名并取出用户ID，token无效时抛出异常
	 */
	public static String getUserId(String token) {
		return Jwts.parser().setSigningKey(secret()).parseClaimsJws(token).getBody().getSubject();
	}
}
