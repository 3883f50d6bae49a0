/*
 * Labels assessment report categories with an integer code and a display name; the codes run 1, 2,
 * 4, 5, 6, so they cannot be derived from declaration order.
 */
package com.pelvovex.service.watchDogs.common.type;

public enum MigrationTypeEnum {
    // 统计表的各个对象数量
    MIGRATION_OBJECT_TYPE(1, "评估对象数量统计"),
    //大数据量表(未分区)
    MIGRATION_BIG_TABLE_TYPE(2, "大数据量表(未分区)"),

    //分区表
    MIGRATION_PARTITION_TYPE(4, "分区表"),
    //表空间
    MIGRATION_TABLE_SPACE_TYPE(5, "表空间"),
    //用户和角色
    USER_ROLE_TYPE(6, "用户和角色");

    MigrationTypeEnum(Integer type, String name) {
        this.type = type;
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    private Integer type;

    private String name;
}
