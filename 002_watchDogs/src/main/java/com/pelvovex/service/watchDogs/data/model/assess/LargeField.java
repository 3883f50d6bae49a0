/*
 * One large field of a table listed in the assessment report.
 */
package com.pelvovex.service.watchDogs.data.model.assess;

import lombok.Data;

@Data
public class LargeField {
}
