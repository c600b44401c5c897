/*
 * Runs behind the wait screen with the id given at construction. The call history in the shared
 * call state is passed to deleteCall along with that id, and the alert that follows is built from
 * that same history object.
 */
package main;

import unnamed.AuthManager;
import unnamed.CallbackService;
import unnamed.ClientState;
import unnamed.InterruptibleAction;

/**
 * Deletes the call with this id and then shows the journal page without it.
 */
final class SendMessage implements InterruptibleAction {
    private final String number;
    private final W1Midlet midlet;

    SendMessage(final W1Midlet midlet, final String number) {
        this.midlet = midlet;
        this.number = number;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        final ClientState state = W1Midlet.getCallState(this.midlet);
        // The alert reads callHistory only after deleteCall returns.
        CallbackService.deleteCall(AuthManager.userAuth.sessionKey, this.number, state.callHistory);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createDeletedCallAlert(this.midlet, W1Midlet.getCallState(this.midlet).callHistory));
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
    }
}
