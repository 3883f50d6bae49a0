/*
 * Holds a job id, its batch, stream batch and check sizes, and its parallel, write and read
 * counts; build it with the builder or either constructor.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchSizeJobVo {

    private Long id;

    private Long batchSize;

    private Long streamBatchSize;

    private Long checkSize;

    private Integer parallelCount;

    private Integer writeCount;

    private Integer readCount;

}
