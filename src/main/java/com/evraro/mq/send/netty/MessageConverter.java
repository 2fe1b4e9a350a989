/*
 * Builds a TestEvent from a fastjson object's eventType, from, exchangeName, routingKey and
 * content fields.
 */
package com.evraro.mq.send.netty;

import com.alibaba.fastjson.JSONObject;

public class MessageConverter {


    public static TestEvent converter(JSONObject jsonObject){
        // A missing eventType fails on toString, and an unmatched name makes valueOf throw
        // IllegalArgumentException.
        return new TestEvent(
                EventType.valueOf(jsonObject.get("eventType").toString()),
                (String) jsonObject.get("from"),
                jsonObject.getString("exchangeName"),
                jsonObject.getString("routingKey"),
                (String) jsonObject.get("content"));
    }
}
