/*
 * Immutable event with a type, a source, a target exchange and routing key, and text content.
 * MessageConverter.converter builds it from a JSON object, and the tests read each field back
 * unchanged.
 */
package com.evraro.mq.send.netty;

/**
 * 由JSON转换得到的事件
 */
public class TestEvent {

    private EventType eventType;

    private String from;

    private String exchangeName;

    private String routingKey;

    private String content;

    /**
     * Values are stored as given, with no null or empty check; the example passes an empty
     * exchange name.
     */
    public TestEvent(EventType eventType, String from, String exchangeName, String routingKey, String content) {
        this.eventType = eventType;
        this.from = from;
        this.exchangeName = exchangeName;
        this.routingKey = routingKey;
        this.content = content;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getFrom() {
        return from;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public String getContent() {
        return content;
    }
}
