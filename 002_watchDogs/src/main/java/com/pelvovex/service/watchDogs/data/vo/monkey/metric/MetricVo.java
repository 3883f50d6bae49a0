/*
 * One metric as a chart series: its name, the values and the day of each value, in matching order.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.metric;

import lombok.Data;

import java.util.List;

@Data
public class MetricVo {

    private String name;

    private List<Long> dataList;

    private List<String> timeList;
}
