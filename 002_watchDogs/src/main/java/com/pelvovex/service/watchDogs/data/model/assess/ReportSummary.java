/*
 * Lombok @Data bean of five headline figures, all held as strings rather than numbers.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class ReportSummary {

    private String objectScale;

    private String spaceUsed;

    private String compatibilityRate;

    private String rewriteWorkload;

    private String estimatedTime;
}
