/*
 * One constant of ResourceEnum.ReleaseType as offered to the page: its code, name and the code of
 * the system it belongs to.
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
public class ResourceReleaseTypeEnumVO {

    private Integer code;

    private String name;

    private Integer systemCode;
}
