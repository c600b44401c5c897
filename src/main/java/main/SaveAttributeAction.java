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
        String sessionKey = AuthManager.userAuth.text;
        String contactId = midlet.contactData.selectedOption.name;
        String groupId = midlet.contactData.login;
        // A null or empty value is rejected before any service call.
        if (contactData.detailItem.value == null || contactData.detailItem.value.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }

        // A null id means the item has never been stored, so it is created; otherwise the
        // existing one is updated.
        if (contactData.detailItem.name == null) {
            ContactService.createContactAttribute(sessionKey, contactData.detailItem, contactData.contact, contactId, groupId);
        } else {
            ContactService.updateContactAttribute(sessionKey, contactData.detailItem, contactData.contact, contactId, groupId);
        }

        // Set before the alert is shown so that leaving the alert returns to the contact's attributes.
        W1Midlet.setPreviousScreen(midlet, W1Midlet.getUpdatedInfoList(midlet));
        W1Midlet.getWaitScreen(midlet).finish(
                W1Midlet.createAlertFor(
                        midlet, Localization.translate("Attribute") + " " +
                                Localization.translate(midlet.contactData.detailItem.label) + " " + Localization.translate("SuccesfulSave")));
    }

    SaveAttributeAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
