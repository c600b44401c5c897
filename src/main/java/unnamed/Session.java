package unnamed;

/**
 * Holds the current account and the shared account table statically.
 */
public final class Session {

    public static Account account = null;

    public static RowTable accounts = new RowTable();


    public static void loadAccount(String login) throws Exception {
        account = CurrencyService.getUserBalance(login);
    }

    public static RowTable getAccounts() {
        return accounts;
    }

    /**
     * Returns the keys of every row in order.
     */
    public static String[] getAccountNames() {
        String[] names = new String[accounts.getRowCount()];

        for (int i = 0; i < accounts.getRowCount(); ++i) {
            names[i] = accounts.getKey(i);
        }

        return names;
    }

    public static String getAccountName(int index) {
        return accounts.getValue(index);
    }

    public static void saveAccounts() throws Exception {
        CurrencyService.loadCurrencyList(accounts);
    }

    public static void loadAccountByLogin(String login, String password) throws Exception {
        account = CurrencyService.setNativeCurrency(login, password);
    }
}
