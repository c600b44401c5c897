package main;

import unnamed.AuthManager;
import unnamed.CallbackService;
import unnamed.ClientState;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Background step of the call flow. The direct flag and whether the callOrder already has a call id
 * choose between requestCallback, initiateCallback and performCallback.
 */
final class CallStarter implements InterruptibleAction {
    private final boolean direct;
    private final W1Midlet midlet;

    CallStarter(final W1Midlet midlet, final boolean direct) {
        this.midlet = midlet;
        this.direct = direct;
    }

    @Override
    public final void run() {
        try {
            W1Midlet.getWaitScreen(this.midlet).setProgress(30);
            if (!this.direct) {
                final ClientState database = W1Midlet.getDatabase(this.midlet);
                final String userId = AuthManager.userAuth.sessionKey;
                final String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
                String userKey = userId;
                ClientState localDatabase = database;
                // Phone numbers shorter than 10 characters are rejected before any service call.
                // The callOrder is dereferenced here before its null check below, so a null callOrder
                // fails with a NullPointerException, not the "Unable create call!" message.
                if (database.callOrder.fieldId.length() < 10) {
                    throw new Exception(Localization.translate("error_NotValidPhone"));
                }
                if (localDatabase.callOrder.title.length() < 10) {
                    throw new Exception(Localization.translate("error_NotValidPhone"));
                }
                if (localDatabase.callOrder != null) {
                    CallbackService.requestCallback(userKey, localDatabase.callOrder, cultureId);
                    // Set before finish so that dismissing the alert returns to the journal form.
                    W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getJournalForm(this.midlet));
                    W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("CallWasCreated")));
                    return;
                }
                throw new Exception("Unable create call!");
            } else if (W1Midlet.getDatabase(this.midlet).callOrder.value == null) {
                final ClientState database = W1Midlet.getDatabase(this.midlet);
                final String userId = AuthManager.userAuth.sessionKey;
                final String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
                String userKey = userId;
                ClientState localDatabase = database;
                if (database.callOrder.fieldId.length() < 10) {
                    throw new Exception(Localization.translate("error_NotValidPhone"));
                }
                if (localDatabase.callOrder.title.length() < 10) {
                    throw new Exception(Localization.translate("error_NotValidPhone"));
                }
                if (localDatabase.callOrder != null) {
                    CallbackService.initiateCallback(userKey, localDatabase.callOrder, cultureId);
                    // Keeps any result screen set earlier and only falls back to the journal form.
                    if (W1Midlet.getResultScreen(this.midlet) == null) {
                        W1Midlet.setResultScreen(this.midlet, W1Midlet.getJournalForm(this.midlet));
                    }
                    W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCallAlert(this.midlet, W1Midlet.getDatabase(this.midlet).callOrder));
                    return;
                }
                throw new Exception("Unable create call!");
            }
            else {
                // This branch skips the phone length checks, because the call already exists.
                final ClientState database = W1Midlet.getDatabase(this.midlet);
                final String userId = AuthManager.userAuth.sessionKey;
                final String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
                String userKey = userId;
                ClientState localDatabase = database;
                if (database.callOrder != null) {
                    CallbackService.performCallback(userKey, localDatabase.callOrder, cultureId);
                    W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getJournalForm(this.midlet));
                    W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("CallWasCreated")));
                    return;
                }
                throw new Exception("Unable create call!");
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the translated messages leave run unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
