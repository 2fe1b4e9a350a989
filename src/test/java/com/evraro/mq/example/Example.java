/*
 * Runnable walk-through against a broker on localhost in which one shared pool backs the admin,
 * the replier and the pool demo. It declares two queues, starts a consumer thread whose handler is
 * found by package scan, sends asynchronously to a routed queue, an unrouted key and a missing
 * exchange, then sends synchronously to a queue answered by an in-process replier. It then shows
 * channel reuse and converts a JSON event. The queues must exist before consuming and sending, the
 * replier must run before the synchronous send, and the final pause lets the confirm and return
 * logs appear.
 */
package com.evraro.mq.example;

import com.alibaba.fastjson.JSONObject;
import com.evraro.mq.common.entity.RabbitMQAttribute;
import com.evraro.mq.common.entity.ReturnMessage;
import com.evraro.mq.common.pool.RabbitMQPool;
import com.evraro.mq.receive.builder.RabbitConsumeThreadBuilder;
import com.evraro.mq.send.builder.RabbitProducerBuilder;
import com.evraro.mq.send.netty.MessageConverter;
import com.evraro.mq.send.netty.TestEvent;
import com.evraro.mq.send.service.IMessageSend;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

/**
 * 示例: 对本机RabbitMQ依次运行库的每项功能并打印结果
 */
public class Example {

    /**
     * Also named in ExampleConsumer's annotation, so the scanned consumer and the sends agree on
     * the queue.
     */
    public static final String QUEUE = "example.queue";

    /**
     * Used only by the synchronous send and the replier, so the scanned consumer, built for QUEUE
     * alone, never takes these requests.
     */
    public static final String SYNC_QUEUE = "example.sync";

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", "5672");
        properties.setProperty("username", "guest");
        properties.setProperty("password", "guest");
        properties.setProperty("virtualHost", "/");
        properties.setProperty("initChannelPoolNum", "2");
        properties.setProperty("initConnectionPoolNum", "1");
        // true takes the shared pool, so the factory below and the pool demo in step 5 use the
        // same instance.
        RabbitMQPool pool = RabbitMQPool.getRabbitMQPool(properties, true);
        ConnectionFactory factory = pool.getFactory();

        // 1. 声明队列
        RabbitAdmin admin = new RabbitAdmin(factory);
        // Declared first; a send through the empty exchange to a key with no queue would be
        // unroutable.
        admin.declareQueue(new Queue(QUEUE));
        admin.declareQueue(new Queue(SYNC_QUEUE));

        // 2. 消费
        RabbitMQAttribute attribute = new RabbitMQAttribute();
        attribute.setHost("localhost");
        attribute.setPort(5672);
        attribute.setUsername("guest");
        attribute.setPassword("guest");
        attribute.setVirtualHost("/");
        // setPackagePlace selects the package scanned for @MessageFromWhere handlers, here the one
        // holding ExampleConsumer.
        RabbitConsumeThreadBuilder consumeBuilder = new RabbitConsumeThreadBuilder(QUEUE);
        consumeBuilder.setRabbitMQAttribute(attribute);
        consumeBuilder.setPackagePlace("com.evraro.mq.example.consume");
        consumeBuilder.createThread();

        // 3. 异步发送
        IMessageSend asyncSender = new RabbitProducerBuilder(properties).buildMessageProduce(true);
        print("async map", asyncSender.send(Collections.singletonMap("id", 1), "", QUEUE));
        print("async string", asyncSender.send("hello", "", QUEUE));
        // A key naming no queue is returned by the broker as unroutable; a missing exchange is
        // refused with a nack and the broker closes that channel.
        print("async no route", asyncSender.send("lost", "", "example.no.route"));
        print("async no exchange", asyncSender.send("lost", "example.no.exchange", QUEUE));

        // 4. 同步发送, 远端消费者(另一个程序的部分)回复"Consume Success"
        SimpleMessageListenerContainer remote = new SimpleMessageListenerContainer(factory);
        remote.setQueueNames(SYNC_QUEUE);
        RabbitTemplate replier = new RabbitTemplate(factory);
        // Replies to the request's replyTo address with its correlation id copied, which the
        // waiting synchronous send needs to match the answer to its request.
        remote.setMessageListener((Message request) -> {
            MessageProperties reply = new MessageProperties();
            reply.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
            reply.setCorrelationId(request.getMessageProperties().getCorrelationId());
            replier.send("", request.getMessageProperties().getReplyTo(), new Message("Consume Success".getBytes(StandardCharsets.UTF_8), reply));
        });
        // Must be running before the synchronous send, since nothing else answers on SYNC_QUEUE.
        remote.start();
        IMessageSend syncSender = new RabbitProducerBuilder(properties).buildMessageProduce(false);
        // Success depends on the reply text, and this replier answers Consume Success to every
        // request.
        print("sync", syncSender.send("request", "", SYNC_QUEUE));

        // 5. 连接池
        RabbitMQPool.ChannelWithConnectionName taken = pool.getChannelWithConnectionName();
        // Releasing under the name it was issued with lets the next take return the same channel,
        // so the comparison is expected to print true.
        pool.releaseChannel(taken.getChannel(), taken.getConnectionName());
        RabbitMQPool.ChannelWithConnectionName again = pool.getChannelWithConnectionName();
        System.out.println("pool: same channel again " + (again.getChannel() == taken.getChannel()));
        pool.releaseChannel(again.getChannel(), again.getConnectionName());
        // Closes a channel already back in the pool and prints whether the pool held and closed
        // it.
        System.out.println("pool: channel closed " + pool.closeChannel(again.getChannel()));

        // 6. 事件转换
        TestEvent event = MessageConverter.converter(JSONObject.parseObject(
                "{\"eventType\":\"RABBIT_EVENT\",\"from\":\"example\",\"exchangeName\":\"\",\"routingKey\":\"" + QUEUE + "\",\"content\":\"hi\"}"));
        System.out.println("event: " + event.getEventType() + " from " + event.getFrom() + " to " + event.getRoutingKey() + ": " + event.getContent());

        // 7. 等待确认和退回的日志
        Thread.sleep(5000);
        System.exit(0);
    }

    private static void print(String what, ReturnMessage returnMessage) {
        System.out.println(what + ": success=" + returnMessage.isSuccess() + ", message=" + returnMessage.getMessage());
    }
}
