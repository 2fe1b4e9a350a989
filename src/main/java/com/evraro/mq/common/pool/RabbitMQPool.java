package com.evraro.mq.common.pool;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;

/**
 * Connections and their idle channel lists live in static maps keyed by a random UUID string.
 * createConnection gives each connection it opens a list in channelPool, and the constructor and
 * getChannelWithConnectionName store those connections in connectionPool. The methods that read
 * or change the maps are synchronized.
 */
public class RabbitMQPool {

    private static RabbitMQPool rabbitMQPool = null;

    private ConnectionFactory factory;

    public ConnectionFactory getFactory() {
        return factory;
    }

    public void setFactory(ConnectionFactory factory) {
        this.factory = factory;
    }

    /**
     * Connection Pools .<String : generate UUID by Connection>
     */
    private static Map<String, Connection> connectionPool = new LinkedHashMap<>();

    /**
     * Channel Pools .<connection name (UUID) : LinkedList<Channel>>
     */
    private static Map<String, LinkedList<Channel>> channelPool = new LinkedHashMap<>();

    /**
     * init Connection Pool number
     */
    private int initConnectionPoolNum = 0;

    /**
     * init Channel Pool number
     */
    private int initChannelPoolNum = 0;

    private RabbitMQPool(Properties properties) {

        // Both keys must be present and hold String values. A missing key gives
        // NumberFormatException and a non-String value gives ClassCastException.
        initChannelPoolNum = Integer.valueOf((String) properties.get("initChannelPoolNum"));
        initConnectionPoolNum = Integer.valueOf((String) properties.get("initConnectionPoolNum"));

        //创建连接
        CachingConnectionFactory factory = new CachingConnectionFactory(properties.getProperty("host"), Integer.valueOf(properties.getProperty("port")));
        factory.setUsername(properties.getProperty("username"));
        factory.setPassword(properties.getProperty("password"));
        // CONNECTION cache mode makes each createConnection call hand back a separate connection,
        // so the pool holds distinct connections rather than one shared connection.
        factory.setCacheMode(CachingConnectionFactory.CacheMode.CONNECTION);
        // Connections handed back stay cached for reuse: closing a surplus connection while one of
        // its channels still waits for a confirm deadlocks with the connection's I/O thread.
        factory.setConnectionCacheSize(Integer.MAX_VALUE);
        factory.setVirtualHost(properties.getProperty("virtualHost"));
        factory.setPublisherConfirms(true);

        this.factory = factory;

        // With initConnectionPoolNum 0 the pool starts empty, and the first channel request opens
        // a connection on demand.
        for (int i = 0; i < initConnectionPoolNum; i++) {
            ConnectionWithName connectionWithName = createConnection();
            connectionPool.put(connectionWithName.getConnectionName(), connectionWithName.getConnection());
        }
    }

    /**
     * With isOnly true, the first caller's properties build the single instance and later
     * properties are ignored. With false, a new instance is built, but it fills the same static
     * maps as every other instance.
     */
    public static synchronized RabbitMQPool getRabbitMQPool(Properties properties, boolean isOnly) {
        if (isOnly) {
            if (rabbitMQPool == null) {
                rabbitMQPool = new RabbitMQPool(properties);
            }
            return rabbitMQPool;
        } else {
            return new RabbitMQPool(properties);
        }

    }

    /**
     * Get Channel From Channel Pool. if ConnectionPool size is zero , connection
     * factory will create new connection
     *
     * @return Channel with the name of its Connection
     */
    public synchronized ChannelWithConnectionName getChannelWithConnectionName() {
        // An idle channel is taken from the first connection that has one. A new channel is
        // created only when every list is empty.
        Channel returnChannel = null;
        String connectionName = "";
        for (Map.Entry<String, Connection> entry : connectionPool.entrySet()) {
            LinkedList<Channel> linkedList = channelPool.get(entry.getKey());
            if (linkedList.size() <= 0)
                continue;
            System.out.println("linkedList-size: " + linkedList.size());
            connectionName = entry.getKey();
            // Channels are taken from and returned to the tail of the list, so the most recently
            // released channel is reused first.
            returnChannel = linkedList.getLast();
            linkedList.removeLast();
            break;
        }
        if (connectionName.equals("")) {
            ConnectionWithName connectionWithName;
            if (!connectionPool.isEmpty()) {
                connectionWithName = randomInConnectionPool();
                createChannel(connectionWithName.getConnectionName(), connectionWithName.getConnection());
            } else {
                // A fresh connection comes with initChannelPoolNum channels and joins the pool. If
                // that number is 0, the getLast below throws NoSuchElementException.
                connectionWithName = createConnection();
                connectionPool.put(connectionWithName.getConnectionName(), connectionWithName.getConnection());
            }
            connectionName = connectionWithName.getConnectionName();
            returnChannel = channelPool.get(connectionName).getLast();
            channelPool.get(connectionName).removeLast();
        }

        return new ChannelWithConnectionName(connectionName, returnChannel);
    }

    /**
     * get random Connection with name -> Object
     *
     * @return get random Connection with name -> Object
     */
    private ConnectionWithName randomInConnectionPool() {
        Random random = new Random();
        // nextInt needs a positive bound. On an empty connectionPool it throws
        // IllegalArgumentException, and getConnection is affected the same way.
        int nextInt = random.nextInt(connectionPool.size());
        int num = 0;

        String connectionName = null;
        Connection connection = null;
        for (Map.Entry<String, Connection> entry : connectionPool.entrySet()) {
            if (num == nextInt) {
                connectionName = entry.getKey();
                connection = entry.getValue();
                break;
            }
            num += 1;
        }

        return new ConnectionWithName(connectionName, connection);
    }

