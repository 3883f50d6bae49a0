/*
 * Turns per-table read and write counts from a comparison run into readable text, one block per
 * table.
 */
package com.pelvovex.service.watchDogs.service.horse.core.entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComparePerfStat extends PrintablePerfStat {
    private Map<String, Long> readMap;
    private Map<String, Long> writeMap;


    public String getPrintableString() {
        StringBuilder sb = new StringBuilder();
        // Only readMap decides which tables are printed, so a table that appears only in writeMap
        // never shows up.
        if (readMap.size() > 0) {
            for (Map.Entry<String, Long> entry : readMap.entrySet()) {
                String tableMapName = entry.getKey();
                Long tableReadTotal = entry.getValue();
                // A table with no write entry counts as zero written, so failures are reads minus
                // writes; for example, 100 read and 97 written prints 3 failures.
                Long tableWriteTotal = writeMap.getOrDefault(tableMapName, 0L);
                sb.append("迁移表: ").append(tableMapName).append("\n");
                sb.append("读取数: ").append(tableReadTotal).append("\n");
                sb.append("写入数: ").append(tableWriteTotal).append("\n");
                sb.append("失败数: ").append(tableReadTotal - tableWriteTotal).append("\n");
            }
        }
        return sb.toString();
    }
}
