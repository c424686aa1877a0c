package balance;

/**
 * Set by the library's caller with BalanceManager.setBalanceFreezer; told when an account is
 * frozen or unfrozen by a message on BalanceFreezeChannel.
 */
public interface BalanceFreezer {

    void onAccFreeze(long accountID);

    void onAccUnfreeze(long accountID);
}
