/*
 * Converts payloads to and from JSON text bytes with fastjson, using the encoding from Constants
 * both ways so that a round trip gives back an equivalent JSON value.
 */
package com.evraro.mq.common.utils;

import com.alibaba.fastjson.JSON;
import com.evraro.mq.common.entity.Constants;

import java.io.UnsupportedEncodingException;

/**
 * 消息体与对象的转换, 消息体为对象的JSON字符串
 */
public class SerializeUtil {

    /**
     * 对象转为JSON字符串的字节
     */
    public static byte[] objectToByteArray(Object object) throws UnsupportedEncodingException {
        return JSON.toJSONString(object).getBytes(Constants.BYTE_ENCODING);
    }

    /**
     * JSON字符串的字节转回对象
     */
    public static Object toObject(byte[] bytes) throws UnsupportedEncodingException {
        // Gives back the parsed JSON value, not the sender's type; a string sent as hello travels
        // as the quoted text "hello", which is what the test consumers receive.
        return JSON.parse(new String(bytes, Constants.BYTE_ENCODING));
    }
}
