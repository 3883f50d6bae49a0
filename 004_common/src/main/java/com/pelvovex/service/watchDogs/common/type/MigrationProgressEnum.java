/*
 * Numbers the steps of an assessment from 1 to 4, read through getType.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum MigrationProgressEnum {
    // 连接上评估库
    LINK_DB(1),
    // 选择评估schema
    SELECT_SCHEMA(2),
    // 评估中
    ASSESSMENT(3),
    // 评估完成
    ASSESSMENT_FINISH(4);

    MigrationProgressEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    private Integer type;
}
