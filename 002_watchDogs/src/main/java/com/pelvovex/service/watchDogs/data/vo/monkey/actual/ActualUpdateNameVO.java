/*
 * Request body for renaming a database instance.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual;

import lombok.Data;

@Data
public class ActualUpdateNameVO {

    // 实例id
    private Long id;

    // 实例名称
    private String name;
}
