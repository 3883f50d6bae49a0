/*
 * The signed-in user kept in the login cache: the user's id (as text, the cache key and the token's
 * subject), name and stored password.
 */
package com.pelvovex.service.watchDogs.auth;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String username;

	private String password;
}