    /**
     * Connection通道，连接和Channel形成映射实现Channel随机创建到Connection
     *
     * @see ChannelWithConnectionName#connectionName
     * @see ChannelWithConnectionName#channel
     */
    public static class ChannelWithConnectionName {
        private String connectionName;
        private Channel channel;

        public String getConnectionName() {
            return connectionName;
        }

        public void setConnectionName(String connectionName) {
            this.connectionName = connectionName;
        }

        public Channel getChannel() {
            return channel;
        }

        public void setChannel(Channel channel) {
            this.channel = channel;
        }

        public ChannelWithConnectionName(String connectionName, Channel channel) {
            this.connectionName = connectionName;
            this.channel = channel;
        }
    }

    /**
     * Connection和Name的映射
     *
     * @see ConnectionWithName#connection
     * @see ConnectionWithName#connectionName
     */
    private static class ConnectionWithName {
        private String connectionName;
        private Connection connection;

        public String getConnectionName() {
            return connectionName;
        }

        public Connection getConnection() {
            return connection;
        }

        public ConnectionWithName(String connectionName, Connection connection) {
            this.connectionName = connectionName;
            this.connection = connection;
        }
    }

    /**
     * Create Channel by Connection and save in ChannelPool. if the Connection has
     * no channel list yet, the minimum channels are created first.
     *
     * @param connectionName key of ConnectionPool，String: UUID of the connection
     * @param connection     Connection from ConnectionPool
     */
    private void createChannel(String connectionName, Connection connection) {
        // A connection without a list first gets initChannelPoolNum channels, then one more is
        // added. For example, 3 becomes 4.
        if (channelPool.get(connectionName) == null) {
            initMinChannel(connectionName, connection);
        }
        LinkedList<Channel> channelList = channelPool.get(connectionName);
        // false requests a non-transactional channel.
        channelList.addLast(connection.createChannel(false));
    }

    /**
     * Create Min Channel
     *
     * @param connectionName name of Connection
     * @param connection     Connection
     */
    private void initMinChannel(String connectionName, Connection connection) {
        LinkedList<Channel> channelList = new LinkedList<Channel>();
        for (int i = 0; i < initChannelPoolNum; i++) {
            channelList.add(connection.createChannel(false));
        }
        channelPool.put(connectionName, channelList);
    }

    /**
     * get back channel
     *
     * @param channel        Transmit Channel
     * @param connectionName key of ConnectionPool，String: UUID of the connection
     */
    public synchronized void releaseChannel(Channel channel, String connectionName) {
        // The connection name must still have a list. After closeConnection has removed it,
        // returning a channel here throws NullPointerException.
        LinkedList<Channel> channelList = channelPool.get(connectionName);
        channelList.addLast(channel);
    }

    /**
     * close current Channel and remove it from ChannelPool
     *
     * @param channel transmit Channel
     * @return close is done return true ， otherwise return false
     */
    public synchronized boolean closeChannel(Channel channel) {
        // Only channels currently sitting idle in a list can be matched. A channel that has been
        // handed out is not in any list, so it is only closed.
        String connectionName = null;
        for (Map.Entry<String, LinkedList<Channel>> entry : channelPool.entrySet()) {
            LinkedList<Channel> channelList = entry.getValue();
            for (int i = 0; i < channelList.size(); i++) {
                if (channel.equals(channelList.get(i))) {
                    connectionName = entry.getKey();
                    break;
                }
            }
            if (connectionName != null)
                break;
        }

        try {
            // The channel is closed before it is removed. If close fails, it stays in its list and
            // false is returned.
            channel.close();
            if (connectionName != null)
                channelPool.get(connectionName).remove(channel);
            return true;
        } catch (IOException | TimeoutException ex) {
            return false;
        }
    }

    /**
     * create Connection by Connection Factory
     *
     * @return return current Connection Object
     */
    private ConnectionWithName createConnection() {
        // The random UUID is the key shared by connectionPool and channelPool.
        String connectionName = UUID.randomUUID().toString();
        Connection connection = factory.createConnection();
        initMinChannel(connectionName, connection);
        return new ConnectionWithName(connectionName, connection);
    }

    /**
     * get Connection from Connection Pool. select from Connection Pool
     * randomly
     *
     * @return current Connection
     */
    public synchronized Connection getConnection() {
        ConnectionWithName connectionWithName = randomInConnectionPool();
        return connectionWithName.getConnection();
    }

    /**
     * Close Connection. Close Connection and Channel <with channelPool in
     * Connection> at the same time
     *
     * @param connection transmit from Connection Pool
     * @return Is Close , return true or return false
     */
    public synchronized boolean closeConnection(Connection connection) {
        String connectionName = null;
        // Connections are matched by equals against the pooled ones. An unknown connection is not
        // closed and yields false.
        for (Map.Entry<String, Connection> entry : connectionPool.entrySet()) {
            if (connection.equals(entry.getValue())) {
                connectionName = entry.getKey();
                break;
            }
        }
        if (connectionName != null) {
            try {
                // If close fails, both maps are left unchanged. On success, the connection and its
                // channel list are dropped together.
                connection.close();
                connectionPool.remove(connectionName);
                channelPool.remove(connectionName);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return false;
        }
    }
}
