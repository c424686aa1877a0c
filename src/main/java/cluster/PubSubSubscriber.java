/*
 * Receives Redis pub/sub messages and turns them into BalanceManager calls. Each message is split
 * on BalanceManager.TOKENIZER, its first token picks the action and its second is parsed as the
 * account ID. Messages with an unknown first token are ignored, and subscribe and unsubscribe
 * events are only logged.
 */
package cluster;

import balance.BalanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class PubSubSubscriber extends JedisPubSub {

    private final Logger          logger;
    private final BalanceManager  balanceManager;

    public PubSubSubscriber(final BalanceManager balanceManager) {
        this.balanceManager = balanceManager;
        // balanceManager must be non-null here because its identifier names the logger.
        this.logger = LoggerFactory.getLogger("PubSubSubscriber[" + this.balanceManager.getIdentifier() + "]");
    }

    @Override
    public void onMessage(final String channel, final String message) {
        this.logger.debug("receive redis published message, channel {}, message {}", channel, message);
        // split reads TOKENIZER as a regular expression; a message with no second token throws
        // ArrayIndexOutOfBoundsException and a non-numeric ID throws NumberFormatException.
        final String[] tokens = message.split(BalanceManager.TOKENIZER);
        // Codes match ignoring case, and the sender's identifier token is never read, so
        // self-published messages are handled too.
        if (tokens[0].equalsIgnoreCase(BalanceManager.LEASE_EMPTY_STATUS)) {
            this.balanceManager.returnLeaseOnRequest(Long.parseLong(tokens[1]));
        } else if (tokens[0].equalsIgnoreCase(BalanceManager.FREEZE_REQUEST)) {
            this.balanceManager.processAccFreezeRequest(Long.parseLong(tokens[1]));
        } else if (tokens[0].equalsIgnoreCase(BalanceManager.UNFREEZE_REQUEST)) {
            this.balanceManager.processAccUnfreezeRequest(Long.parseLong(tokens[1]));
        }

    }

    @Override
    public void onSubscribe(final String channel, final int subscribedChannels) {
        this.logger.debug("subscribe redis channel success, channel {}, subscribedChannels {}", channel, subscribedChannels);
    }

    @Override
    public void onUnsubscribe(final String channel, final int subscribedChannels) {
        this.logger.debug("unsubscribe redis channel, channel {}, subscribedChannels {}", channel, subscribedChannels);
    }
}
