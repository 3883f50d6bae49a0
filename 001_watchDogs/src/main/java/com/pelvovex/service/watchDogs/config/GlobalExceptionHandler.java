/*
 * Answers the exceptions the services throw for the user with the program's own result body:
 * a ServiceException's message is the text shown to the user, a SystemException carries its code.
 */
package com.pelvovex.service.watchDogs.config;

import com.pelvovex.service.watchDogs.common.entity.ResultResponse;
import com.pelvovex.service.watchDogs.common.exception.ServiceException;
import com.pelvovex.service.watchDogs.common.exception.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(ServiceException.class)
    public ResultResponse<?> serviceException(ServiceException e) {
        log.warn("业务异常: {}", e.getMessage());
        return ResultResponse.failed(e.getMessage());
    }

    @ExceptionHandler(SystemException.class)
    public ResultResponse<?> systemException(SystemException e) {
        log.error("系统异常: {}", e.getMessage(), e);
        return ResultResponse.failed(e);
    }
}
