/*
 * Reloads details for the selected contact in the selected group, then shows a screen chosen by
 * type. "user" opens the contact form, "contact" opens the info list, and any other type finishes
 * nothing.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

final class LoadViewTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String type;

    LoadViewTask(W1Midlet midlet, String type) {
        this.midlet = midlet;
        this.type = type;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        // The load uses the contact's name and the selected group id as they stand, so both must
        // be set before this task runs.
        midlet.contactData.load(AuthManager.userAuth.sessionKey,
                midlet.contactData.contact.name,
                midlet.contactData.selectedGroupId);
        if (type.equals("user")) {

            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactForm(midlet));

        }
        if (type.equals("contact")) {
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.getInfoList(midlet));

        }
    }
}
