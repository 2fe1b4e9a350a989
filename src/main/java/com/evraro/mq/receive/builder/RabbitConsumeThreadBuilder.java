/*
 * Starts a background consumer that delivers RabbitMQ messages to handler classes picked by queue
 * name. createThread starts a new thread, which scans packagePlace with Reflections for
 * IMessageReceive subtypes carrying @MessageFromWhere and maps each queue name to a new instance.
 * The same thread builds a connection factory from rabbitMQAttribute and one
 * SimpleMessageListenerContainer listening on every name in queueNameList. Each incoming message
 * goes to a fixed pool of 10 threads, which looks up the handler by the message's consumer queue
 * and calls process with the body as text. The queue names, package and attribute must be set
 * before createThread.
 */
package com.evraro.mq.receive.builder;

import com.evraro.mq.common.entity.RabbitMQAttribute;
import com.evraro.mq.receive.annotation.MessageFromWhere;
import com.evraro.mq.receive.service.IMessageReceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.reflections.Reflections;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

/**
 * 消费生成器在多队列情况下，可以将多个队列指向同一Container（消费）
 */
public class RabbitConsumeThreadBuilder {

    /** 连接必须参数*/
    private RabbitMQAttribute rabbitMQAttribute;
    /** MQ队列List 支持多队列同时注入同一服务*/
    private List<String> queueNameList = new ArrayList<String>();
    /** 反射读取package位置*/
    private String packagePlace = "com.nbsteel.*.consume.*";

    public RabbitConsumeThreadBuilder() {
    }

    /**
     * Adds each given name in order. With no arguments the list stays empty.
     */
    public RabbitConsumeThreadBuilder(String... queueNames) {
        for (String queueName : queueNames) {
            queueNameList.add(queueName);
        }
    }

    public List<String> getQueueNameList() {
        return queueNameList;
    }

    /**
     * Replaces the list itself. The started thread registers whatever list this field holds when
     * it reaches the queue loop.
     */
    public void setQueueNameList(List<String> queueNameList) {
        this.queueNameList = queueNameList;
    }

    public String getPackagePlace() {
        return packagePlace;
    }

    /**
     * Used as the Reflections scan prefix. Handler classes outside it are not found, so their
     * queues get no handler.
     */
    public void setPackagePlace(String packagePlace) {
        this.packagePlace = packagePlace;
    }

    public RabbitMQAttribute getRabbitMQAttribute() {
        return rabbitMQAttribute;
    }

    /**
     * Must be set before createThread. The started thread reads host, port, username, password and
     * virtual host from it, and a null value ends that thread with a NullPointerException before
     * any container exists.
     */
    public void setRabbitMQAttribute(RabbitMQAttribute rabbitMQAttribute) {
        this.rabbitMQAttribute = rabbitMQAttribute;
    }

    public void createThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 基于Key消费服务的Map
                Map<String, IMessageReceive> consumerMap = new HashMap<String, IMessageReceive>();
                // 扫描多package(当前功能不需要，但是可以扩展)
                Reflections reflections = new Reflections(packagePlace);
                Set<Class<? extends IMessageReceive>> subTypesOf = reflections.getSubTypesOf(IMessageReceive.class);
                for (Class<? extends IMessageReceive> consume : subTypesOf) {
                    try {
                        // 基于注解找出来自哪个指向队列，注解数据放入consumerMap
                        MessageFromWhere annotation = consume.getAnnotation(MessageFromWhere.class);
                        // A subtype without @MessageFromWhere is skipped. A class that cannot be
                        // instantiated is printed and skipped. If two classes name the same queue,
                        // the one put last wins.
                        if (annotation == null)
                            continue;
                        // newInstance needs a no-argument constructor it can reach. Otherwise the
                        // exception is caught below and the queue has no handler.
                        consumerMap.put(annotation.queueName(), consume.newInstance());
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                // 消费线程池
                ExecutorService threadPool = Executors.newFixedThreadPool(10);

                // 使用Caching 连接工厂自定义
                CachingConnectionFactory factory = new CachingConnectionFactory(rabbitMQAttribute.getHost(), rabbitMQAttribute.getPort());
                factory.setUsername(rabbitMQAttribute.getUsername());
                factory.setPassword(rabbitMQAttribute.getPassword());
                factory.setCacheMode(CachingConnectionFactory.CacheMode.CONNECTION);
                factory.setVirtualHost(rabbitMQAttribute.getVirtualHost());
                factory.setPublisherConfirms(true);
                // SimpleMessageListenerContainer可以注册多个queue实现Container线程共同处理
                SimpleMessageListenerContainer simpleMessageListenerContainer = new SimpleMessageListenerContainer(factory);
                // All queues share this one container and its single listener. The handler is then
                // chosen per message, not per container.
                for (String queueName : queueNameList) {
                    simpleMessageListenerContainer.addQueueNames(queueName);
                }
                // The listener only queues the work and returns. Up to 10 messages are therefore
                // handled at once, and finish order can differ from arrival order.
                simpleMessageListenerContainer.setMessageListener((Message message) -> {
                    threadPool.execute(new Runnable() {

                        @Override
                        public void run() {
                            // 分发线程，实现线程池
                            for (String s : consumerMap.keySet()) {
                                // 添加记录时队列名称一致,扫描到消费类并读取 继续解析body结果
                                if (s.equals(message.getMessageProperties().getConsumerQueue())) {
                                    // new String(byte[]) decodes with the platform's default
                                    // charset. HashMap keys are unique, so at most one handler
                                    // matches, and returning skips the unmatched-queue message.
                                    consumerMap.get(s).process(new String(message.getBody()));
                                    return;
                                }
                            }
                            // 未来使用log4j替代输出
                            System.out.println(message.getMessageProperties().getConsumerQueue() + "为配置消费类");
                            // 需要增加默认的消息类

                        }
                    });
                });
                // run ends after start. The container's consumers and the pool's threads go on
                // handling messages.
                simpleMessageListenerContainer.start();
            }
        };
        Thread thread = new Thread(runnable);
        // createThread returns at once while scanning and setup continue on the new thread. Each
        // call builds its own map, thread pool, factory and container.
        thread.start();
    }
}
