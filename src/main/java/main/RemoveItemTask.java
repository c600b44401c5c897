/*
 * Deletes the selected contact group on the server, updating the local group collection, and then
 * returns to a rebuilt contact list.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;

final class RemoveItemTask implements InterruptibleAction {
    private final W1Midlet midlet;

    RemoveItemTask(W1Midlet midlet) {
        this.midlet = midlet;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String groupId = midlet.contactData.selectedGroupId;
        ContactService.deleteContactGroup(sessionKey, groupId, contactData.groups);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));
    }

}
