/*
 * Holds one object's export settings, linking an export (expId) to an object (objId); Lombok's
 * @Data generates accessors, equals, hashCode and toString.
 */
package com.pelvovex.service.watchDogs.data.vo.expt;

import lombok.Data;

@Data
public class DispositionVO {

    private Long id;

    private Long expId;

    private Long objId;

    private Integer expMode;

    private String expSql;

    private String goalPath;

    private String expSchemaName;

    private String expObjectName;

    private Integer docSliceSize;

    private Integer identification;

}
