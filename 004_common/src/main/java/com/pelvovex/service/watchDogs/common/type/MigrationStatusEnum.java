/*
 * Gives each assessment state an integer code from 1 to 5 through getType; the codes are explicit,
 * so reordering the constants leaves them unchanged.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum MigrationStatusEnum {

    // 待评估
    ASSESSMENT_NOT_COMPLETE(1),
    // 评估中
    ASSESSMENT_ING(2),
    // 评估完成
    ASSESSMENT_COMPLETE(3),
    // 评估错误
    ASSESSMENT_ERROR(4),

    // 评估取消
    ASSESSMENT_CANCEL(5);

    MigrationStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    private Integer type;
}
