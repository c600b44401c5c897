package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SaveFieldAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String userId = midlet.contactData.foundUsers[W1Midlet.getResultList(midlet).getSelectedIndex()].label;
        String title = midlet.contactData.foundUsers[W1Midlet.getResultList(midlet).getSelectedIndex()].title;
        String groupId = midlet.contactData.groupId;
        // An empty title stops the save with a localized error before any service call is
        // made.
        if (title.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }
        ContactService.createContact(sessionKey, userId, title, groupId, contactData.groups);
        // The alert names the group the contact was added to, as it reads after createContact has
        // run.
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, midlet.contactData.groups.findItem(midlet.contactData.groupId)));
    }

    SaveFieldAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
