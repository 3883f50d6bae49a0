/*
 * Envelope of one collaborative alarm posted as JSON, holding the alarm's fields.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.Data;

@Data
public class QX_Warning {

    private QX_Fields fields;
}
