/*
 * Searches for users matching findText in the current session, stores the matches in
 * contactData.foundUsers and finishes the wait screen with a new result list.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class FindContactAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        // Empty search text is refused with a localized error before the service is called; a null
        // findText would throw here.
        if (findText.length() == 0) {
            throw new Exception(Localization.translate("error_NoFindValue"));
        }

        contactData.foundUsers = ContactService.findUser(sessionKey, findText);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createResultList(midlet));
    }

    FindContactAction(W1Midlet midlet, String findText) {
        this.midlet = midlet;
        this.findText = findText;
    }

    private final String findText;
    private final W1Midlet midlet;
}
