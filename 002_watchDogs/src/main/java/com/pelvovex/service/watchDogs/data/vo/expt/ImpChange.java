/*
 * Holds target schema and object names for one import object.
 */
package com.pelvovex.service.watchDogs.data.vo.expt;

import lombok.Data;

@Data
public class ImpChange {

    private Long id;

    private Long objId;

    private String impSchemaName;

    private String impObjectName;
}
