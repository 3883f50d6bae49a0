/*
 * Lists request result codes with English messages. SUCCESS is 0 and UNKNOWN is negative; the
 * others group by hundreds: 2xx data errors, 3xx user and permission errors, 5xx system,
 * parameter, signature and token errors.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum RequestCodeEnum {
    UNKNOWN(-200,"unknown"),

    SUCCESS(0,"success"),

    ERROR(500,"system error"),

    DATA_TYPE_ERROR(203,"data type error"),

    DATA_NOT_EXIST(204,"data not exist"),

    DATA_EXIST(205, "data already exists"),

    DATA_TOO_MANY(206, "found too many data"),

    USER_NOT_EXIST(301,"user not exist"),

    USER_NOT_BELONG_ORG(303,"this user does not belong to the organization"),

    NO_PERMISSION(302,"no permission"),

    PARAM_ERR(502,"params error"),

    PARAM_NULL(503,"params is null"),

    DATA_ERROR(504,"system data error"),

    SIGN_NULL(505,"sign is null"),

    SIGN_ERROR(506,"sign error"),

    SIGN_KEY_ERROR(507,"sign key error"),

    TOKEN_ERROR(508,"token error");

    /**
     * There is no lookup by code. A constant is picked by name, and its code and message are read
     * through the getters.
     */
    private int code;
    private String msg;

    public int getCode(){
        return code;
    }

    public String getMsg() {
        return msg;
    }

    RequestCodeEnum(int code,String msg){
        this.code=code;
        this.msg=msg;
    }
}
