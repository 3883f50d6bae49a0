/*
 * Argument checks that fail fast: checkArgument throws IllegalArgumentException with the given
 * message when the condition is false, checkNotNull throws NullPointerException naming the value
 * when it is null and otherwise hands it back.
 */
package com.pelvovex.service.watchDogs.common.util;

public class ExamineUtils {

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static <T> T checkNotNull(T reference, String name) {
        if (reference == null) {
            throw new NullPointerException(name + " can not be null.");
        }
        return reference;
    }
}
