/*
 * Confirms the pending verification of the field editor's current attribute using the code typed
 * in the code field, then stores the field the server returns. It needs the editor's field and
 * store to have been set by earlier steps.
 */
package main;

import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.FieldEditor;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class CommitAttribute implements InterruptibleAction {
    private final W1Midlet midlet;

    CommitAttribute(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        FieldEditor fieldEditor = this.midlet.fieldEditor;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String code = W1Midlet.getCodeField(this.midlet).getString();
        // The returned field replaces the editor's field, so the store update and the alert below
        // both use the server's version.
        fieldEditor.field = AttributeSoapClient.commitVerification(sessionKey, fieldEditor.field, code);
        fieldEditor.store.update(fieldEditor.field);
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getUpdatedAttributeList(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("Attribute") + " " + this.midlet.fieldEditor.field.value + " " + Localization.translate("SuccesfulCommited")));
    }
}
