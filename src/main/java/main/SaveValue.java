package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Asks for a password reminder for the login, with the captcha shown and the text typed for it.
 * It never calls finish, so the next screen is left to other code.
 */
final class SaveValue implements InterruptibleAction {
    private final String login;
    private final W1Midlet midlet;

    SaveValue(final W1Midlet midlet, final String login) {
        this.midlet = midlet;
        this.login = login;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.remindPassword(this.login, AuthManager.captcha.captchaId, W1Midlet.getCaptchaField(this.midlet).getString());
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
    }
}
