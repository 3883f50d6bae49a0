/*
 * Unchecked exception for a business rule or service step that failed; its message is the text
 * shown to the user.
 */
package com.pelvovex.service.watchDogs.common.exception;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }
}
