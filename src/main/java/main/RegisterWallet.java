package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Registers a wallet for the phone number, with the captcha shown and the text typed for it.
 * Afterwards the screen returns to the login form.
 */
final class RegisterWallet implements InterruptibleAction {
    private final String walletId;
    private final String captcha;
    private final W1Midlet midlet;

    RegisterWallet(final W1Midlet midlet, final String walletId, final String captcha) {
        this.midlet = midlet;
        this.walletId = walletId;
        this.captcha = captcha;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.register(this.walletId, AuthManager.captcha.captchaId, this.captcha);
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getLoginForm(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
        // The wallet id is appended after the translated text, separated by one space.
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("WalletRegistered") + " " + this.walletId));
    }
}
