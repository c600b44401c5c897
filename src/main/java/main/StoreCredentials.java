package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Only stores the key/value pair. It never calls finish, so the caller must move the wait screen
 * on.
 */
final class StoreCredentials implements InterruptibleAction {
    private final String key;
    private final String value;
    private final W1Midlet midlet;

    StoreCredentials(final W1Midlet midlet, final String key, final String value) {
        this.midlet = midlet;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.changePassword(this.key, this.value);
    }
}
