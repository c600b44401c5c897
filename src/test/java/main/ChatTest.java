/*
 * Tests the chat against a real prosody server run as a child process. Setup picks a free port,
 * registers three peer accounts with prosodyctl in a temporary data directory and waits until the
 * port accepts connections; teardown kills the process. Each Peer is a second XMPP session that
 * plays another user and records what it sees as prefixed strings in a queue, so a test can act as
 * that user and wait for the app's screens to change. Roster and message updates reach the chat
 * list on other threads, so checks on the list go through until, which polls instead of asserting
 * once.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.EventListener;
import unnamed.Localization;
import unnamed.XmppSession;

/** The chat against a prosody of stubs/prosody started for this class on a free port. */
public class ChatTest {
    /**
     * The bare JID of the first test login; peers address it to reach the app, and messages the
     * app sends arrive from it.
     */
    private static final String ANNA = "79001112233@chat.example";
    private static Process prosody;
    private static File data;

    @BeforeClass
    public static void startProsody() throws Exception {
        data = Files.createTempDirectory("w1-chat").toFile();
        // Binding to port 0 gets a free port from the system; the socket is closed at once so
        // prosody can take the port, which is passed on as a system property and in CHAT_PORT.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("chat.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("chat.host", "127.0.0.1");
        System.setProperty("chat.data", data.getPath());
        ProcessBuilder start = new ProcessBuilder("prosody", "--config", "stubs/prosody/prosody.cfg.lua").inheritIO();
        start.environment().put("CHAT_DATA", data.getPath());
        start.environment().put("CHAT_PORT", System.getProperty("chat.port"));
        prosody = start.start();
        register("79004445566", "boris");
        register("79005550000", "dora");
        register("79007778899", "vera");
        // prosody writes its pid before it listens: wait until the chat port takes a connection
        for (int i = 0; i < 200; i++) {
            // Up to 200 tries 50 ms apart, about 10 s; the first connection that succeeds ends the
            // loop, and if none does, the tests fail later when they connect.
            try (Socket probe = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("chat.port")))) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopProsody() {
        prosody.destroy();
    }

    private static void register(String login, String password) throws Exception {
        ProcessBuilder register = new ProcessBuilder("prosodyctl", "--config", "stubs/prosody/prosody.cfg.lua", "register", login,
                "chat.example", password).inheritIO();
        register.environment().put("CHAT_DATA", data.getPath());
        // Waiting for prosodyctl to exit means the account is written before anything signs in
        // with it.
        register.start().waitFor();
    }

