/*
 * Adds two Long counts, objectCount and tagCount, to the fields inherited from HoJobTmp.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.metaData;

import com.pelvovex.service.watchDogs.data.model.HoJobTmp;
import lombok.Data;

@Data
public class SchemaListVO extends HoJobTmp {

    private Long objectCount;

    private Long tagCount;
}
