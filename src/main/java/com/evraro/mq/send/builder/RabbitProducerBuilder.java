/*
 * Builds IMessageSend senders that publish to RabbitMQ through a shared connection pool, and logs
 * every broker confirm and every returned message through a text template. Each
 * buildMessageProduce call wires its own template, retry cache and retry thread. A sender first
 * records a message in the retry cache and then publishes it. A positive confirm removes the
 * message from the cache, so anything left there is resent by the SendRetry thread. Unroutable
 * messages come back through the return callback and are published again. The sync mode instead
 * blocks for a reply and compares its text with Constants.CONSUME_SUCCESS.
 */
package com.evraro.mq.send.builder;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Connection;
import com.evraro.mq.common.entity.Constants;
import com.evraro.mq.common.entity.RabbitMessage;
import com.evraro.mq.common.entity.ReturnMessage;
import com.evraro.mq.common.pool.RabbitMQPool;
import com.evraro.mq.common.utils.LogTemplateUtil;
import com.evraro.mq.common.utils.SerializeUtil;
import com.evraro.mq.send.correlationData.MessageCorrelationData;
import com.evraro.mq.send.retry.SendRetry;
import com.evraro.mq.send.service.IMessageSend;
import com.evraro.mq.send.template.MyRabbitTemplate;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.PublisherCallbackChannel;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

/**
 * RabbitMQ生产端构建器, 已使用lambda表达式
 * 模板方法模式:
 * 将构建生产端的这一过程尽量固定的部分封装在这个类中, 将能够得到用户自定义的部分留在方法参数中.
 *
 */
public class RabbitProducerBuilder {
	private static Logger logger = Logger.getLogger(RabbitProducerBuilder.class);
	private static Logger loggerSender = Logger.getLogger("rabbitMQSender");
	private RabbitMQPool rabbitMQPool;

	/**
	 * Every template built by this builder shares this pool, and initTemplateMap reads the virtual
	 * host from the pool's factory.
	 */
	public RabbitProducerBuilder(Properties properties) {
		rabbitMQPool = RabbitMQPool.getRabbitMQPool(properties, true);
	}

