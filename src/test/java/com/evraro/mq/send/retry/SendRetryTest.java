/*
 * Tests the resend cache with a stub sender that records ids instead of publishing. Three messages
 * dated now, two minutes back and four minutes back are added; after run and a 3.5 s pause, only
 * the two-minute one may have been resent, since the first is under one minute old and the third
 * is past three minutes. The test then requires every thread running SendRetry code to be a
 * daemon.
 */
package com.evraro.mq.send.retry;

import com.evraro.mq.common.entity.RabbitMessage;
import com.evraro.mq.common.entity.ReturnMessage;
import com.evraro.mq.send.service.IMessageSend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SendRetryTest {

    @Test
    public void resendsAfterOneMinuteAndDropsAfterThree() throws Exception {
        // Thread-safe list, since the stub is called from the retry thread while the test thread
        // reads it.
        final List<Long> resent = new CopyOnWriteArrayList<Long>();
        SendRetry retry = new SendRetry();
        retry.setMessageSender(new IMessageSend() {
            @Override
            public ReturnMessage send(Object message, String exchangeName, String routingKey) {
                // Resends must use the RabbitMessage overload; this one throws if ever called.
                throw new UnsupportedOperationException();
            }

            @Override
            public ReturnMessage send(RabbitMessage rabbitMessage) {
                resent.add(rabbitMessage.getId());
                return new ReturnMessage(true, "");
            }
        });
        long now = System.currentTimeMillis();
        retry.add(new RabbitMessage(1, now, "", "q", "now"));
        retry.add(new RabbitMessage(2, now - 2 * 60000, "", "q", "two minutes"));
        retry.add(new RabbitMessage(3, now - 4 * 60000, "", "q", "four minutes"));
        retry.run();
        // The retry thread must get at least one pass within this pause for id 2 to appear.
        Thread.sleep(3500);
        assertTrue(resent.contains(2L));
        assertFalse(resent.contains(1L));
        assertFalse(resent.contains(3L));
        // 重发线程不阻止JVM退出
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : thread.getValue()) {
                // Holds for threads with no SendRetry frame; any thread running SendRetry must be
                // a daemon.
                assertTrue(!element.getClassName().equals(SendRetry.class.getName()) || thread.getKey().isDaemon());
            }
        }
    }
}
