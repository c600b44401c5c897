package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SaveFieldAction implements InterruptibleAction {
    public final void run() {
        try {
            W1Midlet.getWaitScreen(midlet).setProgress(30);
            ContactData contactData = midlet.contactData;
            String userKey = AuthManager.userAuth.sessionKey;
            String label = midlet.contactData.foundUsers[W1Midlet.getResultList(midlet).getSelectedIndex()].label;
            String category = midlet.contactData.foundUsers[W1Midlet.getResultList(midlet).getSelectedIndex()].category;
            String login = midlet.contactData.groupId;
            // An empty category stops the save with a localized error before any service call is
            // made.
            if (category.length() == 0) {
                throw new Exception(Localization.translate("error_NoFieldValue"));
            }
            ContactService.createContact(userKey, label, category, login, contactData.groups);
            // The alert shows the attribute stored under the current login after createContact has
            // run.
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, midlet.contactData.groups.findItem(midlet.contactData.groupId)));
        } catch (Throwable throwable) {
            // Rethrown without wrapping so the caller sees the original failure and its message.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    SaveFieldAction(W1Midlet mid) {
        midlet = mid;
    }

    private final W1Midlet midlet;
}
