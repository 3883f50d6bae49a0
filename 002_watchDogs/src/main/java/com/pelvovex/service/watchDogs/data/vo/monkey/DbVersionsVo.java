/*
 * One row of the database version (DB hub) list: the version's own columns plus the display name
 * of its CPU type.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey;

import com.pelvovex.service.watchDogs.data.model.MoDbHub;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DbVersionsVo extends MoDbHub {

    // cpu类型名称
    private String cpuTypeName;
}
