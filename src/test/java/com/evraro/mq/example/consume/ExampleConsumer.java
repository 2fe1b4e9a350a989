/*
 * Handler found by the package scan in Example: the annotation binds it to Example.QUEUE, and
 * process prints each body it receives, which arrives as JSON text.
 */
package com.evraro.mq.example.consume;

import com.evraro.mq.example.Example;
import com.evraro.mq.receive.annotation.MessageFromWhere;
import com.evraro.mq.receive.service.IMessageReceive;

/**
 * 示例消费类: 打印收到的消息
 */
@MessageFromWhere(queueName = Example.QUEUE)
public class ExampleConsumer implements IMessageReceive {

    @Override
    public void process(String message) {
        System.out.println("consumed from " + Example.QUEUE + ": " + message);
    }
}
