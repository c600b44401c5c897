/*
 * Deletes contactData.attribute from the selected contact in the current group through
 * ContactService. It then finishes the wait screen with an alert reporting the deletion.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class DeleteAttributeAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactService.deleteContactAttribute(AuthManager.userAuth.sessionKey, midlet.contactData.attribute, midlet.contactData.groups, midlet.contactData.selectedContact.name, midlet.contactData.groupId);
        // Back from the success alert leads to the contact's attributes.
        W1Midlet.setPreviousScreen(midlet, W1Midlet.getUpdatedInfoList(midlet));
        // The message joins three translated parts with spaces, and the attribute's label is
        // itself passed to Localization.translate as a key.
        W1Midlet.getWaitScreen(midlet)
                .finish(
                        W1Midlet.createAlertFor(midlet, Localization
                                .translate("Attribute")
                                + " "
                                + Localization.translate(midlet.contactData.attribute.label)
                                + " "
                                + Localization.translate("SuccesfulDelete")));
    }

    DeleteAttributeAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
