/*
 * Describes one incompatible database object as a numbered row with type, name and details.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class IncompatibleObject {
    private Integer index;
    private String objectType;
    private String objectName;
    private String incompatibilityDetails;
}
