package cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

/**
 * Messages take the form "<type>:<accountID>:<identifier>". PubSubSubscriber splits them on ':'
 * and reads only the first two fields, so the type and the account must not contain ':'.
 */
public class PubSubPublisher {

    private final Logger        logger;
    private final String        identifier;
    private final JedisCluster  jedisCluster;

    public PubSubPublisher(final String identifier, final JedisCluster jedisCluster) {
        this.identifier = identifier;
        this.jedisCluster = jedisCluster;
        this.logger = LoggerFactory.getLogger("PubSubPublisher[" + this.identifier + "]");
    }

    public void publishEmptyLeaseStatus(final long accountID) {
        final String message = "EmptyLease:" + accountID + ":" + this.identifier;
        this.jedisCluster.publish("EmptyLeaseChannel", message);
    }

    /**
     * ACK and Complete messages share BalanceFreezeChannel. PubSubSubscriber does not act on these
     * types.
     */
    public void ackFreezeRequest(final long accountID) {
        final String message = "ACKFreezeRequest:" + accountID + ":" + this.identifier;
        this.jedisCluster.publish("BalanceFreezeChannel", message);
    }

    public void publishCompletedFreeze(final long accountID) {
        final String message = "FreezeRequestComplete:" + accountID + ":" + this.identifier;
        this.jedisCluster.publish("BalanceFreezeChannel", message);
    }

    public void publishCompletedUnfreeze(final long accountID) {
        final String message = "UnfreezeRequestComplete:" + accountID + ":" + this.identifier;
        this.jedisCluster.publish("BalanceFreezeChannel", message);
    }
}
