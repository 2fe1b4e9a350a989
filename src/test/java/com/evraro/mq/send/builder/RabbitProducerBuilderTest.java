/*
 * Integration tests of sending and consuming against a broker on localhost. Queues are declared
 * once through the shared pool's factory before all tests and deleted after, and a root log4j
 * appender copies every rendered log message into LOG. Confirm, return and retry lines are written
 * on other threads after send returns, so tests wait for them with awaitLog instead of asserting
 * at once. The synchronous test keeps its reply container in a static field so class teardown can
 * stop it.
 */
package com.evraro.mq.send.builder;

import com.alibaba.fastjson.JSON;
import com.evraro.mq.common.entity.RabbitMQAttribute;
import com.evraro.mq.common.entity.RabbitMessage;
import com.evraro.mq.common.entity.ReturnMessage;
import com.evraro.mq.common.pool.RabbitMQPool;
import com.evraro.mq.common.pool.RabbitMQPoolTest;
import com.evraro.mq.receive.builder.RabbitConsumeThreadBuilder;
import com.evraro.mq.receive.consume.FirstConsumer;
import com.evraro.mq.receive.consume.SecondConsumer;
import com.evraro.mq.send.service.IMessageSend;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 对本机RabbitMQ的发送和消费
 */
public class RabbitProducerBuilderTest {

    /**
     * Every queue the tests use; test.race.a is read back directly instead of being consumed.
     */
    private static final String[] QUEUES = {"test.first", "test.second", "test.sync", "test.race.a", "test.race.b"};

    /** rabbitMQSender和重发线程记录的日志 */
    private static final List<String> LOG = new CopyOnWriteArrayList<String>();

    /**
     * Built on the shared pool's factory; its RabbitTemplate also reads queues directly and
     * supplies the factory for the replier.
     */
    private static RabbitAdmin admin;

    /**
     * Set only by syncSendSucceedsOnlyOnConsumeSuccess, so it is null when that test did not run.
     */
    private static SimpleMessageListenerContainer remote;

    /** 发送阻塞(如连接的I/O线程被占用)即失败 */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @BeforeClass
    public static void declareQueues() {
        // true selects the shared pool, the single instance RabbitMQPoolTest checks for.
        admin = new RabbitAdmin(RabbitMQPool.getRabbitMQPool(RabbitMQPoolTest.properties(), true).getFactory());
        for (String queue : QUEUES) {
            admin.declareQueue(new Queue(queue));
        }
        // Attached to the root logger so lines from every class are caught; getRenderedMessage
        // keeps the formatted text without level or logger name.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                LOG.add(event.getRenderedMessage());
            }

            // Nothing to release; the appender only adds to an in-memory list.
            @Override
            public void close() {
            }

            // No layout is applied since only the rendered message is stored.
            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    @AfterClass
    public static void deleteQueues() {
        if (remote != null) {
            remote.stop();
        }
        for (String queue : QUEUES) {
            // Deleting the queues also drops messages left unconsumed, such as the b messages of
            // the race test.
            admin.deleteQueue(queue);
        }
    }

    private static IMessageSend sender(boolean isAsyn) {
        // A new builder on each call; true gives the asynchronous sender, false the synchronous
        // one.
        return new RabbitProducerBuilder(RabbitMQPoolTest.properties()).buildMessageProduce(isAsyn);
    }

