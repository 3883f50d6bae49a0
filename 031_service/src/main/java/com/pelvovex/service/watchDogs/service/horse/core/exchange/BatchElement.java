/*
 * One batch queued from a reader to the writers: the rows (arg1), the handler that writes them to
 * the target and returns the number of rows written, the table mapping text the count is booked
 * under, and the batch's size in bytes.
 */
package com.pelvovex.service.watchDogs.service.horse.core.exchange;

import com.pelvovex.service.watchDogs.data.common.provider.write.WriterBatchDbData;

import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchElement {

    /**
     * 表映射关系: srcSchema.srcTable --> tgtSchema.tgtTable
     */
    private String tableNameMapString;

    /**
     * 批次数据大小(字节)
     */
    private long byteSize;

    /**
     * 写入处理器, 入参为arg1, 返回写入条数
     */
    private Function<WriterBatchDbData, Long> handler;

    /**
     * 批次数据
     */
    private WriterBatchDbData arg1;

}