	/**
	 * 获取IMessageSend接口的实现类对象
	 * 
	 * @param isAsyn
	 *            是否异步发送
	 */
	public IMessageSend buildMessageProduce(final boolean isAsyn) {
		// Each call builds a fresh template and SendRetry, so senders from separate calls share
		// neither pending messages nor id counters; ids restart at 1 for each sender.
		final MyRabbitTemplate myRabbitTemplate = new MyRabbitTemplate(rabbitMQPool);
		// Mandatory publishing makes the broker hand back messages it cannot route, which is what
		// triggers the return callback below.
		myRabbitTemplate.setMandatory(true);
		// 在Java对象和Message对象之间进行转换.
		myRabbitTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
		// 用与消息重发的对象
		final SendRetry retryCache = new SendRetry();
		// 发送消息, 到交换器后的处理
		myRabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
			Map<String, String> dataMap = new HashMap<>();
			MessageCorrelationData messageCorrelationData = null;
			Connection connection = null;
			// The template is read again on every confirm.
			String templateString = LogTemplateUtil.readTemplate(Constants.TEMPLATE_PATH);
			// If the correlation data is not a MessageCorrelationData, connection stays null and
			// initTemplateMap then leaves out the node and connection entries.
			if (correlationData instanceof MessageCorrelationData) {
				messageCorrelationData = (MessageCorrelationData) correlationData;
				connection = messageCorrelationData.getConnection();
			}
			if (!ack) { // 如果不能确认发送到交换器
				dataMap = initTemplateMap(connection, Constants.JOIN_QUEUE_FAIL, Constants.NOT_FOUND_EXCHANGE, messageCorrelationData.getExchange(), messageCorrelationData.getRoutingKey(),
						JSON.toJSONString(messageCorrelationData.getMessage()));
				String replaceTemplateString = LogTemplateUtil.replaceArgs(templateString, dataMap);
				loggerSender.info(replaceTemplateString);
			} else { // 发送消息到指定队列成功
				// Only an ack takes the id out of the retry cache. A nack leaves it there, so the
				// retry thread resends it once VALID_TIME has passed and drops it after 180000 ms.
				retryCache.del(Long.valueOf(messageCorrelationData.getId()));
				try {
					// The body is turned back into an object with SerializeUtil.toObject, the
					// reverse of objectToByteArray in send. If that throws, dataMap keeps the
					// empty map made at the start of the callback.
					dataMap = initTemplateMap(connection, Constants.JOIN_QUEUE_SUCCESS, Constants.JOIN_QUEUE_SUCCESS, messageCorrelationData.getExchange(), messageCorrelationData.getRoutingKey(),
							SerializeUtil.toObject(((Message) messageCorrelationData.getMessage()).getBody()).toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String replaceTemplateString = LogTemplateUtil.replaceArgs(templateString, dataMap);
				loggerSender.info(replaceTemplateString);
			}
		});
		// 找不到路由
		myRabbitTemplate.setReturnCallback((message, replyCode, replyText, tmpExchange, tmpRoutingKey) -> {
			// The text comes from the broker's reply, for example "replyCode: 312; replyText:
			// NO_ROUTE" for a message no queue is bound to.
			String reason = "replyCode: " + replyCode + "; replyText: " + replyText;
			Map<String, String> dataMap = null;
			try {
				// A return carries no correlation data with a connection, so null is passed and
				// the node and connection entries are omitted.
				dataMap = initTemplateMap(null, Constants.JOIN_QUEUE_FAIL, reason, tmpExchange, tmpRoutingKey, SerializeUtil.toObject(message.getBody()).toString());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String readTemplate = LogTemplateUtil.readTemplate(Constants.TEMPLATE_PATH);
			String replaceArgs = LogTemplateUtil.replaceArgs(readTemplate, dataMap);
			loggerSender.info(replaceArgs);
			// 重发消息队列
			// The callback runs on the connection's I/O thread, which a send from here can
			// deadlock, so another thread sends the returned message again to the exchange and
			// routing key it was returned from, after 1000 ms, under its original id so that the
			// confirm callback can log it.
			new Thread(() -> {
				try {
					Thread.sleep(Constants.RETRY_TIME_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myRabbitTemplate.send(tmpExchange, tmpRoutingKey, message, new MessageCorrelationData(
						String.valueOf(message.getMessageProperties().getHeaders().get(PublisherCallbackChannel.RETURNED_MESSAGE_CORRELATION_KEY))));
			}).start();
		});
		return new IMessageSend() {
			/**
			 * 绑定消息发送对象
			 */
			{
				// Registers this sender so the retry thread resends through the same template and
				// callbacks, then starts that thread.
				retryCache.setMessageSender(this);
				retryCache.run();
			}

			/**
			 * 发送消息
			 * 
			 * @param message
			 *            消息
			 * @param exchangeName
			 *            交换器名称
			 * @param routingKey
			 *            路由键
			 */
			@Override
			public ReturnMessage send(Object message, String exchangeName, String routingKey) {
				// The id comes from this sender's retry-cache counter. The timestamp is what the
				// retry thread ages the message by.
				long id = retryCache.generateId();
				long time = System.currentTimeMillis();
				return send(new RabbitMessage(id, time, exchangeName, routingKey, message));
			}

			/**
			 * 发送消息
			 * 
			 * @param rabbitMessage
			 *            消息实体
			 */
			@Override
			public ReturnMessage send(RabbitMessage rabbitMessage) {
				try {
					// The message is cached before publishing, so a publish that throws or is
					// never confirmed is still retried. putIfAbsent keeps the first entry when the
					// retry thread resends the same RabbitMessage, so the three-minute limit
					// counts from the first send.
					retryCache.add(rabbitMessage);
					// 转换Message对象
					Message message = new Message(SerializeUtil.objectToByteArray(rabbitMessage.getMessage()), new MessageProperties());
					// convertSendAndReceive blocks until a reply arrives or the template times
					// out. A reply equal to CONSUME_SUCCESS gives (true, CONSUME_SUCCESS), and any
					// other text, say "error", gives (false, "error").
					if (!isAsyn) {
						/**
						 * 同步, 等待消费者结果, 返回一个字符串给生产者,
						 * "Consume Success" 表示消费成功
						 */
						byte[] convertSendAndReceive = (byte[]) myRabbitTemplate.convertSendAndReceive(rabbitMessage.getExchangeName(), rabbitMessage.getRoutingKey(), message, new MessageCorrelationData(String.valueOf(rabbitMessage.getId())));
						String result = new String(convertSendAndReceive, Constants.BYTE_ENCODING);
						if (result.equals(Constants.CONSUME_SUCCESS)) {
							logger.info(Constants.CONSUME_SUCCESS);
							return new ReturnMessage(true, Constants.CONSUME_SUCCESS);
						}
						logger.warn(result);
						return new ReturnMessage(false, result);
					}
					// 发送消息
					myRabbitTemplate.convertAndSend(rabbitMessage.getExchangeName(), rabbitMessage.getRoutingKey(), message, new MessageCorrelationData(String.valueOf(rabbitMessage.getId())));
				} catch (Exception e) {
					// Any exception here, whether from serialization, the connection or a missing
					// reply, becomes a failed ReturnMessage instead of propagating. The message
					// stays cached for the retry thread.
					return new ReturnMessage(false, e.getMessage());
				}
				// In async mode, success means only that the template accepted the publish; the
				// broker's confirm arrives later in the confirm callback.
				return new ReturnMessage(true, Constants.JOIN_QUEUE_SUCCESS);
			}
		};
	}

	/**
	 * 生成模板的填充数据
	 */
	private Map<String, String> initTemplateMap(Connection connection, String inOrOut, String reason, String exchangeName, String routingKey, String messageJson) {
		// The keys in this map are the names LogTemplateUtil.replaceArgs substitutes into the
		// template.
		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("nowTime", new Date().toString());
		dataMap.put("inOrOut", inOrOut);
		dataMap.put("reason", reason);
		if (connection != null) {
			// String.valueOf yields "null" when the server reports no cluster_name.
			dataMap.put("node", String.valueOf(connection.getServerProperties().get("cluster_name")));
			dataMap.put("connection", connection.toString());
		}
		dataMap.put("virtualHost", rabbitMQPool.getFactory().getVirtualHost());
		dataMap.put("exchangeName", exchangeName);
		dataMap.put("routingKey", routingKey);
		dataMap.put("message", messageJson);
		return dataMap;
	}
}
