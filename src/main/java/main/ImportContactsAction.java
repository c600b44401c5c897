package main;

import java.util.Enumeration;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import unnamed.AuthManager;
import unnamed.ContactData;
import unnamed.ContactService;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Copies the contacts the user left selected in the import list from every device contact
 * list into the phone contacts, then imports them.
 */
final class ImportContactsAction implements InterruptibleAction {
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setText(Localization.translate("waitScreenText_CreateContact"));
        W1Midlet.getWaitScreen(midlet).setProgress(30);

        String[] pimLists = W1Midlet.getPim(midlet).listPIMLists(PIM.CONTACT_LIST);
        for (int i = 0; i < pimLists.length; i++) {
            // Each contact list is opened read-only; the import only reads from the phone
            // book.
            PIMList pimList = W1Midlet.getPim(midlet).openPIMList(
                    PIM.CONTACT_LIST,
                    PIM.READ_ONLY,
                    pimLists[i]);
            try {
                Enumeration pimContacts = pimList.items();

                while (pimContacts.hasMoreElements()) {
                    PIMItem pimContact = (PIMItem) pimContacts.nextElement();
                    // Named as the listing names it, so the ticked entries match.
                    String contactName = LoadContactsAction.nameOf(pimContact);

                    for (int j = 0; j < W1Midlet.getImportList(midlet).size(); j++) {
                        if (W1Midlet.getImportList(midlet).isSelected(j)) {
                            String listEntry = W1Midlet.getImportList(midlet).getString(j);
                            // List entries are built as "name [count]", so the part before " [" is
                            // the display name; an entry without " [" makes indexOf return -1 and
                            // substring throw.
                            String listName = listEntry.substring(0, listEntry.indexOf(" ["));
                            // Matching is by name only, so two device contacts with the same name
                            // are both added when that entry is selected.
                            if (contactName.equals(listName)) {
                                W1Midlet.getPhoneContacts(midlet).loadNumbers(contactName, pimContact);
                            }
                        }
                    }
                }
            } finally {
                pimList.close();
            }
        }


        W1Midlet.getWaitScreen(midlet).setProgress(70);
        // The group the phone contacts go into is created once, named after the phone's contact
        // list, and its id kept for later imports.
        if (W1Midlet.getPhoneContacts(midlet).groupId == null) {
            W1Midlet.getPhoneContacts(midlet).groupId = midlet.contactData.createGroup(AuthManager.userAuth.sessionKey, W1Midlet.getPhoneContacts(midlet).listName);
        }

        ContactData contactData = midlet.contactData;
        String sessionKey = AuthManager.userAuth.sessionKey;
        ContactService.importContacts(sessionKey, W1Midlet.getPhoneContacts(midlet), contactData.groups);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createContactList(midlet));
    }

    private final W1Midlet midlet;

    ImportContactsAction(W1Midlet midlet) {
        this.midlet = midlet;
    }
}
