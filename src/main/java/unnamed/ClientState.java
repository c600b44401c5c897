package unnamed;

/**
 * The state of the callback calls: the call journal, its page size and the callback being ordered;
 * callHistory is always created and the rest start null.
 */
public final class ClientState {
    public int pageSize;

    public CallHistory callHistory = null;

    public PaymentRecord callOrder = null;

    public PaymentDetails profile = null;

    public ClientState() {
        this.callHistory = new CallHistory();
    }
}
