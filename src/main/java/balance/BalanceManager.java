/*
 * Keeps a per-account LeaseDTO cache that draws spendable balance from a shared Redis hash and
 * hands it to callers through getLease and returnLease, while freeze and unfreeze requests stop
 * and resume that flow. The Redis record is seeded from the database through readFromDb when a
 * LeaseDTO is first built. A freeze marks the account, releases its whole local balance back to
 * Redis and publishes an acknowledgement and a completion through PubSubPublisher; an unfreeze
 * clears the marks and publishes its own completion. Both maps are shared between callers and the
 * pub/sub listener thread, and onProcessShutdown hands every cached balance back before
 * unsubscribing.
 */
package balance;

import cluster.ClusterObserver;
import cluster.PubSubListener;
import cluster.PubSubPublisher;
import cluster.PubSubSubscriber;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class BalanceManager {
    private final String identifier;
    public final static String BALANCE_SYNC_CHANNEL = "EmptyLeaseChannel";
    public static final String BALANCE_FREEZE_CHANNEL = "BalanceFreezeChannel";
    public final static String LEASE_EMPTY_STATUS = "EmptyLease";
    public static final String FREEZE_REQUEST = "FreezeRequest";
    public static final String UNFREEZE_REQUEST = "UnfreezeRequest";
    public static final String ACK_FREEZE_REQUEST = "ACKFreezeRequest";
    public static final String FREEZE_COMPLETE = "FreezeRequestComplete";
    public static final String UNFREEZE_COMPLETE = "UnfreezeRequestComplete";
    public static final String TOKENIZER = ":";
    /**
     * Sizes the channel array; the sync and freeze channels fill both slots.
     */
    private static final int maxChannelCount = 2;
    /**
     * Tuning for returnLeaseOnRequest, defaulting to 20 and 75; the setters reject values outside
     * their ranges.
     */
    private double thresholdToReleaseFullAmount, percentageToRelease;
    private BalanceFreezer balanceFreezer;
    /**
     * Key and value are both the account id, so only presence matters; an entry is added only when
     * a freeze arrives before that account has a LeaseDTO, and is removed on unfreeze.
     */
    private ConcurrentHashMap<Long, Long> frozenAccountsMap;
    private final Logger logger;
    public static final String CLIENT_BALANCE_TABLE = "vbClientBalance";
    private final ClusterObserver clusterObserver;
    /**
     * Holds one LeaseDTO per account, built on first use by getLease or returnLease; nothing shown
     * here removes an entry.
     */
    private final ConcurrentHashMap<Long, LeaseDTO> accountIdLeaseDtoMap;
    private final PubSubPublisher pubSubPublisher;
    private final PubSubSubscriber pubSubSubscriber;
    private final PubSubListener pubSubListener;
    /**
     * Size of each draw a LeaseDTO takes from Redis when its local balance cannot cover a request.
     */
    private double defaultLeaseChunkAmount = 1000;

    /**
     * Builds its own ClusterObserver and loads the cluster nodes before the publisher and listener
     * ask it for connections.
     */
    public BalanceManager(String identifier, String redisHost, int redisPort, String redisPass) {
        this.identifier = identifier;
        this.logger = LoggerFactory.getLogger("BalanceManager[" + this.identifier + "]");
        this.clusterObserver = new ClusterObserver(redisHost, redisPort, redisPass);
        this.clusterObserver.loadClusterNodes();
        
        this.logger.debug("Redis connections initialized.");
        //Default process form init
        thresholdToReleaseFullAmount = 20;
        percentageToRelease = 75;
        accountIdLeaseDtoMap = new ConcurrentHashMap<>();
        balanceFreezer = null;
        frozenAccountsMap = new ConcurrentHashMap<>();

        String[] channels = new String[maxChannelCount];
        channels[0] = BALANCE_SYNC_CHANNEL;
        channels[1] = BALANCE_FREEZE_CHANNEL;
        this.pubSubPublisher = new PubSubPublisher(this.identifier, this.clusterObserver.getClusterConnection());

        this.pubSubSubscriber = new PubSubSubscriber(this);
        this.pubSubListener = new PubSubListener(this.identifier, this.clusterObserver.getClusterConnection(), pubSubSubscriber, channels);
        // The listener is started only after every field, including both maps, is assigned.
        this.pubSubListener.start();
    }

    /**
     * Same setup as the other constructor, but with a caller-supplied ClusterObserver;
     * loadClusterNodes is still called on it.
     */
    public BalanceManager(String identifier, ClusterObserver clusterObserver){
        this.identifier = identifier;
        this.logger = LoggerFactory.getLogger("BalanceManager[" + this.identifier + "]");
        this.clusterObserver = clusterObserver;
        this.clusterObserver.loadClusterNodes();

        this.logger.debug("Redis connections initialized.");
        //Default process form init
        thresholdToReleaseFullAmount = 20;
        percentageToRelease = 75;
        accountIdLeaseDtoMap = new ConcurrentHashMap<>();
        balanceFreezer = null;
        frozenAccountsMap = new ConcurrentHashMap<>();

        String[] channels = new String[maxChannelCount];
        channels[0] = BALANCE_SYNC_CHANNEL;
        channels[1] = BALANCE_FREEZE_CHANNEL;
        this.pubSubPublisher = new PubSubPublisher(this.identifier, this.clusterObserver.getClusterConnection());

        this.pubSubSubscriber = new PubSubSubscriber(this);
        this.pubSubListener = new PubSubListener(this.identifier, this.clusterObserver.getClusterConnection(), pubSubSubscriber, channels);
        this.pubSubListener.start();
    }

    /**
     * Returns balance plus credit limit, e.g. cbBalance "50.5" and cbCreditLimit "100" give 150.5.
     * If several rows match, the last one wins; no row or any exception gives 0, which LeaseDTO
     * treats as nothing to load.
     */
    public double readFromDb(long accountId) {
        double balance = 0;
        try {
            Connection connection = DatabaseManager.getInstance().getConnection();
            try (Statement stmt = connection.createStatement();
                 ResultSet resultSet = stmt.executeQuery("select cbBalance, cbCreditLimit from " + CLIENT_BALANCE_TABLE + " where cbAccountID=" + accountId + ";")) {
                while (resultSet.next()) {
                    //balance retrieved is in String, value required in double, so has to be converted
                    balance = Double.parseDouble(resultSet.getString("cbBalance"));
                    double credit = Double.parseDouble(resultSet.getString("cbCreditLimit"));
                    balance += credit;
                }
            } finally {
                // The connection goes back to the pool even when the query or parsing throws.
                DatabaseManager.getInstance().freeConnection(connection);
            }
        } catch (Exception e) {
            logger.debug("Got exception: ", e);
        }
        return balance;
    }

    public double getLease(long accountId, double leaseAmount){
        // Checked before any LeaseDTO exists, so an account frozen before first use gets 0 without
        // any Redis or database access.
        if(frozenAccountsMap.get(accountId) != null){
            return 0.0;
        }
        LeaseDTO leaseDTO;
        // The map lock is held while a new LeaseDTO's constructor reads Redis and the database, so
        // each account gets exactly one LeaseDTO even under concurrent first calls.
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = accountIdLeaseDtoMap.computeIfAbsent(accountId, k -> new LeaseDTO(accountId, this));
        }
        // The lease itself is taken outside the map lock, under the LeaseDTO's own lock.
        return leaseDTO.getLease(leaseAmount);
    }

    /**
     * Adds the unused amount to the local balance only; nothing goes to Redis here, and a frozen
     * account is still credited.
     */
    public void returnLease(long accountId, double leaseAmount){
        LeaseDTO leaseDTO;
        synchronized (accountIdLeaseDtoMap) {
            leaseDTO = accountIdLeaseDtoMap.computeIfAbsent(accountId, k -> new LeaseDTO(accountId, this));
        }
        leaseDTO.decreaseLeaseAmount(leaseAmount);
    }

    /**
     * Returns all or part of the local lease of an account that isn't frozen
     *
     * @param accountID involved in this request
     */
    public void returnLeaseOnRequest(long accountID) {
        // Uses get rather than computeIfAbsent, so an account never leased from is not loaded just
        // to be released.
        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountID);
        if (leaseDTOToRelease == null || frozenAccountsMap.get(accountID) != null) {
            return;
        }
        // Small balances are released in full, larger ones in part. With threshold 20 and 75%, a
        // local balance of 15 is fully returned, while 200 returns 150 and keeps 50. A full
        // release of an account that isn't frozen can be skipped by LeaseDTO's 10-second guard.
        if (leaseDTOToRelease.getAvailableLocalBalance() <= thresholdToReleaseFullAmount) {
            leaseDTOToRelease.returnAvailableBalancePercentage(100);
        } else {
            leaseDTOToRelease.returnAvailableBalancePercentage(percentageToRelease);
        }
    }

    /**
     * Freezes the account
     *
     * @param accountID involved in this request
     */
    public void processAccFreezeRequest(long accountID) {
        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountID);
        //If the LeaseDTO doesn't exist just add it to map, so that bm can
        //know account has been frozen instantaneously
        if(leaseDTOToRelease == null){
            frozenAccountsMap.put(accountID, accountID);
            return;
        }
        // Marking frozen first makes concurrent getLease calls return 0 and lets the full release
        // below bypass the 10-second guard.
        leaseDTOToRelease.setFrozen(true);
        // The acknowledgement goes out before the balance is moved; the completion goes out only
        // after the release call returns.
        pubSubPublisher.ackFreezeRequest(accountID);
        if (balanceFreezer != null) {
            // The freezer is an optional hook; when none is set, the freeze proceeds without a
            // callback.
            balanceFreezer.onAccFreeze(accountID);
        }
        leaseDTOToRelease.returnAvailableBalancePercentage(100);
        pubSubPublisher.publishCompletedFreeze(accountID);
    }

    /**
     * Removes the freeze off the account
     *
     * @param accountID involved in this request
     */
    public void processAccUnfreezeRequest(long accountID) {
        // Removed first so an account frozen before it had a LeaseDTO can lease again even when no
        // LeaseDTO exists.
        frozenAccountsMap.remove(accountID);
        LeaseDTO leaseDTOToRelease = accountIdLeaseDtoMap.get(accountID);
        //Simple processing if no lease dto exists
        // which means no lease was asked for
        if(leaseDTOToRelease == null){
            return;
        }
        if (balanceFreezer != null) {
            balanceFreezer.onAccUnfreeze(accountID);
        }
        // Clearing the flag pulls nothing back from Redis; the next getLease on this account draws
        // a fresh chunk.
        leaseDTOToRelease.setFrozen(false);
        pubSubPublisher.publishCompletedUnfreeze(accountID);
    }


    /**
     * Freezes each cached lease, so its full return to Redis skips the 10-second guard, then runs
     * BMIdRemoval.lua on its key. Unsubscribing comes last, after all accounts are handled.
     */
    public void onProcessShutdown() {
        JedisCluster jedisCluster = clusterObserver.getClusterConnection();
        // Each release inside the loop takes its own connection, while this one is kept for the
        // Lua script calls.
        for(LeaseDTO dto: accountIdLeaseDtoMap.values()){
            dto.setFrozen(true);
            dto.returnAvailableBalancePercentage(100);
            dto.executeLuaScript("BMIdRemoval.lua", jedisCluster, CLIENT_BALANCE_TABLE + TOKENIZER + dto.getAccountID());
        }
        clusterObserver.freeClusterConnection(jedisCluster);
        // Unsubscribing comes after the connection is released, so no freeze request is missed
        // while balances are still being handed back.
        pubSubSubscriber.unsubscribe();
    }

    public String getIdentifier() {
        return identifier;
    }

    public ClusterObserver getClusterObserver() {
        return clusterObserver;
    }

    public double getDefaultLeaseChunkAmount() {
        return defaultLeaseChunkAmount;
    }

    /**
     * Read on every refill, so a new value applies from the next draw of any account.
     */
    public void setDefaultLeaseChunkAmount(double defaultLeaseChunkAmount) {
        this.defaultLeaseChunkAmount = defaultLeaseChunkAmount;
    }

    public double getThresholdToReleaseFullAmount() {
        return thresholdToReleaseFullAmount;
    }

    public void setThresholdToReleaseFullAmount(double thresholdToReleaseFullAmount) {
        // A negative value is logged and ignored; 0 means only an empty local balance would count
        // as small, and an empty balance is skipped by the release anyway.
        if (thresholdToReleaseFullAmount < 0) {
            logger.error("Trying to set thresholdToReleaseFullAmount to an invalid format. Setting it to {}", this.thresholdToReleaseFullAmount);
            return;
        }
        this.thresholdToReleaseFullAmount = thresholdToReleaseFullAmount;
    }

    public double getPercentageToRelease() {
        return percentageToRelease;
    }

    public void setPercentageToRelease(double percentageToRelease) {
        // Values from 0 to 100 inclusive are accepted; 0 makes partial releases move nothing.
        if (percentageToRelease > 100 || percentageToRelease < 0) {
            logger.error("Trying to set percentageToRelease to an invalid format. Setting it to {}", this.percentageToRelease);
            return;
        }
        this.percentageToRelease = percentageToRelease;
    }

    public PubSubPublisher getPubSubPublisher() {
        return pubSubPublisher;
    }

    public BalanceFreezer getBalanceFreezer() {
        return balanceFreezer;
    }

    /**
     * Passing null turns off the freeze and unfreeze callbacks.
     */
    public void setBalanceFreezer(BalanceFreezer balanceFreezer) {
        this.balanceFreezer = balanceFreezer;
    }

}
