/*
 * Runs one WebSocket endpoint object per client connection at /ws/{userId} and registers it in
 * static maps keyed by user ID, next to the list of push requests that user has made. Incoming
 * text is parsed into a PushParam and handled as a heartbeat, a cancel or a new subscription.
 * Migration-rate subscriptions and cancels are passed on to MigrationRateSocketManager, which
 * onClose also clears for the session. Static sendInfo methods broadcast to every registered
 * connection, and an atomic counter tracks opens minus closes.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.pelvovex.service.watchDogs.common.entity.websocket.PushParam;
import com.pelvovex.service.watchDogs.common.entity.websocket.WebSocketMsgType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * WebSocket服务端点
 */

@ServerEndpoint(value = "/ws/{userId}",encoders = WebSocketCustomEncoding.class)  //此注解相当于设置访问URL
@Component
public class WebSocketServer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);

    /**
     * Holds the latest endpoint per user ID; a second connection with the same ID replaces the
     * first here.
     */
    public static ConcurrentHashMap<String,WebSocketServer> webSocketMap = new ConcurrentHashMap<>();
    /**
     * Subscription requests per user ID, reset to an empty list on each open.
     */
    public static ConcurrentHashMap<String, List<PushParam>> webSocketParamsMap = new ConcurrentHashMap<>();

    /**
     * Fetched from the Spring context each time an endpoint instance is built, rather than
     * injected.
     */
    private MigrationRateSocketManager migrateRateSessionManager = SpringUtil.getBean(MigrationRateSocketManager.class);

    // 与某个客户端的连接对话，需要通过它来给客户端发送消息
    private Session session;

    // 标识当前连接客户端的用户名
    private String userId;

    /**
     * 当前在线连接数
     */
    private static final AtomicInteger onlineCount = new AtomicInteger(0);

    /**
     * 最近一次心跳时间
     */
    public Long lastHeartBeat = new Date().getTime();

    /**
     * 建立连接
     * @param session
     * @param userId
     */
    @OnOpen
    public void onOpen(Session session, @PathParam("userId") String userId){
        this.session  = session;
        this.userId = userId;
        // Overwrites any earlier endpoint for this user and starts its subscription list empty.
        webSocketMap.put(userId,this);
        webSocketParamsMap.put(userId,new ArrayList<>());
        addOnlineCount();
        log.debug("用户{}连接成功,当前在线人数为{}",userId,getOnlineCount());
    }

    /**
     * 连接关闭
     */
    @OnClose
    public void onClose(){
        // Removing only while the entry still points to this instance keeps a newer connection
        // under the same user ID registered when an older one closes.
        if(webSocketMap.remove(userId,this)){
            webSocketParamsMap.remove(userId);
        }
        // Runs whether or not the map entry was removed, since migration subscriptions are keyed
        // by session, not by user.
        migrateRateSessionManager.removeSession(session);
        subOnlineCount();
        log.debug("用户{}关闭连接！当前在线人数为{}",userId,getOnlineCount());
    }

    @OnMessage
    public void onMessage(String message,Session session) throws EncodeException, IOException {
        log.debug("来自客户端用户：{} 消息:{}",userId,message);
        // 消息反序列化
        PushParam pushParam = PushParam.getInstance(message);
        // Messages that PushParam cannot parse are dropped without a reply.
        if(pushParam==null) return;
        // 心跳消息处理
        if(pushParam.getType().equals(WebSocketMsgType.HEARTBEAT.getType())){
            lastHeartBeat = new Date().getTime();
            PushParam res = PushParam.builder()
                    .type(WebSocketMsgType.HEARTBEAT.getType())
                    .response("心跳回复，当前时间："+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())))
                    .build();
            sendMessage(res);
            return;
        }
        // 取消消息订阅处理
        if(pushParam.getType().equals(WebSocketMsgType.CANCEL_SUB.getType())){
            // 现取出原先订阅的消息
            List<PushParam> pushParamList = webSocketParamsMap.get(userId);
            if(CollectionUtil.isNotEmpty(pushParamList)){
                List<PushParam> tmpParam = new ArrayList<>();
                for(PushParam pushParam1 : pushParamList){
                    // The cancel message's data names the type to drop: with data "x", every
                    // stored request of type "x" is filtered out and the rest are kept.
                    if(!pushParam1.getType().equals(pushParam.getData())){
                        tmpParam.add(pushParam1);
                    }
                }
                webSocketParamsMap.put(userId,tmpParam);
            }
            // 取消任务迁移速度订阅
            if( WebSocketMsgType.JOB_TMP_TASK_MIGRATION_RATE.getType().equals(pushParam.getData())){
                // Clears this session from every migration task it follows, not from one task
                // alone.
                migrateRateSessionManager.removeSession(session);
            }
            return;
        }

        try{
            // The request is recorded before any type-specific handling, so every message that is
            // neither heartbeat nor cancel is stored as a subscription.
            webSocketParamsMap.get(userId).add(pushParam);
            // 订阅特定任务信息
            if(WebSocketMsgType.JOB_TMP_TASK_MIGRATION_RATE.getType().equals(pushParam.getType())){
                migrateRateSessionManager.subscribe(session,pushParam);
            }

            //回复订阅
            PushParam res = PushParam.builder()
                    .type(WebSocketMsgType.COMMON.getType())
                    .response("订阅消息类型成功："+pushParam.getType())
                    .build();
            sendMessage(res);
        }catch (IOException e){
            log.error("IO异常", e);
        }
    }


    @OnError
    public void onError(Session session,Throwable error){
        log.error("用户错误:{},原因:{}",this.userId,error.getMessage());
        error.printStackTrace();
    }

    public void sendMessage(String message) throws IOException {
        // Hands the text to the async remote and returns without waiting for delivery.
        this.session.getAsyncRemote().sendText(message);
    }

    /**
     * Synchronized so blocking object sends on this endpoint go out one at a time; the object is
     * turned into text by WebSocketCustomEncoding.
     */
    public synchronized void sendMessage(Object message) throws IOException, EncodeException {
        log.debug("======>消息推送 {}",message.toString());
        this.session.getBasicRemote().sendObject(message);
    }



    // 发送消息
    public static void sendInfo(String message) throws IOException {
        for(String item : webSocketMap.keySet()){
            try {
                WebSocketServer server = webSocketMap.get(item);
                // The key set is read live, so a user removed after iteration reached its key
                // yields null and is skipped.
                if(server == null) continue;
                server.sendMessage(message);
            } catch (IOException e) {
                // A failed send is logged and the loop moves on to the remaining users.
                log.error("服务端发送消息到{},消息：{},失败！！！",item,message);
            }
        }
    }

    public static void sendInfo(Object message) throws IOException {
        for(String item : webSocketMap.keySet()){
            try {
                WebSocketServer server = webSocketMap.get(item);
                if(server == null) continue;
                // Encoding errors are caught as well, so one failed client does not stop the
                // broadcast to the others.
                server.sendMessage(message);
            } catch (IOException | EncodeException e) {
                log.error("服务端发送消息到{},对象消息：{},失败！！！",item,message);
            }
        }
    }

    /**
     * Counts opens minus closes apart from the map, so a replaced connection for the same user
     * still counts until it closes.
     */
    public static int getOnlineCount(){
        return onlineCount.get();
    }

    public static void addOnlineCount(){
        onlineCount.incrementAndGet();
    }

    public static void subOnlineCount(){
        onlineCount.decrementAndGet();
    }


}
