/*
 * Renames the selected contact group to the given title. An empty title is rejected with a
 * translated error. The group is then renamed on the server and in the group collection, and the
 * user is returned to the contact list.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SaveFieldIndexTask implements InterruptibleAction {


    private final String title;
    private final W1Midlet midlet;

    SaveFieldIndexTask(W1Midlet midlet, String title) {
        this.midlet = midlet;
        this.title = title;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String groupId = midlet.contactData.selectedGroupId;
        // The position of the selected group id in groups is passed along so the rename can update
        // that entry; it is computed before the title check but used only after it.
        int index = midlet.contactData.groups.indexOf(midlet.contactData.selectedGroupId);
        if (title.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }
        ContactService.renameContactGroup(sessionKey, title, groupId, index, contactData.groups);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));


    }

}
