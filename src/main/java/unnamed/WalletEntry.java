/*
 * Display row for one wallet entry. The constructor keeps the state description as state and does
 * not store paymentStateId or its own state argument.
 */
package unnamed;

public final class WalletEntry {
    public String name;
    public String currency;
    public String amount;
    public String state;
    public boolean enabled;

    public WalletEntry(String name, String currencyId, String amount, String stateDescription, String paymentStateId, String state, boolean isEnabled) {
        this.currency = currencyId;
        this.name = name;
        this.amount = amount;
        this.state = stateDescription;
        this.enabled = isEnabled;
    }
}
