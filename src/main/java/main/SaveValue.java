package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Logs in with the stored password and the typed captcha text. It never calls finish, so the next
 * screen is left to other code.
 */
final class SaveValue implements InterruptibleAction {
    private final String name;
    private final W1Midlet midlet;

    SaveValue(final W1Midlet midlet, final String name) {
        this.midlet = midlet;
        this.name = name;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.remindPassword(this.name, AuthManager.captcha.name, W1Midlet.getCaptchaField(this.midlet).getString());
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
    }
}
