/*
 * Starts verification of the field editor's current attribute on the server. It then stores the
 * field the server returns and shows an alert reporting that the security code was sent.
 */
package main;

import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.FieldEditor;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SendSecurityCode implements InterruptibleAction {
    private final W1Midlet midlet;

    SendSecurityCode(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        FieldEditor fieldEditor = this.midlet.fieldEditor;
        String sessionKey = AuthManager.userAuth.sessionKey;
        fieldEditor.field = AttributeSoapClient.beginVerification(sessionKey, fieldEditor.field);
        fieldEditor.store.update(fieldEditor.field);
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getUpdatedAttributeList(this.midlet));
        // The value at the end of the alert comes from the field the server returned, not from the
        // one sent.
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("SecurityCode") + Localization.translate(this.midlet.fieldEditor.field.label) + Localization.translate("SucessfulSent") + this.midlet.fieldEditor.field.value));
    }
}
