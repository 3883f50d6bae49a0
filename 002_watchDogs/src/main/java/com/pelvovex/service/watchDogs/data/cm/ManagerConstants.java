/*
 * Static string keys for the logged-in user's attributes and the OS type, and a second group of
 * key strings with matching integer codes 1 to 4.
 */
package com.pelvovex.service.watchDogs.data.cm;

public class ManagerConstants {
    public static final String LOGIN_USER      = "LOGIN_USER";
    public static final String LOGIN_USER_ID   = "LOGIN_USER_ID";
    public static final String LOGIN_USER_ROLE = "LOGIN_USER_ROLE";
    public static final String LOGIN_USER_EXPIRE_TIME = "LOGIN_USER_EXPIRE_TIME";
    /**
     * The stored key is LOGIN_CUSER, without an underscore, so lookups must go through this
     * constant rather than its spelled-out name.
     */
    public static final String LOGIN_C_USER    = "LOGIN_CUSER";
    public static final String OS_TYPE         = "OS_TYPE";

    public static final String KEY_SYS_PWD    = "<SYS_PWD_KEY>";
    public static final String KEY_RM_USER    = "<RM_USER_KEY>";
    public static final String KEY_RM_PWD     = "<RM_PWD_KEY>";
    public static final String KEY_EMAIL_PWD  = "<EMAIL_PWD_KEY>";

    /**
     * Codes 1 to 4 follow the order of the four KEY_ constants above, but nothing in the class
     * links each code to its key.
     */
    public static final int ENCRYPT_SYS_PWD   = 1;
    public static final int ENCRYPT_RM_USER   = 2;
    public static final int ENCRYPT_RM_PWD    = 3;
    public static final int ENCRYPT_EMAIL_PWD = 4;
}
