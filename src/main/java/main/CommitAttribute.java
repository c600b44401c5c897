package main;

import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.FieldEditor;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Commits verification with the code the user typed. The service's returned field replaces the
 * editor's field and is written to the store.
 */
final class CommitAttribute implements InterruptibleAction {
    private final W1Midlet midlet;

    CommitAttribute(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        FieldEditor fieldEditor = this.midlet.fieldEditor;
        String userId = AuthManager.userAuth.sessionKey;
        // The code is read from the code field; the name newValue is kept as it stands.
        String newValue = W1Midlet.getCodeField(this.midlet).getString();
        String userIdCopy = userId;
        FieldEditor localFieldEditor = fieldEditor;
        fieldEditor.field = AttributeSoapClient.commitVerification(userIdCopy, localFieldEditor.field, newValue);
        localFieldEditor.store.update(localFieldEditor.field);
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getBalanceList(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("Attribute") + " " + this.midlet.fieldEditor.field.target + " " + Localization.translate("SuccesfulCommited")));
    }
}
