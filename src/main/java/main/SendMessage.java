package main;

import unnamed.AuthManager;
import unnamed.CallbackService;
import unnamed.ClientState;
import unnamed.InterruptibleAction;

/**
 * Deletes the call identified by number and then shows the refreshed config view.
 */
final class SendMessage implements InterruptibleAction {
    private final String number;
    private final W1Midlet midlet;

    SendMessage(final W1Midlet midlet, final String number) {
        this.midlet = midlet;
        this.number = number;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        final ClientState database = W1Midlet.getDatabase(this.midlet);
        CallbackService.deleteCall(AuthManager.userAuth.sessionKey, this.number, database.callHistory);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createViewScreen(this.midlet, W1Midlet.getDatabase(this.midlet).callHistory));
        // Runs after finish, so this progress update comes after the view is already handed over.
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
    }
}
