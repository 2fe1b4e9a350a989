package com.evraro.mq.send.retry;

import com.evraro.mq.common.entity.Constants;
import com.evraro.mq.common.entity.RabbitMessage;
import com.evraro.mq.common.entity.ReturnMessage;
import com.evraro.mq.send.service.IMessageSend;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * 消息重发类
 * 
 *
 */
public class SendRetry {
	// 日志对象
	private Logger logger = Logger.getLogger(SendRetry.class);
	// 重发消息的消息发送对象
	private IMessageSend messageSender;
	// 标志重发线程是否停止
	private boolean stop = false;
	// 消息的临时集合
	private Map<Long, RabbitMessage> map = new ConcurrentSkipListMap<Long, RabbitMessage>();
	// 自动生成消息的ID
	private AtomicLong id = new AtomicLong();

	public void setMessageSender(IMessageSend messageSender) {
		this.messageSender = messageSender;
	}

	/**
	 * 给每个消息生成唯一ID
	 * 
	 * @return ID
	 */
	public long generateId() {
		return id.incrementAndGet();
	}

	public void add(RabbitMessage rabbitMessage){
		// putIfAbsent keeps the first copy, so a resend does not reset its time.
		map.putIfAbsent(rabbitMessage.getId(), rabbitMessage);
	}
	
	public void del(long id){
		map.remove(id);
	}

	/**
	 * Retries only happen after this is called, and each call starts another thread. The threads
	 * are daemons, so they do not keep the JVM running, and an interrupt ends them.
	 */
	public void run(){
		startRetry();
	}

	private void startRetry() {
		Thread thread = new Thread(()->{
				while (!stop) {
					// 睡眠1秒
					try {
						Thread.sleep(Constants.RETRY_TIME_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
					// 获取目前时间
					long now = System.currentTimeMillis();
					// 寻找需要重发的消息实体
					for (Map.Entry<Long, RabbitMessage> entry : map.entrySet()) {
						RabbitMessage rabbitMessage = entry.getValue();
						if (rabbitMessage != null)
							if((rabbitMessage.getTime() + 180000) < now){ // 发送失败时间超过3分钟, 丢弃
								logger.warn("发送消息失败：" + rabbitMessage.toString());
								del(entry.getKey());
							}else if ((rabbitMessage.getTime() + Constants.VALID_TIME) < now ) { // 发送失败时间超过1分钟
								// 重新发送
								ReturnMessage returnMessage = messageSender.send(rabbitMessage);
								if (!returnMessage.isSuccess()) {
									logger.warn("重试消息失败" + rabbitMessage.toString());
								}
							}
					}
				}
		});
		thread.setDaemon(true);
		thread.start();

	}
}
