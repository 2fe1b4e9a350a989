/*
 * Accepts and ignores every message; it sits in the scanned test package so the scan meets a class
 * without the annotation.
 */
package com.evraro.mq.receive.consume;

import com.evraro.mq.receive.service.IMessageReceive;

/** 没有@MessageFromWhere的消费类, 扫描时跳过 */
public class UnmarkedConsumer implements IMessageReceive {

    @Override
    public void process(String message) {
    }
}
