/*
 * Carries one table's id, name and restore settings as a Lombok data object with generated
 * accessors, equality, a builder and both constructors.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HiJobTmpTagTableVO {

    private Long id;

    private String name;

    //还原表的方式
    private String execMode;

    private String execSql;

    private Integer restoreThreadCount;

    private Integer restoreThreadDataCount;

}
