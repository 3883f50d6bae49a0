/*
 * Catalogues database error codes, held as strings such as "E12008", together with descriptions.
 * It offers lookup by code and a list of every code.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum WarnCodeEnum {

    //MYSQL已存在同名或相同定义的索引时，发生该错误码异常
    E12008("E12008" ,"MYSQL已存在同名或相同定义的索引时，发生该错误码异常"),

    //MYSQL已存在这样的主键或唯一值键约束时，发生该错误码异常
    E21060("E21060", "MYSQL已存在这样的主键或唯一值键约束时，发生该错误码异常");


    private final String code;
    private final String desc;



    /**
     * Uses exact, case-sensitive equals on the stored code. For example, "e12008" finds nothing. A
     * null or unknown code returns null.
     */
    public static WarnCodeEnum getByCode(String code) {
        for (WarnCodeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Builds a new list in declaration order on each call, here ["E12008", "E21060"].
     */
    public static List<String> getCodes() {
        return Arrays.stream(WarnCodeEnum.values())
                .map(WarnCodeEnum::getCode)
                .collect(Collectors.toList());
    }

    WarnCodeEnum( String code, String desc) {
        this.code = code;
        this.desc = desc;
    }


    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
