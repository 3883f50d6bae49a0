/*
 * Static wrapper over CacheManager that stores a UserInfo under a key for one day and renews that
 * day each time a read finds it.
 */
package com.pelvovex.service.watchDogs.auth;

import com.pelvovex.service.watchDogs.common.entity.CacheManager;

public class UserLoginCache {
	
	/**
	 * 登录信息放到缓存中，key可以为userId或token
	 * @param key
	 * @param userInfo
	 */
	public static void add(String key, UserInfo userInfo) {
		// 以key存缓存一份，有效期一天
		CacheManager.set(key, userInfo, 86400000L);
	}
	
	public static UserInfo get(String key) {
		UserInfo userInfo = (UserInfo) CacheManager.get(key);
		if(userInfo != null) {
			// 每次获取时刷新
			add(userInfo.getId(), userInfo);
		}
		return userInfo;
	}
	
	public static void remove(String key) {
		CacheManager.remove(key);
	}
}
