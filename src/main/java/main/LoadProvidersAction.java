/*
 * Fetches the bonus parameters and the account for the current session, then finishes the wait
 * screen with a balance form built from Session.account.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Session;
import unnamed.UtilityService;

final class LoadProvidersAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        W1Midlet.setBonusInfo(midlet, UtilityService.getBonusParams(AuthManager.userAuth.sessionKey));
        Session.loadAccount(AuthManager.userAuth.sessionKey);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createBalanceForm(midlet, Session.account));
    }

    LoadProvidersAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
