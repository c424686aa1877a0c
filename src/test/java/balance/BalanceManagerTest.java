/*
 * Drives BalanceManager end to end against live Redis and MariaDB. Each test writes account rows
 * straight into vbClientBalance, leases through managers A and B, and checks the Redis hash's
 * balance, its BMId field and the messages seen on the sync and freeze channels. A background
 * subscriber gathers every message on both channels into one shared list, and tests mostly wait on
 * that list or on Redis with a polling await. The worked numbers follow what the assertions
 * expect: chunks of 1000 moved from Redis per manager, a 75 % release, and a full-release
 * threshold of 20.
 */
package balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cluster.ClusterObserver;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;

/**
 * Runs against the Redis Cluster and MariaDB that .ci/services starts. Manager A is built from
 * host and port, manager B from A's observer; each test uses accounts of its own.
 */
public class BalanceManagerTest {
    private static final String HOST = "localhost";
    private static final int PORT = 7000;
    private static final String PASSWORD = "balance";
    /**
     * These are shared by every test, so any setting a test changes on them must be restored
     * afterwards.
     */
    private static BalanceManager managerA, managerB;
    private static JedisCluster cluster;
    /**
     * Written by the collector thread and read by the tests, so it needs to be thread-safe. It is
     * never cleared, so a check on it relies on the account id being unique to one test.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new instance per test by default, so this holds only the current test's
     * accounts.
     */
    private final List<Long> accounts = new ArrayList<>();

