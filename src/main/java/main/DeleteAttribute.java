/*
 * Deletes the field editor's current attribute on the server, removes it from the local store by
 * the id the service returns, and reports success.
 */
package main;

import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.FieldEditor;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class DeleteAttribute implements InterruptibleAction {
    private final W1Midlet midlet;

    DeleteAttribute(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        FieldEditor fieldEditor = this.midlet.fieldEditor;
        String sessionKey = AuthManager.userAuth.sessionKey;
        // String.valueOf turns the service's result into the store key, so a returned 42 removes
        // the entry "42".
        String attributeId = String.valueOf(AttributeSoapClient.deleteAttribute(sessionKey, fieldEditor.field));
        fieldEditor.store.remove(attributeId);
        // Set before finish so that closing the alert returns to the attribute list.
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getUpdatedAttributeList(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("Attribute") + " " + Localization.translate(this.midlet.fieldEditor.field.label) + " " + Localization.translate("SuccesfulDelete")));
    }
}
