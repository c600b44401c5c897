/*
 * Performs the steps that follow login behind the wait screen. In order, it logs in, saves user
 * data, loads currencies, fetches the user's counts and culture, and opens the chat connection;
 * only then is the main menu shown. Later steps read the session key and user id from
 * AuthManager.userAuth.
 */
package main;

import unnamed.AuthManager;
import unnamed.EventListener;
import unnamed.InterruptibleAction;
import unnamed.Session;
import unnamed.UtilityService;
import unnamed.XmppSession;

final class StartConnection implements InterruptibleAction {
    private final String login;
    private final String password;
    private final EventListener listener;
    private final W1Midlet midlet;

    StartConnection(final W1Midlet midlet, final String login, final String password, final EventListener listener) {
        this.midlet = midlet;
        this.login = login;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(10);
        AuthManager.login(this.login, this.password);
        W1Midlet.getWaitScreen(this.midlet).setProgress(20);
        AuthManager.saveUserData();
        W1Midlet.getWaitScreen(this.midlet).setProgress(40);
        Session.loadCurrencies();
        W1Midlet.getWaitScreen(this.midlet).setProgress(60);
        W1Midlet.setCountsAndCulture(this.midlet, UtilityService.getUserCountsAndCulture(AuthManager.userAuth.sessionKey, AuthManager.userAuth.userId));
        // The server's culture is applied only when no language is chosen yet, so a language the
        // user already selected is kept.
        if (W1Midlet.getLanguages(this.midlet).getCurrent() == null) {
            W1Midlet.getLanguages(this.midlet).selectByLocale(W1Midlet.getCountsAndCulture(this.midlet).culture);
        }
        W1Midlet.getWaitScreen(this.midlet).setProgress(70);
        W1Midlet.createChat(this.midlet);
        // Chat password is derived from the login and the digest of the key data
        final String chatPassword = TextUtil.digest(AuthManager.userAuth.userId + TextUtil.digest(AuthManager.userAuth.password, "bin"), "base64").trim();
        // Connects to chat.example on port 5222 (the settings chat.host and chat.port point
        // elsewhere) with resource "java". The literal arguments 1 and false are passed as given.
        final String host = System.getProperty("chat.host");
        final String port = System.getProperty("chat.port");
        // The chat.host and chat.port system properties override the host and port when set; when
        // unset, the session uses chat.example and "5222". The account is the user id with
        // "@chat.example" appended.
        W1Midlet.setConnection(this.midlet, new XmppSession(AuthManager.userAuth.userId + "@chat.example", chatPassword, "java", 1,
                host == null ? "chat.example" : host, port == null ? "5222" : port, false));
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
        W1Midlet.getConnection(this.midlet).setListener(this.listener);
        // createChat runs before the connection exists, and the connection is started only after
        // its listener is set.
        W1Midlet.getConnection(this.midlet).start();
        W1Midlet.getWaitScreen(this.midlet).setProgress(90);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createMainMenu(this.midlet));
    }
}
