package com.pelvovex.service.watchDogs.data.vo.monkey.metric;

import lombok.Data;

/**
 *
 * @Description 空间信息
 *
 */
@Data
public class MetricSpaceVo {
    // undo表空间信息
    private MetricVo spaceUndo;
    // temp表空间信息
    private MetricVo spaceTemp;
    // lsys表空间信息
    private MetricVo spaceLsys;
    // data表空间信息
    private MetricVo spacedata;
    // Gsys表空间信息
    private MetricVo spaceGsys;
    // Usys表空间信息
    private MetricVo spaceUsys;
}
