/*
 * One constant of ResourceEnum.AuthWay as offered to the page: its code and name.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceAuthWayEnumVO {

    private Integer code;

    private String name;
}
