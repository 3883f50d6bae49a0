/*
 * Flat holder of a resource's database path and ports plus connection, detail and actual ids;
 * every field is boxed, so any may be null.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailCheckVO {
    private Long resourceId;
    private String dbPath;
    private Integer dbPort;
    private Integer clientPort;

    private Long connId;
    private Long actualDetailId;
    private Long actualId;
}
