/*
 * Request object that sets a job's parallelism: the task count must be at least 1, and the read
 * and write thread counts must each be 1 to 10, with all fields required.
 */
package com.pelvovex.service.watchDogs.data.vo.horse.job;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies a builder and both constructors, and none of them run the constraints, which
 * apply only when a validator checks the object.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParallelCountJobVo {
    @NotNull(message = "任务ID不能为空")
    private Long id;

    @NotNull(message = "并行任务数不能为空")
    @Min(value = 1,message = "最小值不能小于1")
    private Integer parallelCount;

    @NotNull(message = "写线程数不能为空")
    @Min(value = 1,message = "最小写线程数不能小于1")
    @Max(value = 10,message = "最大写线程数不能大于10")
    private Integer writeCount;

    @NotNull(message = "读线程数不能为空")
    @Min(value = 1,message = "最小读线程数不能小于1")
    @Max(value = 10,message = "最大读线程数不能大于10")
    private Integer readCount;
}
