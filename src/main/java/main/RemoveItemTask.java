package main;

import unnamed.AppState;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;

final class RemoveItemTask implements InterruptibleAction {
    private final W1Midlet midlet;

    RemoveItemTask(W1Midlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AppState.userAuth.sessionKey;
        String source = midlet.contactData.selectedId;
        ContactService.deleteContactGroup(sessionKey, source, contactData.info);
        W1Midlet.getWaitScreen(midlet).setCurrent(W1Midlet.createContactList(midlet));
    }

}
