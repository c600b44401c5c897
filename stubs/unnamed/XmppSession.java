package unnamed;

/**
 * Placeholder chat session until the chat part brings its client: it reports that it cannot
 * connect.
 */
public final class XmppSession {
    private EventListener listener;

    public XmppSession(String jid, String password, String resource, int priority, String host, String port, boolean ssl) {
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void start() {
        listener.onConnFailed("No chat client");
    }
}
