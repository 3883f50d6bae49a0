/*
 * Maps stored job status codes 0 to 5 to constants with a remark text; Lombok's @Getter supplies
 * getStatus and getRemark.
 */
package com.pelvovex.service.watchDogs.common.type;

import java.util.Objects;

import lombok.Getter;

@Getter
public enum JobStatusEnum {
    NO_STARTED(0, "未开始"),
    SUCCESS(1, "执行成功"),
    FAIL(2, "执行失败"),
    IN_PROGRESS(3, "执行中"),
    WARNING(4, "警告"),
    WAITING(5, "等待中"),

    ;

    /**
     * Scans values() with Objects.equals, so a null or unknown code such as 6 matches nothing and
     * returns null.
     */
    public static JobStatusEnum getEnumByStatus(Integer status) {
        for (JobStatusEnum jobStatusEnum : values()) {
            if (Objects.equals(jobStatusEnum.getStatus(), status)) {
                return jobStatusEnum;
            }
        }
        return null;
    }

    JobStatusEnum(Integer status, String remark) {
        this.status = status;
        this.remark = remark;
    }


    private final Integer status;
    private final String remark;

}
