/*
 * Plain string record with a phone number, text, create and send dates, message id, state, amount,
 * currency and direction; the no-argument constructor leaves every field null.
 */
package unnamed;

public final class ProfileData {
    public String phoneNumber = null;
    public String text = null;

    public String createDate = null;

    public String messageId = null;

    public String sendDate = null;

    public String state = null;

    public String amount = null;

    public String direction = null;

    public String currencyId = null;

    public ProfileData() {
    }

    /**
     * The parameter order differs from the field order, so callers must pass currencyId before
     * direction.
     */
    public ProfileData(String phoneNumber, String text, String createDate, String messageId, String sendDate, String state, String amount, String currencyId, String direction) {
        // Each parameter goes to its same-named field, so assignment order has no effect.
        this.createDate = createDate;
        this.text = text;
        this.phoneNumber = phoneNumber;
        this.messageId = messageId;
        this.amount = amount;
        this.currencyId = currencyId;
        this.direction = direction;
        this.state = state;
        this.sendDate = sendDate;
    }
}
