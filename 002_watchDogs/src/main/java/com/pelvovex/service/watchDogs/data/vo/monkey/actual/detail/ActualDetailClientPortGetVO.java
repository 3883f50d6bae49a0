/*
 * Lombok @Data holder carrying a resource id and a database path.
 */
package com.pelvovex.service.watchDogs.data.vo.monkey.actual.detail;

import lombok.Data;

@Data
public class ActualDetailClientPortGetVO {
    private Long resourceId;
    private String dbPath;
}
