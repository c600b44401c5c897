/*
 * A plain holder for one invoice, with fifteen public String fields and a constructor that fills
 * them all. `Page.setInvoice` builds one from its arguments in the same order.
 */
package unnamed;

/**
 * One invoice as the back end describes it; dates are already formatted for display.
 */
public final class Invoice
{
    public String id;
    public String fromUserId;
    public String fromUserTitle;
    public String toUserId;
    public String toUserTitle;
    public String amount;
    public String currencyId;
    public String orderId;
    public String description;
    public String createDate;
    public String updateDate;
    public String expireDate;
    public String stateId;
    public String fromUserType;
    public String toUserType;

    /**
     * Each argument goes unchanged into the field of the same name, in declaration order. Nothing
     * is checked, so any field may be null.
     */
    public Invoice(String id, String fromUserId, String fromUserTitle, String toUserId, String toUserTitle,
            String amount, String currencyId, String orderId, String description, String createDate,
            String updateDate, String expireDate, String stateId, String fromUserType, String toUserType)
    {
        this.id = id;
        this.fromUserId = fromUserId;
        this.fromUserTitle = fromUserTitle;
        this.toUserId = toUserId;
        this.toUserTitle = toUserTitle;
        this.amount = amount;
        this.currencyId = currencyId;
        this.orderId = orderId;
        this.description = description;
        this.createDate = createDate;
        this.updateDate = updateDate;
        this.expireDate = expireDate;
        this.stateId = stateId;
        this.fromUserType = fromUserType;
        this.toUserType = toUserType;
    }
}
