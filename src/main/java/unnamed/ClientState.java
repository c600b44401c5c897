package unnamed;

/**
 * Holds one client's state; config is always created and the rest start null.
 */
public final class ClientState {
    public int counter;

    public CallHistory config = null;

    public PaymentRecord roster = null;

    public PaymentDetails profile = null;

    public ClientState() {
        this.config = new CallHistory();
    }
}
