package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Runs on the wait screen: creates a contact group with this title, then hands the wait screen the
 * contact list to show next.
 */
final class ProgressTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String title;

    ProgressTask(W1Midlet midlet, String title) {
        this.midlet = midlet;
        this.title = title;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        midlet.contactData.addGroup(AuthManager.userAuth.sessionKey, this.title);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));
    }
}
