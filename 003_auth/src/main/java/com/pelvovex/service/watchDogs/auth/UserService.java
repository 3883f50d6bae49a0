/*
 * Handles login. It loads the user by name through RaUserServiceImpl, taken from the Spring
 * context, and checks the password with a UserAuthenticationProvider. On success it issues a token
 * through UserTokenHelper and caches the UserInfo under the user id. PASSWORD_ENCODER writes
 * "{bcrypt}"-prefixed hashes, and for stored values without a known prefix it falls back to plain
 * comparison.
 */
package com.pelvovex.service.watchDogs.auth;

import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.LoginResVo;
import com.pelvovex.service.watchDogs.data.vo.rabbit.user.UserVo;
import com.pelvovex.service.watchDogs.service.rabbit.RaUserServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.StringUtils;

import java.util.Collections;

public class UserService {

	private static final Logger log = LoggerFactory.getLogger(UserService.class);
	/**
	 * Created directly with new, so this is a separate instance from the provider bean declared in
	 * MyAuthenticationConfigurer.
	 */
	private static final UserAuthenticationProvider userAuthenticationProvider = new UserAuthenticationProvider();

	/**
	 * 用户密码（AESUtils.encryptWeb 的结果）以加盐的 bcrypt 摘要存储，形如 "{bcrypt}..."；
	 * 此前按加密串原样存储的密码仍可比对
	 */
	public static final PasswordEncoder PASSWORD_ENCODER = passwordEncoder();

	private static PasswordEncoder passwordEncoder() {
		// encode() always hashes with bcrypt and adds the "{bcrypt}" prefix, while matches()
		// chooses the encoder from the "{id}" prefix of the stored value.
		DelegatingPasswordEncoder encoder = new DelegatingPasswordEncoder("bcrypt", Collections.singletonMap("bcrypt", new BCryptPasswordEncoder()));
		// A stored value with no recognised prefix is compared by plain equality instead of
		// causing an exception, so a stored "abc" matches a raw "abc".
		encoder.setDefaultPasswordEncoderForMatches(NoOpPasswordEncoder.getInstance());
		return encoder;
	}
	
	/**
	 * 登录
	 */
	public static ResultResponse<?> login(UserVo loginVo) {
		// 获取登录的用户名、密码，查询数据库并验证
		UserInfo userInfo;
		// A failed lookup returns the exception's own message, which is either the empty-username
		// message or the wrong-credentials message.
		try {
			// 根据用户名获取密码
			userInfo = get(loginVo.getUsername());
		}catch(Exception e) {
			return new ResultResponse(RequestCodeEnum.ERROR.getCode(), e.getMessage());
		}
		// 验证用户名和密码是否正确
		try {
			// 生成由用户名密码构建的登录授权
			UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(loginVo.getUsername(),
					loginVo.getPassword());
			// 验证用户名和密码
			userAuthenticationProvider.authenticate(authentication);
		} catch (Exception e) {
			// Every authentication failure is reported with the same generic message, whatever its
			// cause.
			return new ResultResponse(RequestCodeEnum.ERROR.getCode(), "用户名或密码错误");
		}
		// 构建token
		String token = UserTokenHelper.create(userInfo);
		// 放缓存一份
		UserLoginCache.add(userInfo.getId(), userInfo);
		// 生成LoginResVo
		LoginResVo loginResVo = LoginResVo.builder()
				.type("admin".equals(loginVo.getUsername())?1:2)
				.token(token)
				.build();
		// 正常登录返回loginResVo
		return ResultResponse.success(loginResVo);
	}
	
	/**
	 * 根据用户名获取用户密码
	 * @param username
	 * @return
	 */
	public static UserInfo get(String username) {
		RaUserServiceImpl raUserService = SpringUtil.getBean(RaUserServiceImpl.class);
		// The RaUser is read from the "data" entry of the lookup result, and a missing entry gives
		// null.
		RaUser raUser = (RaUser) raUserService.getByUserName(username).get("data");
		if (raUser == null) {
			// An unknown username gets the same message as a wrong password.
			throw new RuntimeException("用户名或密码错误");
		}
		if(StringUtils.isEmpty(username)) {
			throw new RuntimeException("登录失败，用户名不可为空");
		}
		// 登录用户的信息，从数据库获取
		UserInfo userInfo = new UserInfo();
		// The numeric id is stored as a string, and this string is the cache key used at login and
		// at logout.
		userInfo.setId(Long.toString(raUser.getId()));
		userInfo.setUsername(username);
		userInfo.setPassword(raUser.getRaPassword());
		return userInfo;
	}
	
}
