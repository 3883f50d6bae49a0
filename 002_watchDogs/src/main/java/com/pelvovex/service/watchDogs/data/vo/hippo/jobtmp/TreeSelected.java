/*
 * Plain Lombok value holder pairing a job id with a list of ids, built by builder or constructor.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.jobtmp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TreeSelected {

    private Long jobId;

    private List<Long> idList;
}
