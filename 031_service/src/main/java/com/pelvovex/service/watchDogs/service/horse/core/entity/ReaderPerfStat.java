/*
 * Keeps a reader's record total, failure count and byte count, and prints only the byte size and
 * the total.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import cn.hutool.core.io.unit.DataSizeUtil;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReaderPerfStat extends PrintablePerfStat {
    private long total;
    private long failure;
    private long bytes;


    public String getPrintableString() {
        StringBuilder sb = new StringBuilder();
        // DataSizeUtil.format shows the raw byte count in a readable unit such as KB or MB.
        sb.append("总读取记录大小: \t").append(DataSizeUtil.format(bytes)).append("\n");
        sb.append("总条数: \t").append(total).append("\n");
        return sb.toString();
    }
}
