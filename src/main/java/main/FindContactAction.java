package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class FindContactAction implements InterruptibleAction {
    public final void run() {
        try {
            W1Midlet.getWaitScreen(midlet).setProgress(30);
            ContactData contactData = midlet.contactData;
            String userKey = AuthManager.userAuth.sessionKey;
            String text = findText;
            // An empty search text is rejected with a localized error before calling the service.
            if (text.length() == 0) {
                throw new Exception(Localization.translate("error_NoFindValue"));
            }

            // Replaces any earlier search results that the result list is built from.
            contactData.foundUsers = ContactService.findUser(userKey, text);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createResultList(midlet));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    FindContactAction(W1Midlet mid, String text) {
        midlet = mid;
        findText = text;
    }

    private final String findText;
    private final W1Midlet midlet;
}
