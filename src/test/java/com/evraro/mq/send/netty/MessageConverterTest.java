/*
 * Checks that MessageConverter.converter copies each field of a JSON object into a TestEvent, maps
 * eventType by constant name, and rejects a name with no EventType constant by throwing
 * IllegalArgumentException.
 */
package com.evraro.mq.send.netty;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MessageConverterTest {

    @Test
    public void eventJsonGivesItsFields() {
        // Each of the five string values must come back unchanged from its getter.
        TestEvent event = MessageConverter.converter(JSONObject.parseObject(
                "{\"eventType\":\"REPLY_EVENT\",\"from\":\"a\",\"exchangeName\":\"b\",\"routingKey\":\"c\",\"content\":\"d\"}"));
        assertEquals(EventType.REPLY_EVENT, event.getEventType());
        assertEquals("a", event.getFrom());
        assertEquals("b", event.getExchangeName());
        assertEquals("c", event.getRoutingKey());
        assertEquals("d", event.getContent());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownEventTypeIsRefused() {
        MessageConverter.converter(JSONObject.parseObject("{\"eventType\":\"NO_EVENT\"}"));
    }
}
