package main;

import backend.WalletServer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;

/**
 * Starts the back end's stand-in and MicroEmulator running W1Midlet in this JVM (each test class
 * runs in a JVM of its own), then drives the MIDlet as a user would: fires commands on screens and
 * waits for the screen that follows.
 */
final class AppDriver {
    static WalletServer server;
    static W1Midlet midlet;

    private AppDriver() {
    }

    static synchronized W1Midlet start() throws Exception {
        if (midlet == null) {
            // Port 0 lets the server take any free port, so runs never clash on one.
            server = new WalletServer(0);
            server.start();
            // Both properties must be set before the emulator starts the MIDlet below, which is
            // what reads them.
            System.setProperty("wallet.url", server.url());
            System.setProperty("chat.host", "127.0.0.1");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "main.W1Midlet"});
            // Waits at most 200 × 50 ms = 10 s for the emulator to report the MIDlet as running.
            for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof W1Midlet); i++) {
                Thread.sleep(50);
            }
            midlet = (W1Midlet) MIDletBridge.getCurrentMIDlet();
        }
        // Every call returns to the sign-in form, so a sign-in works whatever screen the previous
        // test left.
        Display.getDisplay(midlet).setCurrent(W1Midlet.getLoginForm(midlet));
        waitFor(midlet.loginForm);
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the given screen is shown; fails with what is shown instead. */
    static <T extends Displayable> T waitFor(T screen) throws InterruptedException {
        // Screens are compared by identity; waits at most 400 × 25 ms = 10 s.
        for (int i = 0; i < 400 && current() != screen; i++) {
            Thread.sleep(25);
        }
        if (current() != screen) {
            throw new AssertionError("expected " + describe(screen) + " but showing " + describe(current()));
        }
        return screen;
    }

    /** Waits until a screen of that type other than the wait screen is shown, and returns it. */
    static <T extends Displayable> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 400 && !type.isInstance(current()); i++) {
            Thread.sleep(25);
        }
        if (!type.isInstance(current())) {
            throw new AssertionError("expected a " + type.getSimpleName() + " but showing " + describe(current()));
        }
        return type.cast(current());
    }

    /** Waits for an alert and returns its text. */
    static String alertText() throws InterruptedException {
        return waitFor(Alert.class).getString();
    }

    /** Dismisses the alert shown, as its Done key does: through the alert's own listener. */
    static void dismiss() throws Exception {
        Alert alert = waitFor(Alert.class);
        // The listener getter is not accessible from here, hence reflection and setAccessible.
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
    }

    static void command(Command command, Displayable screen) {
        // Calls the MIDlet's listener on the calling thread; whatever screen it sets may appear
        // later, which is why callers wait after this.
        midlet.commandAction(command, screen);
    }

    /** Signs in from the sign-in form and waits for the main menu. */
    static W1Midlet signIn(String login, String password) throws Exception {
        // Since waitFor compares by identity, this relies on createMainMenu handing back the very
        // menu the app shows.
        waitFor(W1Midlet.createMainMenu(submitSignIn(login, password)));
        return midlet;
    }

    /** Starts the app and sends the sign-in form with this login and password. */
    static W1Midlet submitSignIn(String login, String password) throws Exception {
        start();
        midlet.loginField.setString(login);
        midlet.passwordField.setString(password);
        command(midlet.loginCommand, midlet.loginForm);
        return midlet;
    }

    /** Opens a main menu entry by its position, as selecting it does. */
    static void openMenu(int index) throws InterruptedException {
        // Selecting the entry and then firing SELECT_COMMAND does what choosing it by hand does.
        waitFor(W1Midlet.createMainMenu(midlet)).setSelectedIndex(index, true);
        command(javax.microedition.lcdui.List.SELECT_COMMAND, midlet.mainMenu);
    }

    private static String describe(Displayable screen) {
        if (screen instanceof Alert) {
            return "alert '" + ((Alert) screen).getString() + "'";
        }
        // A display with nothing set is reported as "nothing" instead of failing on null.
        return screen == null ? "nothing" : screen.getClass().getSimpleName() + " '" + screen.getTitle() + "'";
    }
}
