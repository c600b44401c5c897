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
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        FieldEditor fieldEditor = this.midlet.fieldEditor;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String userId = AuthManager.userAuth.userId;
        String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;

        // Requests garbage collection and pauses 80 ms before the network call, to free heap
        // before the response is parsed. The sleep can throw InterruptedException, which run
        // passes on.
        System.gc();
        Thread.sleep(80L);
        if (fieldEditor.store == null) {
            fieldEditor.store = AttributeSoapClient.getUserAttributes(sessionKey, userId, cultureId);
        }
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.getAttributeList(this.midlet));
    }
}
