/*
 * The ids of the connections to check or delete.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.connect;

import lombok.Data;

import java.util.List;

@Data
public class ConnectionGetVo {

    // 连接id列表
    private List<Long> ids;
}
