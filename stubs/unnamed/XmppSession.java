package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.util.Base64;
import java.util.Enumeration;

/**
 * A small XMPP client for the chat: plain socket, SASL PLAIN, resource binding, roster, presence
 * and messages. It connects and reads on its own thread and reports to the EventListener; the
 * stream is written with XmlWriter and read stanza by stanza with XmlParser.
 */
public final class XmppSession implements Runnable {
    private final String user;
    private final String domain;
    private final String password;
    private final String resource;
    private final int priority;
    private final String host;
    private final String port;
    private EventListener listener;
    private Socket socket;
    private Reader reader;
    private XmlWriter writer;
    private boolean closed;

    public XmppSession(String jid, String password, String resource, int priority, String host, String port, boolean ssl) {
        this.user = jid.substring(0, jid.indexOf('@'));
        this.domain = jid.substring(jid.indexOf('@') + 1);
        this.password = password;
        this.resource = resource;
        this.priority = priority;
        this.host = host;
        this.port = port;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this).start();
    }

    /** Ends the session without reporting it to the listener. */
    public void close() {
        this.closed = true;
        try {
            this.socket.close();
        } catch (Exception e) {
        }
    }

    public void sendMessage(String to, String body) {
        try {
            synchronized (this) {
                this.writer.writeStartTag("message");
                this.writer.writeAttribute("to", to);
                this.writer.writeAttribute("type", "chat");
                this.writer.writeStartTag("body");
                this.writer.writeText(body);
                this.writer.writeEndTag();
                this.writer.writeEndTag();
                this.writer.flush();
            }
        } catch (IOException e) {
            this.listener.onConnFailed(e.getMessage());
        }
    }

    /** Sends a presence of the type (subscribe, subscribed, unsubscribed...) to the contact. */
    public void sendPresence(String to, String type) {
        try {
            synchronized (this) {
                this.writer.writeStartTag("presence");
                this.writer.writeAttribute("to", to);
                this.writer.writeAttribute("type", type);
                this.writer.writeEndTag();
                this.writer.flush();
            }
        } catch (IOException e) {
            this.listener.onConnFailed(e.getMessage());
        }
    }

    /** Removes the contact from the roster, which ends the subscriptions both ways. */
    public void removeContact(String jid) {
        try {
            synchronized (this) {
                this.writer.writeStartTag("iq");
                this.writer.writeAttribute("type", "set");
                this.writer.writeAttribute("id", "remove");
                this.writer.writeStartTag("query");
                this.writer.writeAttribute("xmlns", "jabber:iq:roster");
                this.writer.writeStartTag("item");
                this.writer.writeAttribute("jid", jid);
                this.writer.writeAttribute("subscription", "remove");
                this.writer.writeEndTag();
                this.writer.writeEndTag();
                this.writer.writeEndTag();
                this.writer.flush();
            }
        } catch (IOException e) {
            this.listener.onConnFailed(e.getMessage());
        }
    }

    public void run() {
        boolean signedIn = false;
        try {
            this.socket = new Socket(this.host, Integer.parseInt(this.port));
            this.reader = new InputStreamReader(this.socket.getInputStream(), "UTF-8");
            this.writer = new XmlWriter(this.socket.getOutputStream());
            openStream();
            String auth = "\0" + this.user + "\0" + this.password;
            synchronized (this) {
                this.writer.writeStartTag("auth");
                this.writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
                this.writer.writeAttribute("mechanism", "PLAIN");
                this.writer.writeText(Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
                this.writer.writeEndTag();
                this.writer.flush();
            }
            XmlElement reply = read();
            if (!reply.getName().equals("success")) {
                Enumeration reason = reply.getChildren() == null ? null : reply.getChildren().elements();
                this.listener.onAuthFailed(reason != null && reason.hasMoreElements() ? ((XmlElement) reason.nextElement()).getName() : reply.getName());
                this.socket.close();
                return;
            }
            openStream();
            synchronized (this) {
                this.writer.writeStartTag("iq");
                this.writer.writeAttribute("type", "set");
                this.writer.writeAttribute("id", "bind");
                this.writer.writeStartTag("bind");
                this.writer.writeAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
                this.writer.writeStartTag("resource");
                this.writer.writeText(this.resource);
                this.writer.writeEndTag();
                this.writer.writeEndTag();
                this.writer.writeEndTag();
                this.writer.flush();
            }
            reply = read();
            signedIn = true;
            this.listener.onAuth(reply.getChild("bind").getChild("jid").getText());
            synchronized (this) {
                this.writer.writeStartTag("iq");
                this.writer.writeAttribute("type", "get");
                this.writer.writeAttribute("id", "roster");
                this.writer.writeStartTag("query");
                this.writer.writeAttribute("xmlns", "jabber:iq:roster");
                this.writer.writeEndTag();
                this.writer.writeEndTag();
                this.writer.flush();
            }
            for (;;) {
                handle(read());
            }
        } catch (Exception e) {
            // the server closing the stream ends the session too
            if (!this.closed) {
                this.listener.onConnFailed(signedIn ? "Chat connection closed" : String.valueOf(e.getMessage()));
            }
        }
    }

    private void openStream() throws IOException {
        synchronized (this) {
            this.writer.writeStartTag("stream:stream");
            this.writer.writeAttribute("to", this.domain);
            this.writer.writeAttribute("xmlns", "jabber:client");
            this.writer.writeAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
            this.writer.writeAttribute("version", "1.0");
            this.writer.flush();
        }
        // the stream's own start tag stays open: read its attributes up to '>'
        final XmlLexer lexer = new XmlLexer(this.reader);
        int token;
        do {
            token = lexer.nextToken();
        } while (token != 3 && token != -1);
        read();
    }

    private XmlElement read() {
        return new XmlParser(this.reader).parse();
    }

    private static String attribute(XmlElement element, String name) {
        final Attribute attribute = element.getAttribute(name);
        return attribute == null ? null : attribute.getValue();
    }

    private static String bare(String jid) {
        return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
    }

    private void handle(XmlElement stanza) throws IOException {
        final String from = attribute(stanza, "from");
        final String type = attribute(stanza, "type");
        if (stanza.getName().equals("message") && stanza.getChild("body") != null) {
            String stamp = null;
            final XmlElement delay = stanza.getChild("delay") != null ? stanza.getChild("delay") : stanza.getChild("x");
            if (delay != null && attribute(delay, "stamp") != null) {
                // 2024-01-31T10:00:00Z and 20240131T10:00:00 both become 20240131T10:00:00
                stamp = attribute(delay, "stamp");
                if (stamp.charAt(4) == '-') {
                    stamp = stamp.substring(0, 4) + stamp.substring(5, 7) + stamp.substring(8);
                }
                stamp = stamp.substring(0, 17);
            }
            this.listener.onMessageEvent(bare(from), stanza.getChild("body").getText(), stamp);
        } else if (stanza.getName().equals("presence") && from != null) {
            if (type == null) {
                final XmlElement show = stanza.getChild("show");
                final XmlElement status = stanza.getChild("status");
                this.listener.onStatusEvent(bare(from), show == null ? "online" : show.getText(), status == null ? null : status.getText());
            } else if (type.equals("unavailable")) {
                this.listener.onStatusEvent(bare(from), "offline", null);
            } else if (type.equals("subscribe")) {
                this.listener.onSubscribeEvent(bare(from));
            } else if (type.equals("unsubscribe")) {
                this.listener.onUnsubscribeEvent(bare(from));
            }
        } else if (stanza.getName().equals("iq") && stanza.getChild("query") != null
                && "jabber:iq:roster".equals(attribute(stanza.getChild("query"), "xmlns"))) {
            final XmlElement query = stanza.getChild("query");
            for (int i = 0; query.getChildren() != null && i < query.getChildren().size(); ++i) {
                final XmlElement item = (XmlElement) query.getChildren().elementAt(i);
                final XmlElement group = item.getChild("group");
                this.listener.onContactEvent(attribute(item, "jid"), attribute(item, "name"), group == null ? null : group.getText(),
                        attribute(item, "subscription"));
            }
            this.listener.onContactOverEvent();
            synchronized (this) {
                this.writer.writeStartTag(type.equals("set") ? "iq" : "presence");
                if (type.equals("set")) {
                    // answers the roster push
                    this.writer.writeAttribute("type", "result");
                    this.writer.writeAttribute("id", attribute(stanza, "id"));
                } else {
                    // the roster is in: the initial presence follows
                    this.writer.writeStartTag("priority");
                    this.writer.writeText(String.valueOf(this.priority));
                    this.writer.writeEndTag();
                }
                this.writer.writeEndTag();
                this.writer.flush();
            }
        }
    }
}
