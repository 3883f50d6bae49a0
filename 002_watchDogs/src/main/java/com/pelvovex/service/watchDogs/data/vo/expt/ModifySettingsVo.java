/*
 * Carries an object's export setting changes with a buttonType; objId is a String here, unlike the
 * Long used in the other VOs.
 */
package com.pelvovex.service.watchDogs.data.vo.expt;

import lombok.Data;

@Data
public class ModifySettingsVo {

    private Long id;

    private Long expId;

    private String objId;

    private String expSchemaName;

    private String expObjectName;

    private String buttonType;

    private String goalPath;

}
