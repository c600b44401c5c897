package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.SmsService;

/**
 * The flag picks the operation. False sends the current record. True creates it as a draft when it
 * has no id and sends (performs) that draft when it has one.
 */
final class SmsCreateTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final boolean flag;

    SmsCreateTask(W1Midlet newMidlet, boolean processImmediately) {
        midlet = newMidlet;
        flag = processImmediately;
    }

    public final void run() {
        try {
            W1Midlet.getWaitScreen(midlet).setProgress(30);
            // In the flag-false path, sending clears current. The user then returns to the account
            // form.
            if (!flag) {
                String sessionKey = AuthManager.userAuth.sessionKey;
                String language = W1Midlet.getStore(midlet).getCurrent().name;
                if (W1Midlet.getRecordStore(midlet).current == null) {
                    throw new Exception("Empty message!");
                }
                SmsService.sendMessage(sessionKey, W1Midlet.getRecordStore(midlet).current.title, W1Midlet.getRecordStore(midlet).current.description, language);
                W1Midlet.getRecordStore(midlet).current = null;
                W1Midlet.setPreviousScreen(midlet, W1Midlet.getAccountForm(midlet));
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("SmsWasCreated")));
            } else if (W1Midlet.getRecordStore(midlet).current == null || W1Midlet.getRecordStore(midlet).current.middleName == null) {
                String sessionKey = AuthManager.userAuth.sessionKey;
                String language = W1Midlet.getStore(midlet).getCurrent().name;
                if (W1Midlet.getRecordStore(midlet).current == null) {
                    throw new Exception("Empty message!");
                }
                // current is replaced by the record createMessage returns. Later runs with the
                // flag set then take the perform branch, if that record has an id.
                W1Midlet.getRecordStore(midlet).current = SmsService.createMessage(sessionKey, W1Midlet.getRecordStore(midlet).current.title, W1Midlet.getRecordStore(midlet).current.description, language);
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, W1Midlet.getRecordStore(midlet).current));
            } else {
                String sessionKey = AuthManager.userAuth.sessionKey;
                String language = W1Midlet.getStore(midlet).getCurrent().name;
                if (W1Midlet.getRecordStore(midlet).current == null) {
                    throw new Exception("Empty message!");
                }
                // After sending the draft, current is cleared and the user returns to the back
                // screen, with the same alert text as after sending.
                SmsService.performMessage(sessionKey, W1Midlet.getRecordStore(midlet).current.middleName, language);
                W1Midlet.getRecordStore(midlet).current = null;
                W1Midlet.setPreviousScreen(midlet, W1Midlet.getBackScreen(midlet));
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("SmsWasCreated")));
            }
            W1Midlet.getWaitScreen(midlet).setProgress(80);
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, propagates to the caller unwrapped.
            throw rethrow(throwable);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