    /** Another chat user, seen through the events its own session reports. */
    static final class Peer implements EventListener {
        /**
         * Each callback adds one line starting with its event kind, such as "message " or "over",
         * which await matches by prefix.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        final XmppSession session;

        Peer(String login, String password) throws Exception {
            session = new XmppSession(login + "@chat.example", password, "test", 1, "127.0.0.1", System.getProperty("chat.port"), false);
            session.setListener(this);
            session.start();
        }

        String await(String prefix) throws InterruptedException {
            // Events that do not match are taken off the queue and dropped; the 10 s limit starts
            // again with each event, so the wait fails only after 10 s with nothing arriving.
            for (String event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            throw new AssertionError("no event " + prefix);
        }

        public void onConnFailed(String error) { events.add("failed " + error); }
        public void onAuth(String info) { events.add("auth " + info); }
        public void onAuthFailed(String error) { events.add("authfailed " + error); }
        public void onMessageEvent(String from, String body, String stamp) { events.add("message " + from + " " + body); }
        public void onContactEvent(String jid, String name, String group, String subscription) { events.add("contact " + jid + " " + subscription); }
        public void onContactOverEvent() { events.add("over"); }
        public void onStatusEvent(String jid, String status, String text) { events.add("status " + jid + " " + status); }
        public void onSubscribeEvent(String jid) { events.add("subscribe " + jid); }
        public void onUnsubscribeEvent(String jid) { events.add("unsubscribe " + jid); }
    }

    /** Waits for the condition; the list may be in the middle of a rebuild. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Up to 400 checks 25 ms apart. IndexOutOfBoundsException counts as not yet: getString or
        // getImage throw it while the list shrinks, and getImage(-1) throws it when indexOf has
        // not found the contact. The last check runs outside the catch, so a timeout reports the
        // failed assertion or that exception.
        for (int i = 0; i < 400; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (IndexOutOfBoundsException rebuilding) {
            }
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    private static int indexOf(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String texts(Form form) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                // Each text is followed by '|', so two messages read as "a|b|"; items other than
                // StringItem are skipped.
                texts.append(((StringItem) form.get(i)).getText()).append('|');
            }
        }
        return texts.toString();
    }

    private static List openChat(W1Midlet midlet) throws Exception {
        AppDriver.openMenu(6);
        return AppDriver.waitFor(midlet.chatList);
    }

    @Test
    public void rosterShowsPresenceAndMessagesComeAndGo() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        Peer boris = new Peer("79004445566", "boris");
        // Waiting for the end of Boris's roster means his session is signed in, so his presence
        // can reach the app.
        boris.await("over");
        List list = openChat(midlet);
        until(() -> indexOf(list, "Boris") >= 0 && list.getImage(indexOf(list, "Boris")) == midlet.icons.getOnline());
        // Vera has an account but no session, so she is listed offline.
        until(() -> list.getImage(indexOf(list, "Vera")) == midlet.icons.getOffline());

        boris.session.sendMessage(ANNA, "Hello Anna");
        // An unread message switches Boris's icon to new-message; opening his chat below switches
        // it back to online.
        until(() -> list.getImage(indexOf(list, "Boris")) == midlet.icons.getNewMessage());
        list.setSelectedIndex(indexOf(list, "Boris"), true);
        AppDriver.command(List.SELECT_COMMAND, list);
        Form chat = AppDriver.waitFor(Form.class);
        assertEquals("Boris", chat.getTitle());
        assertEquals("Hello Anna|", texts(chat));
        until(() -> list.getImage(indexOf(list, "Boris")) == midlet.icons.getOnline());

        AppDriver.command(midlet.replyCommand, chat);
        AppDriver.waitFor(midlet.replyBox);
        // OK on an empty reply is refused with an alert, and the reply box comes back after it.
        AppDriver.command(midlet.okCommand, midlet.replyBox);
        assertEquals(Localization.translate("error_NoFieldValue"), AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.replyBox).setString("Hi Boris");
        AppDriver.command(midlet.okCommand, midlet.replyBox);
        AppDriver.waitFor(chat);
        assertEquals("message " + ANNA + " Hi Boris", boris.await("message"));
        boris.session.sendMessage(ANNA, "How are you?");
        until(() -> texts(chat).equals("Hello Anna|Hi Boris|How are you?|"));
        boris.session.close();
        until(() -> list.getImage(indexOf(list, "Boris")) == midlet.icons.getOffline());
    }

    @Test
    public void aSubscriptionIsAnsweredAndAnUnsubscribeDropsTheContact() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        List list = openChat(midlet);
        Peer dora = new Peer("79005550000", "dora");
        dora.await("over");
        dora.session.sendPresence(ANNA, "subscribe");
        // Dora's request shows as a Form in the app; OK accepts it, and the app also asks Dora for
        // a subscription in return, which she sees as an event from Anna.
        AppDriver.command(midlet.okCommand, AppDriver.waitFor(Form.class));
        AppDriver.waitFor(list);
        assertEquals("subscribe " + ANNA, dora.await("subscribe"));
        dora.session.sendPresence(ANNA, "subscribed");
        // Dora appears under her bare JID, not a name, once her subscribed answer arrives.
        until(() -> indexOf(list, "79005550000@chat.example") >= 0);
        until(() -> list.getImage(indexOf(list, "79005550000@chat.example")) == midlet.icons.getOnline());
        dora.session.sendPresence(ANNA, "unsubscribe");
        until(() -> indexOf(list, "79005550000@chat.example") < 0);
        dora.session.close();
    }

    @Test
    public void aMessageKeptWhileOfflineArrivesWithItsDateAtSignIn() throws Exception {
        Peer dora = new Peer("79005550000", "dora");
        dora.await("over");
        dora.session.sendMessage("79007778899@chat.example", "While you were away");
        // A short pause lets the server keep the message for the offline user before that user
        // signs in.
        Thread.sleep(300);
        W1Midlet midlet = AppDriver.signIn("79007778899", "secret3");
        List list = openChat(midlet);
        until(() -> list.getImage(indexOf(list, "79005550000@chat.example")) == midlet.icons.getNewMessage());
        list.setSelectedIndex(indexOf(list, "79005550000@chat.example"), true);
        AppDriver.command(List.SELECT_COMMAND, list);
        Form chat = AppDriver.waitFor(Form.class);
        assertEquals("While you were away|", texts(chat));
        // the server's stamp gives a date, a message that arrives live only its time
        assertTrue(chat.get(0).getLabel(), chat.get(0).getLabel().length() > 8);
        dora.session.close();
    }

    @Test
    public void anUnreachableOrRefusingChatServerShowsAnAlertAndTheAppGoesOn() throws Exception {
        String port = System.getProperty("chat.port");
        // A port bound and released at once has nothing listening, so the app's connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("chat.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            W1Midlet midlet = AppDriver.signIn("79007778899", "secret3");
            AppDriver.openMenu(6);
            assertTrue(AppDriver.alertText().startsWith(Localization.translate("ChatUnavailable")));
            AppDriver.dismiss();
            AppDriver.waitFor(W1Midlet.createMainMenu(midlet));
        } finally {
            // The real port is put back even when the check fails, so the second half and later
            // tests reach prosody.
            System.setProperty("chat.port", port);
        }
        // the chat account's password differs from the one the app derives
        String accounts = System.getProperty("chat.data");
        System.setProperty("chat.data", Files.createTempDirectory("w1-other").toString());
        register("79007778899", "not-the-app's");
        try {
            AppDriver.signIn("79007778899", "secret3");
            AppDriver.openMenu(6);
            // The server's refusal condition is appended to the message in brackets.
            assertEquals(Localization.translate("ChatUnavailable") + " (not-authorized)", AppDriver.alertText());
        } finally {
            System.setProperty("chat.data", accounts);
        }
    }
}
