/*
 * Saves the field editor's current attribute through its own updateField, with the session key and
 * false. It then reports success using the field's translated label.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SaveAttribute implements InterruptibleAction {
    private final W1Midlet midlet;

    SaveAttribute(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        // Any exception from updateField ends run here, before the previous screen or the alert is
        // set.
        this.midlet.fieldEditor.updateField(AuthManager.userAuth.sessionKey, false);
        // Set before finish so that leaving the alert returns to the attribute list.
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getUpdatedAttributeList(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("Attribute") + " " + Localization.translate(this.midlet.fieldEditor.field.label) + " " + Localization.translate("SuccesfulSave")));
    }
}
