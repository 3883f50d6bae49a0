/*
 * Lombok data holder that pairs a jobId with a list of destSchemaName strings.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.task;

import lombok.Data;

import java.util.List;

@Data
public class CreateSchemaListVO {

    private Long jobId;

    private List<String> destSchemaNameList;
}
