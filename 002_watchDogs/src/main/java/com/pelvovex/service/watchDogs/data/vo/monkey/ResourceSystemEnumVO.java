/*
 * One constant of ResourceEnum.System as offered to the page: its code and name.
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
public class ResourceSystemEnumVO {

    private Integer code;

    private String name;
}
