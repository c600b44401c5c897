/*
 * Fetches a new captcha, appends its image and a fresh captcha field to the given form, and shows
 * that form.
 */
package main;

import javax.microedition.lcdui.Form;
import unnamed.AuthManager;
import unnamed.InterruptibleAction;

final class ShowForm implements InterruptibleAction {
    private final Form form;
    private final W1Midlet midlet;

    ShowForm(final W1Midlet midlet, final Form form) {
        this.midlet = midlet;
        this.form = form;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.refreshCaptcha();
        // Items are added after whatever the form already holds, so each run adds another image
        // and another field.
        this.form.append(AuthManager.captcha.image);
        this.form.append(W1Midlet.createCaptchaField(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
        W1Midlet.getWaitScreen(this.midlet).finish(this.form);
    }
}
