/*
 * Unchecked exception for a system-level failure that may carry its own response code;
 * ResultResponse.failed(SystemException) reports that code, or the generic error code when it is
 * null, together with the message.
 */
package com.pelvovex.service.watchDogs.common.exception;

public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Integer code;

    public SystemException(String message) {
        super(message);
        this.code = null;
    }

    public SystemException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
