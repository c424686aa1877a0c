/*
 * Caches one account's spendable balance locally and moves it to and from the Redis hash field
 * cbBalance under vbClientBalance:<accountID>. The constructor seeds that record from the database
 * if it is missing and records the manager identifier with a Lua script. getLease serves requests
 * from the local balance, refilling it in chunks with atomic hincrByFloat calls and handling a
 * full, partial or empty Redis balance. decreaseLeaseAmount takes unused amounts back locally, and
 * returnAvailableBalancePercentage pushes a share back to Redis. Local balance changes go through
 * localBalanceTransactionLock, while the frozen flag and the two timestamps decide when leases or
 * full releases are refused.
 */
package balance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

import util.DisplayFormat;
import util.Functions;

public class LeaseDTO {
    private final Logger logger;
    private final long accountID;
    public final static String BALANCE_FIELD = "cbBalance";
    private final BalanceManager balanceManager;
    /**
     * Amount already taken out of Redis but not yet handed to a caller, rounded after each change
     * in getLease and decreaseLeaseAmount.
     */
    private double availableLocalBalance;
    private boolean isFrozen;
    private long balanceZeroTime;//when the local balance last ran out; leases are refused for 1 second after
    /**
     * Set each time a full release of an unfrozen account goes ahead; starting at 0 lets the first
     * one through.
     */
    private long fullBalanceReleaseTime;
    public final static long WAIT_TIME_BEFORE_FULL_RELEASE = 10; //10 seconds
    /**
     * Guards availableLocalBalance; Redis calls in returnAvailableBalancePercentage run outside
     * it.
     */
    private final Object localBalanceTransactionLock = new Object();

    /**
     * The timestamps start at 0 so neither the 1-second lease block nor the 10-second release
     * guard affects the first call.
     */
    public LeaseDTO(long accountID, BalanceManager balanceManager) {
        this.accountID = accountID;
        this.balanceManager = balanceManager;
        this.balanceZeroTime = 0;
        this.availableLocalBalance = 0;
        this.fullBalanceReleaseTime = 0;
        this.isFrozen = false;
        this.logger = LoggerFactory.getLogger("LeaseDTO{" + accountID + "}");
        loadLeaseInfoToClusterIfNotPresent();
    }

