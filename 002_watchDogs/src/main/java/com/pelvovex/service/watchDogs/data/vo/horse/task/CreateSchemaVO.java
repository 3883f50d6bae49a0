/*
 * Single-name form that pairs a jobId with one destSchemaName, with Lombok generating the
 * accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task;

import lombok.Data;

@Data
public class CreateSchemaVO {

    private Long jobId;

    private String destSchemaName;
}
