package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Registers a wallet with the stored password and the given secret. Afterwards the screen returns
 * to the login form.
 */
final class RegisterWallet implements InterruptibleAction {
    private final String walletId;
    private final String secret;
    private final W1Midlet midlet;

    RegisterWallet(final W1Midlet midlet, final String walletId, final String secret) {
        this.midlet = midlet;
        this.walletId = walletId;
        this.secret = secret;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.register(this.walletId, AuthManager.captcha.name, this.secret);
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getLoginForm(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
        // The wallet id is appended after the translated text, separated by one space.
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("WalletRegistered") + " " + this.walletId));
    }
}
