/*
 * Groups a MoResource, a MoDbActualDetail and an SSH service object, assembled through Lombok's
 * builder.
 */
package com.pelvovex.service.watchDogs.data.dto.monkey;

import com.pelvovex.service.watchDogs.data.model.MoDbActualDetail;
import com.pelvovex.service.watchDogs.data.model.MoResource;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MoSshResourceDetailDTO {
    private MoResource moResource;
    private MoDbActualDetail moDbActualDetail;
    /**
     * Typed as Object, so callers must cast it before use.
     */
    private Object sshService;
}
