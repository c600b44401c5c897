/*
 * Saves the selected contact under a new title and group. An empty title is rejected with a
 * translated error. The update is sent through ContactService, the target group becomes the
 * selected one, and its screen is opened.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactService;
import unnamed.ContactData;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.Option;

 final class SaveFieldTask implements InterruptibleAction {

     private final String title;
    private final String groupId;
     private final W1Midlet midlet;


    SaveFieldTask(W1Midlet midlet, String title, String groupId) {
        this.midlet = midlet;
        this.title = title;
        this.groupId = groupId;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        Option option = midlet.contactData.contact;
        if (title.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }
        ContactService.updateContact(sessionKey, option, title, groupId, contactData.groups);
        // The selection moves to the group the contact was saved into, so the group screen opened
        // next and later tasks use that group.
        midlet.contactData.selectedGroupId = this.groupId;
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createGroupScreen(midlet,midlet.contactData.groups.indexOf(groupId)));
    }

}
