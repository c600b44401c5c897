package main;

import unnamed.AuthManager;
import unnamed.CallbackService;
import unnamed.ClientState;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Background step of the call flow. The priced flag (a call priced before it is placed) and
 * whether the callOrder already has a call id choose between requestCallback, initiateCallback and
 * performCallback.
 */
final class CallStarter implements InterruptibleAction {
    private final boolean priced;
    private final W1Midlet midlet;

    CallStarter(final W1Midlet midlet, final boolean priced) {
        this.midlet = midlet;
        this.priced = priced;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        if (!this.priced) {
            final ClientState state = W1Midlet.getCallState(this.midlet);
            final String sessionKey = AuthManager.userAuth.sessionKey;
            final String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
            // Phone numbers shorter than 10 characters are rejected before any service call.
            // The callOrder is dereferenced here before its null check below, so a null callOrder
            // fails with a NullPointerException, not the "Unable create call!" message.
            if (state.callOrder.callerPhone.length() < 10) {
                throw new Exception(Localization.translate("error_NotValidPhone"));
            }
            if (state.callOrder.calleePhone.length() < 10) {
                throw new Exception(Localization.translate("error_NotValidPhone"));
            }
            if (state.callOrder != null) {
                CallbackService.requestCallback(sessionKey, state.callOrder, cultureId);
                // Set before finish so that dismissing the alert returns to the call form.
                W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getCallForm(this.midlet));
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("CallWasCreated")));
                return;
            }
            throw new Exception("Unable create call!");
        } else if (W1Midlet.getCallState(this.midlet).callOrder.callId == null) {
            final ClientState state = W1Midlet.getCallState(this.midlet);
            final String sessionKey = AuthManager.userAuth.sessionKey;
            final String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
            if (state.callOrder.callerPhone.length() < 10) {
                throw new Exception(Localization.translate("error_NotValidPhone"));
            }
            if (state.callOrder.calleePhone.length() < 10) {
                throw new Exception(Localization.translate("error_NotValidPhone"));
            }
            if (state.callOrder != null) {
                CallbackService.initiateCallback(sessionKey, state.callOrder, cultureId);
                // Keeps any result screen set earlier and only falls back to the call form.
                if (W1Midlet.getResultScreen(this.midlet) == null) {
                    W1Midlet.setResultScreen(this.midlet, W1Midlet.getCallForm(this.midlet));
                }
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCallAlert(this.midlet, W1Midlet.getCallState(this.midlet).callOrder));
                return;
            }
            throw new Exception("Unable create call!");
        }
        else {
            // This branch skips the phone length checks, because the call already exists.
            final ClientState state = W1Midlet.getCallState(this.midlet);
            final String sessionKey = AuthManager.userAuth.sessionKey;
            final String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
            if (state.callOrder != null) {
                CallbackService.performCallback(sessionKey, state.callOrder, cultureId);
                W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getCallForm(this.midlet));
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("CallWasCreated")));
                return;
            }
            throw new Exception("Unable create call!");
        }
    }
}
