/*
 * Deletes the contact currently selected in the midlet's contact data on the server, updating the
 * group collection, and then returns to a fresh contact list.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Option;

final class LoadItemTask implements InterruptibleAction {
    private final W1Midlet midlet;

    LoadItemTask(W1Midlet midlet) {
        this.midlet = midlet;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        Option option = midlet.contactData.contact;
        ContactService.deleteContact(sessionKey, option, contactData.groups);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));
    }
}
