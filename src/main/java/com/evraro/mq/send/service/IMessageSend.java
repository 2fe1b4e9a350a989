package com.evraro.mq.send.service;

import com.evraro.mq.common.entity.RabbitMessage;
import com.evraro.mq.common.entity.ReturnMessage;

/**
 * 消息发送的接口
 *
 */
public interface IMessageSend {
	/**
	 * 发送消息
	 * @param message 消息
	 * @param exchangeName 路由名称
	 * @param routingKey 绑定键
	 * @return 响应结果
	 */
	ReturnMessage send(Object message, String exchangeName, String routingKey);

	/**
	 * 重载send方法
	 * @param rabbitMessage 消息实体
	 * @return 响应结果
	 */
	ReturnMessage send(RabbitMessage rabbitMessage);
}
