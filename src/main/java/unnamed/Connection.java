/*
 * Plain mutable holder with public fields and no logic; amounts and the commission rate are kept
 * as strings.
 */
package unnamed;

/**
 * One payment's state as GetPayment returns it.
 */
public final class Connection {
    public String paymentId;
    public String currencyId;
    public String writtenOffAmount;
    public String paymentStateId;
    public String stateDescription;
    public String providerTitle;
    public String commissionRate;
    public String costAmount;
    /**
     * Stays null until assigned, since no constructor sets it.
     */
    public TextFields[] params;
}
