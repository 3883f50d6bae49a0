/*
 * The client of one instance node using a connection: the server address, the client's port and
 * its id, used to tell the client to reload its metrics.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.link;

import lombok.Data;

@Data
public class DbClientVO {

    // 服务器地址
    private String url;

    // 客户端端口
    private String clientPort;

    // 客户端id
    private String clientId;
}
