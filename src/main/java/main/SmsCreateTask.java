package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.SmsService;

/**
 * The viaDraft flag picks the operation. False sends the current record. True creates it as a
 * draft when it has no id and sends (performs) that draft when it has one.
 */
final class SmsCreateTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final boolean viaDraft;

    SmsCreateTask(W1Midlet midlet, boolean viaDraft) {
        this.midlet = midlet;
        this.viaDraft = viaDraft;
    }

    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        // Without a draft, sending clears current. The user then returns to the SMS
        // form.
        if (!viaDraft) {
            String sessionKey = AuthManager.userAuth.sessionKey;
            String language = W1Midlet.getLanguages(midlet).getCurrent().name;
            if (W1Midlet.getSmsStore(midlet).draft == null) {
                throw new Exception("Empty message!");
            }
            SmsService.sendMessage(sessionKey, W1Midlet.getSmsStore(midlet).draft.phoneNumber, W1Midlet.getSmsStore(midlet).draft.text, language);
            W1Midlet.getSmsStore(midlet).draft = null;
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSmsForm(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("SmsWasCreated")));
        } else if (W1Midlet.getSmsStore(midlet).draft == null || W1Midlet.getSmsStore(midlet).draft.messageId == null) {
            String sessionKey = AuthManager.userAuth.sessionKey;
            String language = W1Midlet.getLanguages(midlet).getCurrent().name;
            if (W1Midlet.getSmsStore(midlet).draft == null) {
                throw new Exception("Empty message!");
            }
            // current is replaced by the record createMessage returns. Later runs through a
            // draft then take the perform branch, if that record has an id.
            W1Midlet.getSmsStore(midlet).draft = SmsService.createMessage(sessionKey, W1Midlet.getSmsStore(midlet).draft.phoneNumber, W1Midlet.getSmsStore(midlet).draft.text, language);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, W1Midlet.getSmsStore(midlet).draft));
        } else {
            String sessionKey = AuthManager.userAuth.sessionKey;
            String language = W1Midlet.getLanguages(midlet).getCurrent().name;
            if (W1Midlet.getSmsStore(midlet).draft == null) {
                throw new Exception("Empty message!");
            }
            // After sending the draft, current is cleared and the user returns to the SMS
            // history, with the same alert text as after sending.
            SmsService.performMessage(sessionKey, W1Midlet.getSmsStore(midlet).draft.messageId, language);
            W1Midlet.getSmsStore(midlet).draft = null;
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSmsHistory(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("SmsWasCreated")));
        }
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
