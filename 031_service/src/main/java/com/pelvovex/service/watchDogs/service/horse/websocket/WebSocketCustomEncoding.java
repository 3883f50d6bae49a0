/*
 * Turns any outgoing object into a JSON text frame with fastjson; the server endpoint registers
 * this encoder, so its object sends pass through encode.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import com.alibaba.fastjson.JSON;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

/**
 * 将推送对象编码为JSON文本
 */
public class WebSocketCustomEncoding implements Encoder.Text<Object> {

    @Override
    public void init(EndpointConfig endpointConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String encode(Object o) throws EncodeException {
        return JSON.toJSONString(o);
    }

}
