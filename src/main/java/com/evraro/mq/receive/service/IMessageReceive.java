package com.evraro.mq.receive.service;

/**
 * RabbitMQ接收类的接口
 * 
 *
 */
public interface IMessageReceive {
	/**
	 * 处理接收的消息
	 * @param message json 字符串
	 */
	void process(String message);
}
