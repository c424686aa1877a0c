/*
 * Runs a dedicated thread that holds a blocking Redis Cluster subscription for the given channels
 * and hands every received message to the shared PubSubSubscriber. It resubscribes after any
 * failure and stops when the subscription ends normally or when interrupted during the pause
 * between retries.
 */
package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class PubSubListener extends Thread {

    private final Logger            logger;
    private final PubSubSubscriber  pubSubSubscriber;
    private final JedisCluster      jedisCluster;
    private final String[]          channels;

    public PubSubListener(final String identifier, final JedisCluster jedisCluster, final PubSubSubscriber pubSubSubscriber,
            final String[] channels) {
        super("PubSubListener[" + identifier + "]");
        this.pubSubSubscriber = pubSubSubscriber;
        this.jedisCluster = jedisCluster;
        this.channels = channels;
        // The logger takes the thread name, so log lines carry the identifier passed in.
        this.logger = LoggerFactory.getLogger(this.getName());
    }

    @Override
    public void run() {
        logger.debug("Inside PubSubListener");
        while (true) {
            try {
                // This call blocks until the subscriber unsubscribes. After a failure the thread
                // waits a second and subscribes again, on a node that answers.
                jedisCluster.subscribe(pubSubSubscriber, this.channels);
                // A normal return means the subscription ended, so the thread exits instead of
                // subscribing again.
                return;
            } catch (Exception e) {
                logger.error("subscribe channel error", e);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the retry pause is the way to stop the thread while
                // subscribe keeps failing.
                return;
            }
        }
    }
}
