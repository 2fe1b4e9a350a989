/*
 * CorrelationData that also carries the message, connection, exchange and routing key of a
 * publish, so a confirm callback holding only the correlation data can still log where the message
 * went. MyRabbitTemplate.doSend fills these fields just before publishing.
 */
package com.evraro.mq.send.correlationData;

import com.rabbitmq.client.Connection;

import org.springframework.amqp.rabbit.connection.CorrelationData;

/**
 * 带有发送的消息、发送连接和路由的CorrelationData, 供确认回调记录日志
 *
 */
public class MessageCorrelationData extends CorrelationData {
	// 发送的Message
	private Object message;
	// 发送消息的连接
	private Connection connection;
	// 发往的交换器
	private String exchange;
	// 发送用的路由键
	private String routingKey;

	/**
	 * Only the id is set here; the other fields stay null until doSend runs with this object.
	 */
	public MessageCorrelationData(String id) {
		super(id);
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}
}
