package main;

import unnamed.AppState;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Option;

final class LoadItemTask implements InterruptibleAction {
    private final W1Midlet midlet;

    LoadItemTask(W1Midlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AppState.userAuth.sessionKey;
        Option option = midlet.contactData.option;
        ContactService.deleteContact(sessionKey, option, contactData.info);
        W1Midlet.getWaitScreen(midlet).setCurrent(W1Midlet.createContactList(midlet));
    }
}
