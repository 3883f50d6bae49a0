/*
 * Holds one cluster's summary counts of exceptions, storage nodes, sessions and synced tables,
 * plus the time they were produced. Lombok generates accessors, equals/hashCode, toString, both
 * constructors and a builder.
 */
package com.pelvovex.service.watchDogs.data.cm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.sql.Timestamp;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class IndexInfo {
    private Long cid;                 // 集群id
    /**
     * Nothing here checks that this total equals the unsolved plus solved counts.
     */
    private Long totalexception;      // 未解决异常和已解决异常总数
    private Long notsolvedexception;  // 未解决异常数量
    private Long solvedexception;     // 已解决异常数量
    private Long totalstore;          // 存储节点总数
    private Long onlinestore;         // 在线的数据节点个数
    private Long invalidstore;        // 失效数据节点个数
    private Long totalsession;        // 总连接
    private Long freesession;         // 空闲连接
    private Long busysession;         // 占用连接
    private Long tablenum;            // 正在同步的表
    private Timestamp time;           // 生成当前结果的时间
    private Long id;                  // 主键，insertIndexInfoOne 插入后回填
}
