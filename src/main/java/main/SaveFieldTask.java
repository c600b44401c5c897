package main;

import unnamed.AuthManager;
import unnamed.ContactService;
import unnamed.ContactData;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.Option;

 final class SaveFieldTask implements InterruptibleAction {

     private final String value;
    private final String itemId;
     private final W1Midlet midlet;


    SaveFieldTask(W1Midlet midlet, String value, String itemId) {
        this.midlet = midlet;
        this.value = value;
        this.itemId = itemId;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        Option option = midlet.contactData.contact;
        if (value.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }
        ContactService.updateContact(sessionKey, option, value, itemId, contactData.groups);
        midlet.contactData.selectedGroupId = this.itemId;
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.getScreenAt(midlet,midlet.contactData.groups.indexOf(itemId)));
    }

}