    private void loadLeaseInfoToClusterIfNotPresent() {
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountID;
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            if (!jedisCluster.exists(leaseKey)) {
                try {
                    logger.debug("Reading accountID: {} from database", accountID);
                    double dbBalance = balanceManager.readFromDb(accountID);
                    if (dbBalance != 0) {
                        // hincrByFloat returns the new total, e.g. with a database balance of 500
                        // and another manager having loaded 500 first, the result is 1000, not
                        // 500, so 500 is taken back off.
                        double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, dbBalance);
                        if (remainingBalance != dbBalance) {
                            /*Undo the increase if the record already held a balance,
                            which indicates another BM has loaded the same
                            account on to the same record.
                             */
                            jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, -dbBalance);
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Exception", e);
                }
            }
            logger.debug("Trying to update BMId field");
            // Runs whether or not the record already existed, so every manager that uses the
            // account is recorded.
            executeLuaScript("BMIdInsertion.lua", jedisCluster, leaseKey);

        } catch (Exception e) {
            logger.debug("Exception", e);
        }
        // The connection is released on every path, including after a caught exception.
        balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
    }


    public double getLease(double lease){
        if(this.isFrozen){
            return 0.0;
        }
        // Rounded before the checks, so a request that rounds to zero returns 0 without touching
        // Redis.
        lease = DisplayFormat.getRoundedDecimal(lease, DisplayFormat.getDefaultDecimalPoint());
        if (lease == 0) {
            return lease;
        }
        if(lease < 0){
            logger.error("Negative lease: "+lease+" was asked from: "+ Functions.getStackTrace());
            return 0.0;
        }
        // For one second after the local balance ran out, requests return 0 without another Redis
        // call.
        if ((System.currentTimeMillis() - this.balanceZeroTime) < 1000) {
            return 0.0;
        }
        synchronized (localBalanceTransactionLock) {
            // Strictly greater: a request equal to the local balance still triggers a refill, e.g.
            // local 100 and request 100.
            if (this.availableLocalBalance > lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                return lease;
            }

            String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountID;
            long startTime = System.currentTimeMillis();
            JedisCluster jedisCluster = null;
            try {
                jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
                double localBalanceLeaseChunk = balanceManager.getDefaultLeaseChunkAmount();
                // With a chunk of 1000: Redis at 1500 leaves 500 and the full chunk is kept; Redis
                // at 300 gives -700, so 700 goes back and 300 is kept; Redis at 0 or below gives
                // -1000 or less, so the whole chunk goes back and an empty lease is published.
                double remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, -localBalanceLeaseChunk);
                long secondTime = System.currentTimeMillis();
                remainingBalance = DisplayFormat.getRoundedDecimal(remainingBalance, DisplayFormat.getDefaultDecimalPoint());
                long time = secondTime - startTime;
                logger.debug("Increase lease: {} result {} time {} ms", localBalanceLeaseChunk, remainingBalance, time);
                if (remainingBalance >= 0) {
                    /*
                    Lease has been increased, as expected
                     */
                    availableLocalBalance += localBalanceLeaseChunk;
                    availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                } else if (-remainingBalance < localBalanceLeaseChunk) {
                    /*
                    The balance in Redis was < localBalanceLeaseChunk but positive
                    Doing partial lease
                     */
                    double returnBalance = -remainingBalance;
                    returnBalance = DisplayFormat.getRoundedDecimal(returnBalance, DisplayFormat.getDefaultDecimalPoint());
                    jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, returnBalance);
                    availableLocalBalance += localBalanceLeaseChunk - returnBalance;
                    availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
                    logger.warn("Returned back negative lease {} and doing partial lease {} ", returnBalance, localBalanceLeaseChunk - returnBalance);
                } else {
                    /*
                    The balance in Redis was already zero or below;
                    the whole chunk is returned and the empty lease is announced
                     */
                    remainingBalance = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, localBalanceLeaseChunk);
                    remainingBalance = DisplayFormat.getRoundedDecimal(remainingBalance, DisplayFormat.getDefaultDecimalPoint());
                    logger.debug("Returned lease: {} result {}", localBalanceLeaseChunk, remainingBalance);
                    balanceManager.getPubSubPublisher().publishEmptyLeaseStatus(accountID);
                }
            } catch (Exception e) {
                logger.debug("Exception", e);
            }
            balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
            // After the refill, or a failed one, the request is served in full if possible;
            // otherwise whatever is left is given out, e.g. local 300 for a request of 400 returns
            // 300, and the 1-second block starts.
            if (this.availableLocalBalance > lease) {
                availableLocalBalance -= lease;
                availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            } else if (this.availableLocalBalance > 0) {
                lease = this.availableLocalBalance;
                this.availableLocalBalance = 0;
                this.balanceZeroTime = System.currentTimeMillis();
            } else {
                lease = 0;
                this.balanceZeroTime = System.currentTimeMillis();
            }
            return lease;
        }
    }

    /**
     * Credits the local balance only; a negative amount is logged but still added, lowering the
     * balance.
     */
    public void decreaseLeaseAmount(double extraLease) {
        if (extraLease == 0) {
            return;
        }
        if(extraLease < 0){
            logger.warn("Returning negative lease: "+extraLease+" calledFrom: "+ Functions.getStackTrace());
        }
        synchronized (localBalanceTransactionLock){
            availableLocalBalance += extraLease;
            availableLocalBalance = DisplayFormat.getRoundedDecimal(availableLocalBalance, DisplayFormat.getDefaultDecimalPoint());
            logger.debug("Returned lease: {} result {}", extraLease, availableLocalBalance);
        }
    }

    /*
    This function returns the local balance to Redis as per the
    passed percentage value.
     */
    public void returnAvailableBalancePercentage(double percentage){
        if(availableLocalBalance == 0){
            return;
        }
        // An unfrozen full release is allowed once per 10 seconds and its time is recorded before
        // the transfer; partial releases are never limited.
        if(percentage == 100 && !isFrozen){ //Ensure threshold if full balance is requested, unless frozen
            if((System.currentTimeMillis() - this.fullBalanceReleaseTime) < WAIT_TIME_BEFORE_FULL_RELEASE*1000) {
                logger.debug("Balance release time is under threshold");
                return;
            } else {
                this.fullBalanceReleaseTime = System.currentTimeMillis();
            }
        }
        double releaseAmount;
        synchronized (localBalanceTransactionLock){
            // The amount is removed locally under the lock before the Redis call, e.g. 200 at 75%
            // sends 150 and keeps 50.
            releaseAmount = (availableLocalBalance * percentage)/100;
            availableLocalBalance = availableLocalBalance - releaseAmount;
        }
        String leaseKey = BalanceManager.CLIENT_BALANCE_TABLE + BalanceManager.TOKENIZER + accountID;
        long startTime = System.currentTimeMillis();
        JedisCluster jedisCluster = null;
        try {
            jedisCluster = balanceManager.getClusterObserver().getClusterConnection();
            releaseAmount = DisplayFormat.getRoundedDecimal(releaseAmount, DisplayFormat.getDefaultDecimalPoint());
            double availableAmountInRedis = jedisCluster.hincrByFloat(leaseKey, BALANCE_FIELD, releaseAmount);
            long time = System.currentTimeMillis() - startTime;
            availableAmountInRedis = DisplayFormat.getRoundedDecimal(availableAmountInRedis, DisplayFormat.getDefaultDecimalPoint());
            logger.debug("Returned lease: {}, availableAmountInRedis: {}, Time: {} ms",
                    releaseAmount, availableAmountInRedis, time);
        }  catch (Exception e){
            logger.debug("Exception", e);
            synchronized (localBalanceTransactionLock){
                // If the transfer fails, the amount is put back into the local balance so it is
                // not lost.
                availableLocalBalance += releaseAmount;
            }
        }
        balanceManager.getClusterObserver().freeClusterConnection(jedisCluster);
    }

    //Method to load Lua script from resources
    private String loadLuaScript(String fileName) {
        StringBuilder luaScript = new StringBuilder();
        try (InputStream in = LeaseDTO.class.getClassLoader().getResourceAsStream(fileName);) {
            assert in != null;
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                luaScript.append(line).append("\n");
            }
        } catch (IOException e) {
            logger.error("Exception while reading lua script", e);
        }
        return luaScript.toString();
    }


    public void executeLuaScript(String luaFileName, JedisCluster jedisCluster, String leaseKey) {
        String luaScript = loadLuaScript(luaFileName);

        // KEYS[1] and ARGV[1] are both the lease key and ARGV[2] is the manager identifier;
        // passing the key lets the cluster client send the script to that key's slot.
        ArrayList<String> keyList = new ArrayList<>();
        keyList.add(leaseKey);
        ArrayList<String> argList = new ArrayList<>();
        argList.add(leaseKey);
        argList.add(balanceManager.getIdentifier());
        jedisCluster.eval(luaScript, keyList, argList);
    }

    public long getAccountID() {
        return accountID;
    }

    /**
     * Read without taking the lock, so the value may trail a concurrent update.
     */
    public double getAvailableLocalBalance() {
        return availableLocalBalance;
    }


    /**
     * getLease gives 0 while this flag is set; releases to Redis still run, and a full one skips
     * the 10-second guard.
     */
    public void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }
}
