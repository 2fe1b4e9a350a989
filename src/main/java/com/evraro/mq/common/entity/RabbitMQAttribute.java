/*
 * Plain mutable bean holding the host, port, user name, password and virtual host of a broker
 * connection. The example and the producer test fill one with setters and hand it to
 * RabbitConsumeThreadBuilder.setRabbitMQAttribute before createThread. The consumer side reads its
 * settings from here rather than from the pool properties.
 */
package com.evraro.mq.common.entity;

/**
 * RabbitMQ连接参数
 */
public class RabbitMQAttribute {

    private String host;

    /**
     * Stays 0 until setPort is called; the shown callers set 5672.
     */
    private int port;

    private String username;

    private String password;

    private String virtualHost;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }
}
