/*
 * One SLF4J MDC key and its value (for example the "LogUuid" key with a task id), which
 * LoggingRunnable puts into the MDC for the time it runs.
 */
package com.pelvovex.service.watchDogs.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MdcKeyValue {

    private String mdcKey;

    private String mdcValue;
}
