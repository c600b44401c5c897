/*
 * Plain data object whose public string fields are set only by the constructor and are never
 * validated or changed here. Any of them may be null.
 */
package unnamed;

/**
 * One call of the call journal; the flag, the end time and both status ids are accepted but not
 * stored.
 */
public final class PaymentDetails {
    public String callId;
    public String callTypeId;
    public String callStateId;
    public String amount;
    public String currencyId;
    public String startTime;
    public String callingStationId;
    public String callingDirection;
    public String calledStationId;
    public String calledDirection;

    /**
     * Fourteen positional arguments are taken, and most of them are strings, so a swapped pair
     * still compiles and silently lands in the wrong field. Callers must keep this exact order.
     */
    public PaymentDetails(String callId, String callTypeId, String callStateId, boolean hasValue, String amount, String currencyId, String startTime, String endTime, String callingStationId, String callingDirection, String callingStatusId, String calledStationId, String calledDirection, String calledStatusId) {
        this.amount = amount;
        this.callId = callId;
        this.callStateId = callStateId;
        this.callTypeId = callTypeId;
        this.calledDirection = calledDirection;
        this.calledStationId = calledStationId;
        this.callingDirection = callingDirection;
        this.callingStationId = callingStationId;
        this.currencyId = currencyId;
        this.startTime = startTime;
    }
}
