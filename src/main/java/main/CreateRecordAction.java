/*
 * Fetches the attributes of the user picked in the search result list, in the culture of the
 * selected language. It stores them in contactData.attributes and finishes the wait screen with a
 * new detail list.
 */
package main;

import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.InterruptibleAction;

final class CreateRecordAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);

        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        // The selected row index of the result list must be a valid index into
        // contactData.foundUsers, or this throws.
        String userId = midlet.contactData.foundUsers[W1Midlet.getResultList(midlet).getSelectedIndex()].label;
        // getCurrent() must return a language here, and its value field serves as the culture id.
        String cultureId = W1Midlet.getLanguages(midlet).getCurrent().value;

        contactData.attributes = AttributeSoapClient.getUserAttributes(sessionKey, userId, cultureId);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createDetailList(midlet));
    }

    CreateRecordAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