    @BeforeAll
    static void startManagers() throws Exception {
        managerA = new BalanceManager("A", HOST, PORT, PASSWORD);
        managerB = new BalanceManager("B", managerA.getClusterObserver());
        // Both managers and the tests share this one connection object from A's observer.
        cluster = managerA.getClusterObserver().getClusterConnection();
        JedisPubSub collector = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                messages.add(message);
            }
        };
        new Thread(() -> {
            // Subscribes again once listenersSubscribeAgainAfterTheirConnectionsDrop drops it.
            while (true) {
                try {
                    // This call blocks while the subscription lasts and returns or throws once it
                    // ends.
                    cluster.subscribe(collector, BalanceManager.BALANCE_SYNC_CHANNEL, BalanceManager.BALANCE_FREEZE_CHANNEL);
                } catch (Exception e) {
                    // dropped: subscribe again
                }
            }
        }).start();
        // Three subscriptions to the freeze channel: the collector's, plus one per manager, going
        // by the rise to four when C starts.
        await(() -> subscribers() == 3);
    }

    @AfterEach
    void removeKeys() {
        accounts.forEach(accountId -> cluster.del(key(accountId)));
    }

    @Test
    void leaseSeedsRedisOnceAndTakesOneChunk() {
        account(9001, 1500, 500);
        // 1500 balance plus 500 credit limit gives 2000.
        assertEquals(2000, managerA.readFromDb(9001));
        assertEquals(100, managerA.getLease(9001, 100));
        // The first lease seeds Redis with 2000 and moves a 1000 chunk to A, though only 100 was
        // asked for.
        assertEquals(1000, redisBalance(9001));
        assertEquals("A", cluster.hget(key(9001), "BMId"));
        // B takes the other 1000 as its own chunk, and BMId then lists both holders.
        assertEquals(100, managerB.getLease(9001, 100));
        assertEquals(0, redisBalance(9001));
        assertEquals("A,B", cluster.hget(key(9001), "BMId"));
    }

    @Test
    void returnedLeaseIsServedFromTheLocalBalance() {
        account(9002, 1500, 500);
        managerA.getLease(9002, 100);
        managerA.returnLease(9002, 50);
        // 925 is more than the 900 left before the return, less than the 950 after it.
        assertEquals(925, managerA.getLease(9002, 925));
        assertEquals(1000, redisBalance(9002));
    }

    @Test
    void partialLeaseThenBackOffThenEmptyLease() throws Exception {
        account(9003, 300, 0);
        // Only 300 exists, so A is given all of it and Redis drops to 0.
        assertEquals(300, managerA.getLease(9003, 500));
        assertEquals(0, redisBalance(9003));
        // Asked during the back-off, this returns 0 without touching Redis, so nothing is
        // published.
        assertEquals(0, managerA.getLease(9003, 10));
        Thread.sleep(1100);
        assertEquals(0, managerA.getLease(9003, 10));
        assertEquals(0, redisBalance(9003));
        await(() -> messages.contains("EmptyLease:9003:A"));
        // Only the request after the back-off reached Redis and announced the empty lease.
        assertEquals(1, messages.stream().filter("EmptyLease:9003:A"::equals).count());
    }

    @Test
    void refusedRequestsAndMissingRowGiveZero() {
        account(9004, 2000, 0);
        // A negative amount, and 0.004 (which is 0.00 at two places), both give 0, and Redis keeps
        // the full 2000.
        assertEquals(0, managerA.getLease(9004, -5));
        assertEquals(0, managerA.getLease(9004, 0.004));
        assertEquals(2000, redisBalance(9004));
        // No test writes a row for 9999, so readFromDb is expected to give 0 rather than throw.
        assertEquals(0, managerA.readFromDb(9999));
    }

    @Test
    void emptyLeaseReleasesPartOrAllOfTheLocalLease() throws Exception {
        // 900 held is over the threshold, so 75 % of it, 675, goes back. 15 held is within 20, so
        // all 15 goes back.
        assertReleasedOnEmptyLease(9011, 900, 675);
        assertReleasedOnEmptyLease(9012, 15, 15);
    }

    @Test
    void failedReleaseKeepsTheLocalLease() {
        account(9005, 2000, 0);
        managerA.getLease(9005, 100);
        // A non-numeric balance makes the release attempted by returnLeaseOnRequest fail. The call
        // must still not throw, or the test fails.
        cluster.hset(key(9005), LeaseDTO.BALANCE_FIELD, "none");
        managerA.returnLeaseOnRequest(9005);
        // Restoring 1000 lets the last assertion show whether anything moved to or from Redis
        // afterwards.
        cluster.hset(key(9005), LeaseDTO.BALANCE_FIELD, "1000");
        // The 900 are still local, so Redis isn't touched.
        assertEquals(899, managerA.getLease(9005, 899));
        assertEquals(1000, redisBalance(9005));
    }

    @Test
    void listenersSubscribeAgainAfterTheirConnectionsDrop() throws Exception {
        // CLIENT KILL of pubsub clients on every node ends every subscription, the managers' and
        // the collector's alike.
        for (ConnectionPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = new Jedis(pool.getResource())) {
                jedis.clientKill(ClientKillParams.clientKillParams().type(ClientType.PUBSUB));
            }
        }
        // The count only reaches three again once A, B and the collector have each resubscribed.
        // The release check then shows that A still hears EmptyLease.
        await(() -> subscribers() == 3);
        assertReleasedOnEmptyLease(9015, 900, 675);
    }

    @Test
    void settingsChangeTheRelease() throws Exception {
        managerA.setPercentageToRelease(50);
        // The out-of-range values 101 and -1 are expected to be ignored, leaving 50. A negative
        // threshold likewise leaves 20.
        managerA.setPercentageToRelease(101);
        managerA.setPercentageToRelease(-1);
        managerA.setThresholdToReleaseFullAmount(-1);
        assertEquals(50, managerA.getPercentageToRelease());
        assertEquals(20, managerA.getThresholdToReleaseFullAmount());
        try {
            // At 50 %, 900 held gives 450 back.
            assertReleasedOnEmptyLease(9013, 900, 450);
            managerA.setThresholdToReleaseFullAmount(1000);
            // With the threshold raised to 1000, the 900 held falls within it and goes back whole.
            assertReleasedOnEmptyLease(9014, 900, 900);
        } finally {
            // managerA is shared, so the defaults are restored even when an assertion fails.
            managerA.setPercentageToRelease(75);
            managerA.setThresholdToReleaseFullAmount(20);
        }
    }

    @Test
    void freezeReturnsTheLeaseAndUnfreezeResumesLeasing() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        managerA.setBalanceFreezer(new BalanceFreezer() {
            @Override
            public void onAccFreeze(long accountID) {
                calls.add("freeze " + accountID);
            }

            @Override
            public void onAccUnfreeze(long accountID) {
                calls.add("unfreeze " + accountID);
            }
        });
        account(9021, 2000, 0);
        account(9022, 2000, 0);
        managerA.getLease(9021, 100);
        // A handles messages in order, so 9022, never leased, is frozen once 9021 is complete.
        cluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9022:test");
        cluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9021:test");
        await(() -> messages.contains("FreezeRequestComplete:9021:A"));
        assertTrue(messages.indexOf("ACKFreezeRequest:9021:A") < messages.indexOf("FreezeRequestComplete:9021:A"));
        // Only 9021, which A leased, reaches the freezer. 9022 is still expected to refuse leases.
        assertEquals(List.of("freeze 9021"), calls);
        // A's 900 local went back to Redis: 1000 + 900 = 1900.
        assertEquals(1900, redisBalance(9021));
        assertEquals(0, managerA.getLease(9021, 10));
        assertEquals(0, managerA.getLease(9022, 10));

        cluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "UnfreezeRequest:9022:test");
        cluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "UnfreezeRequest:9021:test");
        await(() -> messages.contains("UnfreezeRequestComplete:9021:A"));
        assertEquals(List.of("freeze 9021", "unfreeze 9021"), calls);
        // A takes a new 1000 chunk from the 1900, leaving 900 in Redis and 990 held locally after
        // this lease.
        assertEquals(10, managerA.getLease(9021, 10));
        assertEquals(10, managerA.getLease(9022, 10));
        // A second freeze within 10 s of the first still returns the whole local lease.
        cluster.publish(BalanceManager.BALANCE_FREEZE_CHANNEL, "FreezeRequest:9021:test");
        await(() -> messages.stream().filter("FreezeRequestComplete:9021:A"::equals).count() == 2);
        // 900 left in Redis + the 990 A held = 1890.
        assertEquals(1890, redisBalance(9021));
        // Removes this test's freezer from the shared managerA.
        managerA.setBalanceFreezer(null);
    }

    @Test
    void shutdownReturnsLeasesRemovesItsIdAndUnsubscribes() throws Exception {
        BalanceManager managerC = new BalanceManager("C", new ClusterObserver(HOST, PORT, PASSWORD));
        // C's own observer and manager add a fourth subscription.
        await(() -> subscribers() == 4);
        account(9031, 2000, 0);
        account(9032, 2000, 0);
        account(9033, 2000, 0);
        managerC.getLease(9031, 100);
        // A takes the other 1000 of 9031, so Redis holds 0 and both managers hold a chunk.
        managerA.getLease(9031, 100);
        managerC.getLease(9032, 100);
        // 15 left locally is released in full on request; the 985 handed back stay local.
        managerC.getLease(9033, 985);
        managerC.returnLeaseOnRequest(9033);
        managerC.returnLease(9033, 985);
        managerC.onProcessShutdown();
        // C's 900 goes back to the emptied Redis, and only A is left in BMId.
        assertEquals(900, redisBalance(9031));
        assertEquals("A", cluster.hget(key(9031), "BMId"));
        assertEquals(1900, redisBalance(9032));
        // C was the only holder of 9032, so after 1000 + 900 the BMId field is expected to be
        // gone.
        assertNull(cluster.hget(key(9032), "BMId"));
        // 1000 left after C's chunk, +15 on request, +985 at shutdown, gives 2000.
        assertEquals(2000, redisBalance(9033));
        // Falling back to three shows that C's subscription ended.
        await(() -> subscribers() == 3);
    }

    /**
     * A holds the given local lease; B empties Redis, so EmptyLease is published and A releases
     * part or all of what it holds.
     */
    private void assertReleasedOnEmptyLease(long accountId, double heldByA, double released) throws Exception {
        account(accountId, 2000, 0);
        // A takes a 1000 chunk from the 2000 and keeps heldByA of it; for example, asking 100
        // leaves 900 held.
        managerA.getLease(accountId, 1000 - heldByA);
        // B takes the other 1000 as its chunk and keeps 1 of it, leaving Redis at 0.
        managerB.getLease(accountId, 999);
        // With only 1 held locally and Redis empty, asking 5 makes B publish EmptyLease.
        managerB.getLease(accountId, 5);
        await(() -> messages.contains("EmptyLease:" + accountId + ":B"));
        // Redis was 0, so its balance now equals exactly what A released.
        await(() -> redisBalance(accountId) == released);
    }

    private void account(long accountId, double balance, double creditLimit) {
        try {
            Connection connection = DatabaseManager.getInstance().getConnection();
            // REPLACE overwrites any row left over from an earlier run.
            try (PreparedStatement statement = connection.prepareStatement("REPLACE INTO vbClientBalance (cbAccountID, cbBalance, cbCreditLimit) VALUES (?, ?, ?)")) {
                statement.setLong(1, accountId);
                statement.setDouble(2, balance);
                statement.setDouble(3, creditLimit);
                statement.executeUpdate();
            }
            // The connection is only handed back on success; any failure is rethrown unchecked and
            // fails the test at the caller.
            DatabaseManager.getInstance().freeConnection(connection);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Deleting the key makes the next lease seed Redis from this row again.
        cluster.del(key(accountId));
        // Recorded so that removeKeys deletes the key after the test.
        accounts.add(accountId);
    }

    private static String key(long accountId) {
        return BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountId;
    }

    private static double redisBalance(long accountId) {
        // hget gives null for a missing key or field, and Double.parseDouble(null) throws
        // NullPointerException, so this is only called once the hash has been seeded.
        return Double.parseDouble(cluster.hget(key(accountId), LeaseDTO.BALANCE_FIELD));
    }

    /**
     * Subscribers of BalanceFreezeChannel summed over the masters, since each counts only its own.
     */
    private static long subscribers() {
        long count = 0;
        for (ConnectionPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = new Jedis(pool.getResource())) {
                // PUBSUB NUMSUB reports a count for each channel asked about, zero when it has no
                // subscriber.
                count += jedis.pubsubNumSub(BalanceManager.BALANCE_FREEZE_CHANNEL).get(BalanceManager.BALANCE_FREEZE_CHANNEL);
            }
        }
        return count;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms. Once 10 s have passed and the condition is still false, the assertion
        // fails the test with its message.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met within 10 s");
            Thread.sleep(20);
        }
    }
}
