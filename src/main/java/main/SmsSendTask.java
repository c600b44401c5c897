/*
 * Passes the id and the stored SMS history to deleteMessage, then finishes the wait screen with an
 * alert built from that history object.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.SmsService;

/**
 * Deletes an SMS of the history, then shows its page again without it.
 */
final class SmsSendTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String id;

    SmsSendTask(W1Midlet midlet, String id) {
        this.midlet = midlet;
        this.id = id;
    }

    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        // If this call throws, run stops here and no alert is shown.
        SmsService.deleteMessage(AuthManager.userAuth.sessionKey, id, W1Midlet.getSmsStore(midlet).history);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, W1Midlet.getSmsStore(midlet).history));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
