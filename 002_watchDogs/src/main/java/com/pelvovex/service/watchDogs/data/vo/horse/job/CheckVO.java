/*
 * Holds the srcMajorKey and targetMajorKey lists of strings and an integer keyType.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
@ToString
public class CheckVO {

    private List<String> srcMajorKey;

    private List<String> targetMajorKey;

    private Integer keyType;

}
