/*
 * Carries the job id and job object id alongside the inherited event fields.
 */
package com.pelvovex.service.watchDogs.service.config.logback;

import lombok.Data;

@Data
public class ExpLogbackEventContent extends LogbackEventContent {
    private Long jobId;
    private Long jobObjId;
}
