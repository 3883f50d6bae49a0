/*
 * Holds the id of the user of the current request for the thread that serves it. The
 * authentication filter sets it from the token and removes it when the request ends; services
 * read it with get(), which is null outside a request.
 */
package com.pelvovex.service.watchDogs.common.util;

public class UserThreadLocal {

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

    public static void set(Long userId) {
        USER_ID.set(userId);
    }

    public static Long get() {
        return USER_ID.get();
    }

    public static void remove() {
        USER_ID.remove();
    }
}
