package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Session;
import unnamed.UtilityService;

final class LoadProvidersAction implements InterruptibleAction {
    public final void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        // Bonus parameters are set before the account is loaded; the balance form reads
        // Session.account after loadAccount has run.
        W1Midlet.setBonusInfo(midlet, UtilityService.getBonusParams(AuthManager.current.userKey));
        Session.loadAccount(AuthManager.current.userKey);
        W1Midlet.getWaitScreen(midlet).show(W1Midlet.createBalanceForm(midlet, Session.account));
    }

    LoadProvidersAction(W1Midlet mid) {
        midlet = mid;
    }

    private final W1Midlet midlet;
}