    /** 等待count行含有全部片段的日志 */
    private static void awaitLog(int count, String... parts) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, so about 10 s before failing.
        for (int i = 0; i < 100; i++) {
            int found = 0;
            for (String line : LOG) {
                boolean all = true;
                for (String part : parts) {
                    // A line counts only if it holds every part; e.g. parts In Queue Fail and
                    // test.no.route match a line only when both appear.
                    all &= line.contains(part);
                }
                found += all ? 1 : 0;
            }
            // At least count, not exactly, so extra matching lines from resends or other tests do
            // not fail the wait.
            if (found >= count) {
                return;
            }
            Thread.sleep(100);
        }
        // The whole log is included to show what was written instead.
        throw new AssertionError(count + " log lines with " + String.join(", ", parts) + " expected in " + LOG);
    }

    @Test
    public void asyncSendReachesEachQueuesConsumer() throws Exception {
        RabbitMQAttribute attribute = new RabbitMQAttribute();
        attribute.setHost("localhost");
        attribute.setPort(5672);
        attribute.setUsername("guest");
        attribute.setPassword("guest");
        attribute.setVirtualHost("/");
        RabbitConsumeThreadBuilder consumeBuilder = new RabbitConsumeThreadBuilder("test.first", "test.second");
        consumeBuilder.setRabbitMQAttribute(attribute);
        consumeBuilder.setPackagePlace("com.evraro.mq.receive.consume");
        // Starts consumers for both queues, their handlers found by scanning the test consume
        // package, where the unannotated class is skipped.
        consumeBuilder.createThread();

        IMessageSend sender = sender(true);
        // The map travels as JSON, so FirstConsumer receives {"id":7}; the string hello arrives
        // quoted.
        ReturnMessage result = sender.send(Collections.singletonMap("id", 7), "", "test.first");
        assertTrue(result.isSuccess());
        assertEquals("In Queue Success", result.getMessage());
        sender.send("hello", "", "test.second");
        assertEquals("{\"id\":7}", FirstConsumer.RECEIVED.poll(10, TimeUnit.SECONDS));
        assertEquals("\"hello\"", SecondConsumer.RECEIVED.poll(10, TimeUnit.SECONDS));
        // The confirm line must name the route and carry the JSON body.
        awaitLog(1, "In Queue Success", "routingKey: test.first;", "{\"id\":7}");
    }

    @Test
    public void nackedSendIsLoggedAndResentByTheRetryThread() throws Exception {
        // 发送于178秒前且未确认的消息, 重发线程会再次发送, 两秒后超过3分钟被丢弃:
        // 每次发往不存在的交换器, 代理都会关闭通道, 与其他测试的通道争用通道号
        sender(true).send(new RabbitMessage(1000, System.currentTimeMillis() - 178000, "test.no.exchange", "test.first", "nacked"));
        // Two nack lines are needed: one for the first send and one for the retry thread's resend.
        awaitLog(2, "In Queue Fail", "Not Found Exchange", "test.no.exchange");
        // The retry side must also log a send failure naming the missing exchange.
        awaitLog(1, "发送消息失败", "test.no.exchange");
    }

    @Test
    public void unroutedSendIsReturnedAndSentAgainToItsRoute() throws Exception {
        IMessageSend sender = sender(true);
        // The empty exchange with an unknown key is unroutable, so the broker returns it with
        // reply code 312.
        sender.send("returned", "", "test.no.route");
        // A second unroutable message on another route, sent through amq.direct, so each return
        // must keep its own route.
        sender.send("other", "amq.direct", "test.other.route");
        // Two lines for test.no.route with the returned body: the first return and the one after
        // the message is sent again to that same route.
        awaitLog(2, "In Queue Fail", "replyCode: 312", "test.no.route", "returned");
    }

    @Test
    public void concurrentSendsKeepTheirOwnRoutes() throws Exception {
        final IMessageSend sender = sender(true);
        // Two threads share one sender, 300 sends each, to different queues.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                sender.send("b", "", "test.race.b");
            }
        });
        other.start();
        for (int i = 0; i < 300; i++) {
            sender.send("a", "", "test.race.a");
        }
        other.join();
        // Every message in test.race.a must read a; a b here would mean a route from the other
        // thread was used.
        for (int i = 0; i < 300; i++) {
            // receive waits up to 10 s per message and returns null on timeout, which then fails
            // on getBody.
            assertEquals("\"a\"", new String(admin.getRabbitTemplate().receive("test.race.a", 10000).getBody(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void syncSendSucceedsOnlyOnConsumeSuccess() throws Exception {
        // 远端消费者: 把请求的文本作为回复
        final RabbitTemplate replier = new RabbitTemplate(admin.getRabbitTemplate().getConnectionFactory());
        // Same factory as the replier; the static field lets teardown stop the container.
        remote = new SimpleMessageListenerContainer(replier.getConnectionFactory());
        remote.setQueueNames("test.sync");
        remote.setMessageListener((Message request) -> {
            MessageProperties reply = new MessageProperties();
            reply.setContentType(MessageProperties.CONTENT_TYPE_TEXT_PLAIN);
            reply.setCorrelationId(request.getMessageProperties().getCorrelationId());
            // The request body is JSON text, so it is parsed back to the plain string and sent as
            // the reply, making the reply equal to what was sent.
            String text = (String) JSON.parse(new String(request.getBody(), StandardCharsets.UTF_8));
            // Goes to the request's replyTo with its correlation id, which the synchronous sender
            // waits on.
            replier.send("", request.getMessageProperties().getReplyTo(), new Message(text.getBytes(StandardCharsets.UTF_8), reply));
        });
        remote.start();

        IMessageSend sender = sender(false);
        // Sending Consume Success makes the reply Consume Success, the only text counted as
        // success; the Consume Fail reply gives success false with that reply as its message.
        ReturnMessage success = sender.send("Consume Success", "", "test.sync");
        assertTrue(success.isSuccess());
        assertEquals("Consume Success", success.getMessage());
        ReturnMessage failure = sender.send("Consume Fail", "", "test.sync");
        assertFalse(failure.isSuccess());
        assertEquals("Consume Fail", failure.getMessage());
    }
}
