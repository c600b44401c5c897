package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.SmsService;

/**
 * The cache from the record store is passed as deleteMessage's third argument, where the other
 * tasks pass a language name.
 */
final class SmsSendTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String id;

    SmsSendTask(W1Midlet newMidlet, String id) {
        midlet = newMidlet;
        this.id = id;
    }

    public final void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        SmsService.deleteMessage(AuthManager.userAuth.sessionKey, id, W1Midlet.getRecordStore(midlet).cache);
        // The alert is built from the same cache object, after the call above.
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, W1Midlet.getRecordStore(midlet).cache));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
