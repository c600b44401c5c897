/*
 * Static state shared by every caller of the session. account is replaced wholesale by each
 * balance fetch or native-currency change. currencies is a single RowTable that loadCurrencies
 * fills in place, with names read from row keys and ids from row values.
 */
package unnamed;

/**
 * Holds the current account balance and the shared currency table statically.
 */
public final class Session {

    public static Account account = null;

    public static RowTable currencies = new RowTable();


    public static void loadAccount(String sessionKey) throws Exception {
        account = CurrencyService.getUserBalance(sessionKey);
    }

    public static RowTable getCurrencies() {
        return currencies;
    }

    /**
     * Returns the keys (currency titles) of every row in order.
     */
    public static String[] getCurrencyNames() {
        String[] names = new String[currencies.getRowCount()];

        for (int i = 0; i < currencies.getRowCount(); ++i) {
            names[i] = currencies.getKey(i);
        }

        return names;
    }

    /**
     * index is a row position, the same one getCurrencyNames uses, so the index of a chosen name
     * gives that currency's id.
     */
    public static String getCurrencyId(int index) {
        return currencies.getValue(index);
    }

    public static void loadCurrencies() throws Exception {
        CurrencyService.loadCurrencyList(currencies);
    }

    public static void setNativeCurrency(String sessionKey, String currencyId) throws Exception {
        account = CurrencyService.setNativeCurrency(sessionKey, currencyId);
    }
}
