/*
 * Envelope of one DI record without a message, posted as JSON: name, time of occurrence, type and
 * the record's fields object.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.util.Date;

import lombok.Data;

@Data
public class QX_DI2 {

    private String type;
    private String name;
    private Date occur_time;
    private Object fields;
}
