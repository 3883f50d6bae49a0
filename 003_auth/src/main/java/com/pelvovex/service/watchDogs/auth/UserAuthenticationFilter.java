/*
 * Reads the login token of each request: a valid token of a signed-in user authenticates the
 * request, makes the user's id the current user (UserThreadLocal) and hands it to the controllers as
 * the "userId" request parameter.
 */
package com.pelvovex.service.watchDogs.auth;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

import com.pelvovex.service.watchDogs.common.util.UserThreadLocal;

public class UserAuthenticationFilter extends OncePerRequestFilter {

	private static final Logger log = LoggerFactory.getLogger(UserAuthenticationFilter.class);

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		// The token comes from the header, or from the request parameter when the header is
		// missing or empty.
		String token = UserTokenHelper.getToken(request);
		UserInfo userInfo = null;
		if (token != null && !token.isEmpty()) {
			try {
				// getUserId checks the signature and throws on a bad token. The exception is only
				// logged, and the request carries on unauthenticated.
				userInfo = UserLoginCache.get(UserTokenHelper.getUserId(token));
			} catch (Exception e) {
				log.warn("token校验失败: {}", e.getMessage());
			}
		}
		// With no token, a bad token, or no user in the login cache, the request passes on
		// unchanged and without authentication.
		if (userInfo == null) {
			chain.doFilter(request, response);
			return;
		}
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(userInfo, null, Collections.emptyList()));
		// The cached id is text, and Long.valueOf needs it to be a decimal number. This line is
		// outside the try above.
		UserThreadLocal.set(Long.valueOf(userInfo.getId()));
		try {
			chain.doFilter(new UserIdRequest(request, userInfo.getId()), response);
		} finally {
			UserThreadLocal.remove();
			SecurityContextHolder.clearContext();
		}
	}

	private static class UserIdRequest extends HttpServletRequestWrapper {

		private final Map<String, String[]> params;

		UserIdRequest(HttpServletRequest request, String userId) {
			super(request);
			// The original parameter map is copied into a HashMap before userId is added. Putting
			// userId replaces any value the client sent under that name.
			params = new HashMap<>(request.getParameterMap());
			params.put("userId", new String[]{userId});
		}

		@Override
		public String getParameter(String name) {
			String[] values = params.get(name);
			// Only the first value is returned, as the servlet API does for a parameter with
			// several values.
			return values == null ? null : values[0];
		}

		@Override
		public Map<String, String[]> getParameterMap() {
			return Collections.unmodifiableMap(params);
		}

		@Override
		public java.util.Enumeration<String> getParameterNames() {
			return Collections.enumeration(params.keySet());
		}

		@Override
		public String[] getParameterValues(String name) {
			return params.get(name);
		}
	}
}
