/*
 * Tests of the connection and channel pool against a broker on localhost. Each test gets a pool
 * from getRabbitMQPool, whose second argument true returns the one shared pool whatever properties
 * later calls pass, so tests that change properties pass false. Channels are taken and released
 * together with the connection name they were issued under, and closeChannel and closeConnection
 * report whether the pool held what they were given. properties() is reused by the producer tests.
 */
package com.evraro.mq.common.pool;

import com.rabbitmq.client.Channel;

import java.util.Properties;

import org.junit.Test;
import org.springframework.amqp.rabbit.connection.Connection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RabbitMQPoolTest {

    /** 本机RabbitMQ的连接参数 */
    public static Properties properties() {
        Properties properties = new Properties();
        properties.setProperty("host", "localhost");
        properties.setProperty("port", "5672");
        properties.setProperty("username", "guest");
        properties.setProperty("password", "guest");
        properties.setProperty("virtualHost", "/");
        // Counts are parsed as integers; without initChannelPoolNum getRabbitMQPool throws
        // NumberFormatException, as missingChannelCountIsRefused expects.
        properties.setProperty("initChannelPoolNum", "1");
        properties.setProperty("initConnectionPoolNum", "1");
        return properties;
    }

    @Test
    public void releasedChannelIsHandedOutAgainAndClosesWhenIdle() {
        RabbitMQPool pool = RabbitMQPool.getRabbitMQPool(properties(), true);
        RabbitMQPool.ChannelWithConnectionName taken = pool.getChannelWithConnectionName();
        // The channel goes back under the name it was issued with; the next take must return that
        // very channel object.
        pool.releaseChannel(taken.getChannel(), taken.getConnectionName());
        Channel again = pool.getChannelWithConnectionName().getChannel();
        assertSame(taken.getChannel(), again);
        pool.releaseChannel(again, taken.getConnectionName());
        // closeChannel answers true for the pooled channel, and a channel taken after that close
        // must also close with true.
        assertTrue(pool.closeChannel(again));
        assertTrue(pool.closeChannel(pool.getChannelWithConnectionName().getChannel()));
    }

    @Test
    public void connectionOpenedForAnEmptyPoolJoinsIt() {
        Properties properties = properties();
        properties.setProperty("initConnectionPoolNum", "0");
        RabbitMQPool pool = RabbitMQPool.getRabbitMQPool(properties, false);
        // Drains the pool by closing connections until getConnection throws
        // IllegalArgumentException, the signal that it is empty.
        try {
            while (true) {
                pool.closeConnection(pool.getConnection());
            }
        } catch (IllegalArgumentException empty) {
            // 连接池已空
        }
        // Asking for a channel with no connection left makes the pool open one; the assertion
        // expects that connection to be handed out and recognised as pooled.
        pool.getChannelWithConnectionName();
        assertTrue(pool.closeConnection(pool.getConnection()));
    }

    @Test
    public void closeConnectionClosesOnlyPooledConnections() {
        RabbitMQPool pool = RabbitMQPool.getRabbitMQPool(properties(), false);
        assertTrue(pool.closeConnection(pool.getConnection()));
        // Made straight from the factory, this connection was never pooled, so closeConnection
        // returns false and the test closes it itself.
        Connection unknown = pool.getFactory().createConnection();
        assertFalse(pool.closeConnection(unknown));
        unknown.close();
    }

    @Test(expected = NumberFormatException.class)
    public void missingChannelCountIsRefused() {
        Properties properties = properties();
        properties.remove("initChannelPoolNum");
        RabbitMQPool.getRabbitMQPool(properties, false);
    }

    @Test
    public void sharedPoolIsOneInstance() {
        // The second call passes empty properties and still gets the first pool, so only the
        // properties of the first shared call take effect.
        assertSame(RabbitMQPool.getRabbitMQPool(properties(), true), RabbitMQPool.getRabbitMQPool(new Properties(), true));
    }
}
