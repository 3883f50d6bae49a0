/*
 * Lombok @Data bean pairing a purpose and analysis time with a list of TermDefinition entries.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import java.util.List;
import lombok.Data;

@Data
public class ReportDescription {
    private String purpose;

    private String analysisTime;

    private List<TermDefinition> terms;
}
