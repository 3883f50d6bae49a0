/*
 * One term explained in the assessment report, as the term and what it means.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TermDefinition {

    private String term;
    private String definition;
}
