/*
 * Test handler bound to test.first by its annotation; process queues every received body into
 * RECEIVED so a test thread can poll for it with a timeout.
 */
package com.evraro.mq.receive.consume;

import com.evraro.mq.receive.annotation.MessageFromWhere;
import com.evraro.mq.receive.service.IMessageReceive;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@MessageFromWhere(queueName = "test.first")
public class FirstConsumer implements IMessageReceive {

    /**
     * Static so a test reaches it without holding the handler instance; unbounded, so add never
     * fails.
     */
    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    @Override
    public void process(String message) {
        RECEIVED.add(message);
    }
}
