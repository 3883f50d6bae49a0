/*
 * Names the object categories a migration covers, from schemas and tables through keys, routines
 * and large or partitioned tables; each type string equals the constant's own name.
 */
package com.pelvovex.service.watchDogs.common.type;

/**
 * 迁移
 */
public enum MigrationEnum {

    SCHEMA("SCHEMA"),

    TABLE("TABLE"),

    PRIMARY_KEY("PRIMARY_KEY"),

    UNIQUE_KEY("UNIQUE_KEY"),

    FOREIGN_KEY("FOREIGN_KEY"),

    INDEX("INDEX"),

    COMMENT_TYPE("COMMENT_TYPE"),

    CONSTRAINT("CONSTRAINT"),

    PROCEDURE("PROCEDURE"),

    FUNCTION("FUNCTION"),

    VIEW("VIEW"),

    TRIGGER("TRIGGER"),

    EVENT("EVENT"),

    BIG_COLUMN("BIG_COLUMN"),

    BIG_TABLE("BIG_TABLE"),

    PARTITION_TABLE("PARTITION_TABLE");

    MigrationEnum(String type) {
        this.type = type;
    }

    private String type;
}
