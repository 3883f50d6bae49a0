/*
 * Checks a user name and password (encrypted as AESUtils.encryptWeb gives it) against the hash of the
 * user kept in the support database.
 */
package com.pelvovex.service.watchDogs.auth;

import java.util.Collections;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class UserAuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String username = authentication.getName();
		String password = (String) authentication.getCredentials();
		// Looks the user up by name. The stored password is a hash, so PASSWORD_ENCODER.matches
		// takes the raw value first and the hash second.
		UserInfo userInfo = UserService.get(username);
		// A null password and a wrong one get the same exception and message, so the reply does
		// not say which part failed.
		if (password == null || !UserService.PASSWORD_ENCODER.matches(password, userInfo.getPassword())) {
			throw new BadCredentialsException("用户名或密码错误");
		}
		// The principal is the UserInfo, and the authority list is empty.
		return new UsernamePasswordAuthenticationToken(userInfo, password, Collections.emptyList());
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Accepts UsernamePasswordAuthenticationToken and its subclasses only.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
