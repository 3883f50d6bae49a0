/*
 * Names the kinds of database objects an assessment covers; each kind carries a Chinese
 * description that getDescription returns for display.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum AssessmentModuleEnum {
    SCHEMA_INFO("schema信息"),
    TABLE("表"),
    VIEW("视图"),
    FUNCTION("函数"),
    PROCEDURE("存储过程"),
    BIG_TABLE("大表"),
    TRIGGER("触发器"),
    EVENT("事件"),
    PARTITION("分区"),
    USER("用户"),
    ROLE("角色"),
    SEQUENCE("序列"),
    TABLE_SPACE("表空间"),
    OTHER_OBJECTS("其他对象");

    private final String description;

    AssessmentModuleEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
