package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SaveAttributeAction implements InterruptibleAction {
    public final void run() {
        try {
            W1Midlet.getWaitScreen(midlet).setProgress(30);
            ContactData contactData = midlet.contactData;
            String userKey = AuthManager.userAuth.sessionKey;
            String optionName = midlet.contactData.selectedContact.name;
            String login = midlet.contactData.groupId;
            // A null or empty value is rejected before any service call.
            if (contactData.attribute.target == null || contactData.attribute.target.length() == 0) {
                throw new Exception(Localization.translate("error_NoFieldValue"));
            }

            // A null id means the item has never been stored, so it is created; otherwise the
            // existing one is updated.
            if (contactData.attribute.name == null) {
                ContactService.createContactAttribute(userKey, contactData.attribute, contactData.groups, optionName, login);
            } else {
                ContactService.updateContactAttribute(userKey, contactData.attribute, contactData.groups, optionName, login);
            }

            // Set before the alert is shown so that leaving the alert returns to the group list.
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getGroupList2(midlet));
            W1Midlet.getWaitScreen(midlet).finish(
                    W1Midlet.createAlertFor(
                            midlet, Localization.translate("Attribute") + " " +
                                    Localization.translate(midlet.contactData.attribute.label) + " " + Localization.translate("SuccesfulSave")));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    SaveAttributeAction(W1Midlet mid) {
        midlet = mid;
    }

    private final W1Midlet midlet;
}
