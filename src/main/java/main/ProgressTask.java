package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Runs on the wait screen: stores the session for this key, then hands the wait screen the contact
 * list to show next.
 */
final class ProgressTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String key;

    ProgressTask(W1Midlet midlet, String key) {
        this.midlet = midlet;
        this.key = key;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        midlet.contactData.addGroup(AuthManager.userAuth.sessionKey, this.key);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));
    }
}
