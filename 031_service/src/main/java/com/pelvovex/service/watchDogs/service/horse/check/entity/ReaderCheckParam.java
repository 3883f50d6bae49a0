/*
 * Carries the settings for a reader check task as a TaskParam; Lombok generates accessors, equals,
 * hashCode, toString and a builder for every field.
 */
package com.pelvovex.service.watchDogs.service.horse.check.entity;

import com.pelvovex.service.watchDogs.common.entity.MdcKeyValue;
import com.pelvovex.service.watchDogs.common.entity.database.DataSourceProperties;
import com.pelvovex.service.watchDogs.service.horse.check.exchange.CheckChannel;
import com.pelvovex.service.watchDogs.service.horse.core.task.TaskParam;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The builder needs the all-args constructor, because an explicit no-args constructor stops Lombok
 * from generating one on its own.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReaderCheckParam implements TaskParam {

    private MdcKeyValue mdcKeyValue;

    /**
     * Boxed Boolean defaults to null, so unboxing it unchecked throws NullPointerException.
     */
    private Boolean src;

    private CheckChannel checkChannel;

    private DataSourceProperties dataSourceProperties;

    private List<String> columnDescriptions;

    private List<String> column;

    private Long checkSize;

    private String shemaName;

    private String tableName;

    private Long hoJobTmpTaskId;

    private Long souLong;

    private List<Integer> randNum;

    private Boolean type;
}
