/*
 * Immutable record of one outgoing message: an id, a send time in epoch milliseconds, the target
 * exchange and routing key, and the payload object. SendRetryTest builds these with times stamped
 * now, two minutes back and four minutes back to drive resend and drop decisions.
 */
package com.evraro.mq.common.entity;

/**
 * 发送消息实体, 重发缓存以id为键, 以time计算重发和丢弃时间
 */
public class RabbitMessage {

    /** 消息ID */
    private long id;

    /** 发送时间(毫秒) */
    private long time;

    /** 交换器名称 */
    private String exchangeName;

    /** 路由键 */
    private String routingKey;

    /** 消息内容 */
    private Object message;

    /**
     * No argument is checked, and time is taken as given rather than read from the clock, so a
     * caller can back-date a message, as the nack test does with a time 178 s in the past.
     */
    public RabbitMessage(long id, long time, String exchangeName, String routingKey, Object message) {
        this.id = id;
        this.time = time;
        this.exchangeName = exchangeName;
        this.routingKey = routingKey;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public Object getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The payload is printed with its own toString, so a map shows as Java prints it, not as
        // JSON.
        return "RabbitMessage{id=" + id + ", time=" + time + ", exchangeName='" + exchangeName
                + "', routingKey='" + routingKey + "', message=" + message + "}";
    }
}
