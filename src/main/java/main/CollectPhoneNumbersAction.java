/*
 * Loads the contact selected in midlet.contactData, then gathers the values of items labelled
 * exactly "PhoneNumber" from the matching contact's primary part and then from its secondary part.
 * The numbers, in that order, go into contactData.phoneNumbers, and a new phone list finishes the
 * wait screen. The session key, contact id and group id all come from shared state that must be
 * set before run is called.
 */
package main;

import java.util.Vector;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.InterruptibleAction;
import unnamed.Option;

final class CollectPhoneNumbersAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String contactId = midlet.contactData.selectedContact.name;
        String groupId = midlet.contactData.groupId;
        contactData.loadContact(sessionKey, contactId, groupId);

        // Left null when no number is found, so readers get null rather than an empty array.
        String[] phoneNumbers = null;
        Option option = contactData.groups.findContact(groupId, contactId);
        Vector numbers = new Vector();
        // A missing part is skipped, so a contact with neither part yields no numbers.
        if (option.primary != null) {
            for (int i = 0; i < option.primary.items.length; i++) {
                if (option.primary.items[i].label.equals("PhoneNumber")) {
                    numbers.addElement(option.primary.items[i].value);
                }
            }
        }

        if (option.secondary != null) {
            for (int i = 0; i < option.secondary.items.length; i++) {
                if (option.secondary.items[i].label.equals("PhoneNumber")) {
                    numbers.addElement(option.secondary.items[i].value);
                }
            }
        }
        if (numbers.size() > 0) {
            phoneNumbers = new String[numbers.size()];
            for (int i = 0; i < phoneNumbers.length; i++) {
                phoneNumbers[i] = (String) numbers.elementAt(i);
            }
        }

        contactData.phoneNumbers = phoneNumbers;
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createPhoneList(midlet));
    }

    CollectPhoneNumbersAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
