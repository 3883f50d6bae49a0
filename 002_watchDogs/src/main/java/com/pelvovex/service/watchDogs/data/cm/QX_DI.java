/*
 * Envelope of one DI record posted as JSON: name, message, time of occurrence, type and the
 * record's fields object.
 */
package com.pelvovex.service.watchDogs.data.cm;

import java.util.Date;

import lombok.Data;

@Data
public class QX_DI {

    private String type;
    private String name;
    private String message;
    private Date occur_time;
    private Object fields;
}
