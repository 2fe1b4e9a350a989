/*
 * RabbitTemplate built on the pool's connection factory that, on every publish, writes the
 * message, the channel's connection, the exchange and the routing key into a
 * MessageCorrelationData before the normal send runs. Confirm and return handling can then recover
 * a message's route from its correlation data alone.
 */
package com.evraro.mq.send.template;

import com.evraro.mq.common.pool.RabbitMQPool;
import com.evraro.mq.send.correlationData.MessageCorrelationData;
import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * 使用连接池工厂的RabbitTemplate, 发送时把消息、连接和路由放入MessageCorrelationData
 *
 */
public class MyRabbitTemplate extends RabbitTemplate {

	public MyRabbitTemplate(RabbitMQPool rabbitMQPool) {
		super(rabbitMQPool.getFactory());
	}

	/**
	 * 异步发送和同步发送都经过此方法
	 */
	@Override
	public void doSend(Channel channel, String exchange, String routingKey, Message message, boolean mandatory,
			CorrelationData correlationData) throws Exception {
		// Null and other CorrelationData types skip the copy, since instanceof is false for them.
		// Each call writes only into the object passed for that send, so concurrent sends keep
		// their own routes when each has its own correlation object.
		if (correlationData instanceof MessageCorrelationData) {
			((MessageCorrelationData) correlationData).setMessage(message);
			((MessageCorrelationData) correlationData).setConnection(channel.getConnection());
			((MessageCorrelationData) correlationData).setExchange(exchange);
			((MessageCorrelationData) correlationData).setRoutingKey(routingKey);
		}
		// Publishing comes after the fields are set, so a confirm that arrives at once already
		// sees them.
		super.doSend(channel, exchange, routingKey, message, mandatory, correlationData);
	}
}
