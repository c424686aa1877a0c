/*
 * Builds the status messages this node broadcasts about an account and publishes them on Redis
 * Cluster channels. Each message is a status code, the account ID and this node's identifier,
 * joined by BalanceManager.TOKENIZER, which is the layout PubSubSubscriber splits on. Empty-lease
 * status goes to the balance sync channel, while freeze acknowledgements and freeze or unfreeze
 * completions go to the freeze channel.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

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
        // For account 42 this gives the empty-lease code, the separator, 42, the separator, then
        // this node's identifier; receivers read the account from the second token.
        final String message = BalanceManager.LEASE_EMPTY_STATUS + BalanceManager.TOKENIZER + accountID + BalanceManager.TOKENIZER + this.identifier;
        this.jedisCluster.publish(BalanceManager.BALANCE_SYNC_CHANNEL, message);
    }

    public void ackFreezeRequest(final long accountID) {
        final String message = BalanceManager.ACK_FREEZE_REQUEST + BalanceManager.TOKENIZER + accountID + BalanceManager.TOKENIZER + this.identifier;
        // Acknowledgements and completions share the freeze channel and differ only in their
        // leading code.
        this.jedisCluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, message);
    }

    public void publishCompletedFreeze(final long accountID) {
        final String message = BalanceManager.FREEZE_COMPLETE + BalanceManager.TOKENIZER + accountID + BalanceManager.TOKENIZER + this.identifier;
        this.jedisCluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, message);
    }

    public void publishCompletedUnfreeze(final long accountID) {
        final String message = BalanceManager.UNFREEZE_COMPLETE + BalanceManager.TOKENIZER + accountID + BalanceManager.TOKENIZER + this.identifier;
        this.jedisCluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, message);
    }
}
