/*
 * Background step for the wait screen. It sets progress to 30, fetches the contact groups over the
 * network only when none are held yet, and then gives the wait screen the built contact list.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;

final class CacheWarmupTask implements InterruptibleAction {
    private final W1Midlet midlet;

    CacheWarmupTask(W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        // Requests a garbage collection and pauses 80 ms before the optional network call.
        System.gc();
        Thread.sleep(80L);
        // Groups that are already loaded are reused, so a repeat run makes no request.
        if (contactData.groups == null) {
            contactData.groups = ContactService.getContactGroups(sessionKey);
        }
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));
    }
}
