/*
 * Saves contactData.attribute on the selected contact in the current group. A missing or empty
 * value is refused with a localized error; otherwise the attribute is created or updated through
 * ContactService. On success the wait screen finishes with an alert naming the attribute's
 * translated label.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SaveAttributeAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String contactId = midlet.contactData.selectedContact.name;
        String groupId = midlet.contactData.groupId;
        // Checked first, so an empty value never reaches the service.
        if (contactData.attribute.value == null || contactData.attribute.value.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }

        // A null name marks an attribute that has not been stored yet, so it is created; an
        // attribute with a name is updated.
        if (contactData.attribute.name == null) {
            ContactService.createContactAttribute(sessionKey, contactData.attribute, contactData.groups, contactId, groupId);
        } else {
            ContactService.updateContactAttribute(sessionKey, contactData.attribute, contactData.groups, contactId, groupId);
        }

        // Set before the alert is shown so that leaving the alert returns to the contact's attributes.
        W1Midlet.setPreviousScreen(midlet, W1Midlet.getUpdatedInfoList(midlet));
        W1Midlet.getWaitScreen(midlet).finish(
                W1Midlet.createAlertFor(
                        midlet, Localization.translate("Attribute") + " " +
                                Localization.translate(midlet.contactData.attribute.label) + " " + Localization.translate("SuccesfulSave")));
    }

    SaveAttributeAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
