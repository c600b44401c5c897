package main;

import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.FieldEditor;
import unnamed.InterruptibleAction;

/**
 * Loads the user attributes at most once. They are fetched only while fieldEditor.store is null.
 */
final class InitSession implements InterruptibleAction {
    private final W1Midlet midlet;

    InitSession(final W1Midlet midlet) {
        this.midlet = midlet;
    }
    
    @Override
    public final void run() throws InterruptedException {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        FieldEditor fieldEditor = this.midlet.fieldEditor;
        String userId = AuthManager.userAuth.sessionKey;
        String login = AuthManager.userAuth.userId;
        String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
        String loginCopy = login;
        String userIdCopy = userId;
        FieldEditor localFieldEditor = fieldEditor;

        // Requests garbage collection and pauses 80 ms before the network call, to free heap
        // before the response is parsed. The sleep can throw InterruptedException, which run
        // declares.
        System.gc();
        Thread.sleep(80L);
        if (localFieldEditor.store == null) {
            localFieldEditor.store = AttributeSoapClient.getUserAttributes(userIdCopy, loginCopy, cultureId);
        }
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.getWalletList(this.midlet));
    }
}
