/*
 * Answers a request to a protected path that carries no valid login token.
 */
package com.pelvovex.service.watchDogs.auth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;

public class UserNotLoginHandler implements AuthenticationEntryPoint {

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
		// Replies 401 with a JSON body carrying the TOKEN_ERROR result code from RequestCodeEnum.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setContentType("application/json");
		// The encoding must be set before getWriter is called, or the writer keeps the default
		// charset and non-ASCII text in the body is garbled.
		response.setCharacterEncoding("utf-8");
		response.getWriter().print(ResultResponse.define(RequestCodeEnum.TOKEN_ERROR).toString());
	}
}
