/*
 * Holds one difficulty level with its person-day estimate, kept as BigDecimal so fractional days
 * stay exact.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.assessment;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DifficultyMigrationVo {

    @ApiModelProperty("难度等级")
    private String difficultyLevel;

    @ApiModelProperty("人天")
    private BigDecimal manDays;
}
