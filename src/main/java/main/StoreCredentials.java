package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Only changes the password from the old one to the new one. It never calls finish, so the caller
 * must move the wait screen on.
 */
final class StoreCredentials implements InterruptibleAction {
    private final String oldPassword;
    private final String newPassword;
    private final W1Midlet midlet;

    StoreCredentials(final W1Midlet midlet, final String oldPassword, final String newPassword) {
        this.midlet = midlet;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        AuthManager.changePassword(this.oldPassword, this.newPassword);
    }
}
