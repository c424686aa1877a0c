/*
 * Prints one account's leasable amount, then asks for each amount given on the command line in
 * turn and prints what was granted. Any freeze or unfreeze is reported through the freezer.
 * Finally it hands half of the total back and shuts the manager down.
 */
import balance.BalanceFreezer;
import balance.BalanceManager;

/**
 * Leases from one account on the local cluster that .ci/services starts:
 * LeaseExample <accountId> <amount>...
 */
public class LeaseExample {

    public static void main(String[] args) {
        // A missing or non-numeric first argument throws here, before any connection is opened.
        long accountId = Long.parseLong(args[0]);
        BalanceManager balanceManager = new BalanceManager("example", "localhost", 7000, "balance");
        balanceManager.setBalanceFreezer(new BalanceFreezer() {
            @Override
            public void onAccFreeze(long accountID) {
                System.out.println("account " + accountID + " frozen");
            }

            @Override
            public void onAccUnfreeze(long accountID) {
                System.out.println("account " + accountID + " unfrozen");
            }
        });
        System.out.println("leasable amount: " + balanceManager.readFromDb(accountId));
        double granted = 0;
        for (int i = 1; i < args.length; i++) {
            double lease = balanceManager.getLease(accountId, Double.parseDouble(args[i]));
            System.out.println("asked " + args[i] + ", granted " + lease);
            granted += lease;
        }
        // Grants of 100 and 50 give 75 back.
        balanceManager.returnLease(accountId, granted / 2);
        System.out.println("returned " + granted / 2);
        balanceManager.onProcessShutdown();
    }
}
