/*
 * Builds JSON response bodies as an ordered map. Every constructor first writes code and message,
 * taken from a RequestCodeEnum or given directly, then copies the request id from the current
 * thread's SLF4J MDC. The constructors that carry data finally store the payload under "data" or
 * under a key the caller chooses. The static success, failed and define factories wrap these
 * constructors, and toString serializes the map with fastjson, so insertion order decides the key
 * order in the output.
 */
package com.pelvovex.service.watchDogs.common.entity;

import com.alibaba.fastjson.JSON;
import com.pelvovex.service.watchDogs.common.exception.SystemException;
import com.pelvovex.service.watchDogs.common.type.RequestCodeEnum;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.slf4j.MDC;

/**
 * Extending LinkedHashMap lets callers put extra keys freely and keeps every key in insertion
 * order when the map is serialized.
 */
public class ResultResponse<T> extends LinkedHashMap<String, Object> {

    /**
     * 用于标记序列化。
     */
    private static final long serialVersionUID = -2746096075868445005L;

    protected static final String CODE = "code";

    protected static final String MSG = "message";

    protected static final String REQUESTID = "requestId";

    protected static final String DATA = "data";

    /**
     * Records the key most recently passed to setData; storing data under a new key leaves any
     * earlier data entry in the map.
     */
    protected String dataKey = DATA;

    public ResultResponse(RequestCodeEnum codeEnum) {
        this.setCode(codeEnum.getCode());
        this.setMsg(codeEnum.getMsg());
        this.setRequestId();
    }

    public ResultResponse(int code, String msg) {
        this.setCode(code);
        this.setMsg(msg);
        this.setRequestId();
    }

    /**
     * Defaults to RequestCodeEnum.UNKNOWN, so a bare instance still has a code and a message.
     */
    public ResultResponse() {
        this(RequestCodeEnum.UNKNOWN);
    }

    public ResultResponse(RequestCodeEnum codeEnum, T data) {
        this(codeEnum);
        this.setData(data);
    }

    public ResultResponse(RequestCodeEnum codeEnum, String dataKey, T data) {
        this(codeEnum);
        this.setData(dataKey, data);
    }

    public static ResultResponse success() {
        return new ResultResponse(RequestCodeEnum.SUCCESS);
    }

    public static <T> ResultResponse<T> success(T data) {
        return new ResultResponse(RequestCodeEnum.SUCCESS, data);
    }

    public static <T> ResultResponse<T> success(String key, T data) {
        return new ResultResponse(RequestCodeEnum.SUCCESS, key, data);
    }

    public static ResultResponse failed() {
        return new ResultResponse(RequestCodeEnum.ERROR);
    }

    public static ResultResponse failed(String msg) {
        return new ResultResponse(RequestCodeEnum.ERROR.getCode(), msg);
    }

    public static ResultResponse failed(SystemException e) {
        // A SystemException without its own code is reported with the generic ERROR code, and its
        // message is kept.
        int code = Objects.nonNull(e.getCode()) ? e.getCode() : RequestCodeEnum.ERROR.getCode();
        return new ResultResponse(code, e.getMessage());
    }

    public static ResultResponse define(Integer code, String msg) {
        return new ResultResponse(code, msg);
    }

    public static ResultResponse define(RequestCodeEnum codeEnum) {
        return new ResultResponse(codeEnum);
    }

    public static <T> ResultResponse<T> define(RequestCodeEnum codeEnum, String key, T data) {
        return new ResultResponse(codeEnum, key, data);
    }

    public static <T> ResultResponse<T> define(RequestCodeEnum codeEnum, T data) {
        return new ResultResponse(codeEnum, data);
    }

    public ResultResponse define() {
        return this;
    }


    public int getCode() {
        // Parses the text of the stored value, so it works whether code was stored as a number or
        // as a numeric string; every constructor sets code before it can be read.
        return Integer.valueOf(this.get(CODE).toString());
    }

    public void setCode(int code) {
        this.put(CODE, code);
    }

    public String getMsg() {
        return this.get(MSG).toString();
    }

    public void setMsg(String msg) {
        this.put(MSG, msg);
    }

    public void setRequestId() {
        // The key is added only when the current thread's MDC holds a requestId, so responses
        // built outside such a request have no requestId key.
        Object obj = MDC.get(REQUESTID);
        if (obj != null) {
            this.put(REQUESTID, obj.toString());
        }
    }

    public void setData(T data) {
        this.setData(DATA, data);
    }

    public void setData(String dataKey, T data) {
        this.dataKey = dataKey;
        this.put(dataKey, data);
    }


    public boolean isSucceeded() {
        return RequestCodeEnum.SUCCESS.getCode() == this.getCode();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
