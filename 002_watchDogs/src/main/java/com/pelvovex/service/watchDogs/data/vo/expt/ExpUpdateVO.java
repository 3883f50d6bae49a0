/*
 * Pairs an id with a list of export ids; @Data generates accessors.
 */
package com.pelvovex.service.watchDogs.data.vo.expt;

import java.util.List;

import lombok.Data;

@Data
public class ExpUpdateVO {

    private Long id;

    private List<Long> exptId;

}
