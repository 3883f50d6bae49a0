/*
 * Answers a logout request with a JSON ResultResponse. It reads the token from the request,
 * derives the user id from that token, and removes the cache entry for that id, so later cache
 * lookups for the user miss. Any failure in these steps is logged and turned into an error body
 * with the message "注销失败！".
 */
package com.pelvovex.service.watchDogs.auth;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;
import com.pelvovex.service.watchDogs.common.util.ObjectUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class UserLogoutSuccessHandler implements LogoutSuccessHandler {

	private static final Logger log = LoggerFactory.getLogger(UserLogoutSuccessHandler.class);
	
	@Override  
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {  
		String result = "";
		try {
			// An exception thrown while reading or parsing the token lands in the catch below, so
			// it produces the error JSON instead of propagating.
			String token = UserTokenHelper.getToken(request);
			String userId = UserTokenHelper.getUserId(token);
			// 退出时删除缓存信息，解析token可以得到用户userId
			UserLoginCache.remove(userId);
			// 返回json形式的注销结果信息  
			result = ObjectUtils.toJson(ResultResponse.success()); 
		}catch(Exception e) {
			log.error(e.getMessage(),e);
			result = ObjectUtils.toJson(new ResultResponse(RequestCodeEnum.ERROR.getCode(),"注销失败！"));
		}
        // 设置状态码为 200
        response.setStatus(HttpServletResponse.SC_OK);  
        // 设置brower端的contentType    
        response.setContentType("application/json");  
        // 设置brower端使用utf-8编码  
        response.setCharacterEncoding("utf-8");
        response.getWriter().print(result);
    }  
}
