/*
 * Pairs an id with a list of schema names, with Lombok supplying getters, setters and equality.
 */
package com.pelvovex.service.watchDogs.data.dto.monkey;

import lombok.Data;

import java.util.List;

/**
 * @ClassName MoAssessmentSchenmaInfoDTO
 * @Description 真题库部分DTO
 **/

@Data
public class MoAssessmentSchenmaInfoDTO {
    private Long id;
    private List<String> schemaList;
}
