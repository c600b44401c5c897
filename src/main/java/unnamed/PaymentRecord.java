package unnamed;

/**
 * A callback order: the two phone numbers, then what CallbackInitialize answers (call id, maximum
 * duration, costs and directions); callId starts null and hasValue false.
 */
public final class PaymentRecord {
    public String callerPhone;
    public String calleePhone;
    public String callId = null;
    public String maxDuration;
    public String minuteCost;
    public String connectCost;
    public String callingDirection;
    public String calledDirection;
    public boolean hasValue = false;
}
