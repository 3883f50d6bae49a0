/*
 * Periodically closes WebSocket sessions whose last heartbeat is more than 60000 ms old, scanning
 * the static WebSocketServer.webSocketMap.
 */
package com.pelvovex.service.watchDogs.service.config;

import cn.hutool.core.collection.CollectionUtil;

import com.pelvovex.service.watchDogs.service.horse.websocket.WebSocketServer;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WebSocketTask {

    private static final Logger log = LoggerFactory.getLogger(WebSocketTask.class);

    @Scheduled(cron = "*/55 * * * * ?")
    public void checkWebSocketConn() {

        if(CollectionUtil.isEmpty(WebSocketServer.webSocketMap.keySet())){
            return;
        }

        for (String item : WebSocketServer.webSocketMap.keySet()){
            WebSocketServer webSocketServer = WebSocketServer.webSocketMap.get(item);
            Long now = new Date().getTime();
            if(now - webSocketServer.lastHeartBeat > 60000){
                webSocketServer.onClose();
            }
        }
    }
}
