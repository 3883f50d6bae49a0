/*
 * Adds an assessmentId to HoJob; Lombok's generated equals, hashCode and toString leave out the
 * inherited HoJob fields by default.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import com.pelvovex.service.watchDogs.data.model.HoJob;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class CreateJobVo extends HoJob {

    @ApiModelProperty("评估id")
    private Long assessmentId;

}
