/*
 * Reads every contact in each of the device's contact lists through the PIM API and appends one
 * entry per contact to the import list, already ticked. Getting the PIM, listing the lists,
 * opening them and reading items are each wrapped, so a failure surfaces as an Exception tagged
 * with an error class from 0 to 3 and the cause's message. When the loop ends, the import list
 * itself finishes the wait screen.
 */
package main;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import unnamed.InterruptibleAction;

final class LoadContactsAction implements InterruptibleAction {
    /**
     * A contact's name, the one the import matches on: the formatted name, falling back to the
     * structured name's given and family names, and "Unnamed" if both reads throw.
     */
    static String nameOf(PIMItem pimContact) {
        try {
            return pimContact.getString(Contact.FORMATTED_NAME, 0);
        } catch (Throwable e) {
            // Any failure to read the formatted name, such as an unsupported field or no value,
            // falls back to the structured name.
            try {
                String[] name = pimContact.getStringArray(Contact.NAME, 0);
                // A missing part becomes an empty string and trim removes the spare space, so a
                // contact with only a family name gives just that name.
                return ((name[Contact.NAME_GIVEN] == null ? "" : name[Contact.NAME_GIVEN]) + " "
                        + (name[Contact.NAME_FAMILY] == null ? "" : name[Contact.NAME_FAMILY])).trim();
            } catch (Throwable e2) {
                return "Unnamed";
            }
        }
    }

    /**
     * Fills the import list with every device contact, pre-selected, so that
     * ImportContactsAction can copy the ones left selected.
     */
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);

        try {
            // The PIM instance is kept on the midlet, and ImportContactsAction reuses it to reopen
            // the lists.
            W1Midlet.setPim(midlet, PIM.getInstance());
        } catch (Throwable e) {
            throw new Exception("Error class 0 [" + e.getMessage() + "]");
        }

        String[] pimLists;
        try {
            pimLists = W1Midlet.getPim(midlet).listPIMLists(PIM.CONTACT_LIST);
        } catch (Throwable e) {
            throw new Exception("Error class 1 [" + e.getMessage() + "]");
        }

        for (int i = 0; i < pimLists.length; i++) {
            Enumeration pimContacts;
            PIMList pimList;
            try {
                // The phone contacts' label ends up holding the last list opened, since it is
                // overwritten on every pass.
                W1Midlet.getPhoneContacts(midlet).listName = pimLists[i];
                pimList = W1Midlet.getPim(midlet).openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, W1Midlet.getPhoneContacts(midlet).listName);
                pimContacts = pimList.items();
            } catch (Throwable e) {
                throw new Exception("Error class 2 [" + e.getMessage() + "]");
            }

            // Progress is set to 70 for each list, so with several lists it does not advance past
            // that point.
            W1Midlet.getWaitScreen(midlet).setProgress(70);
            try {
                while (pimContacts.hasMoreElements()) {
                    PIMItem pimContact;
                    try {
                        pimContact = (PIMItem) pimContacts.nextElement();
                    } catch (Throwable e) {
                        throw new Exception("Error class 3 [" + e.getMessage() + "]");
                    }

                    String displayname = nameOf(pimContact);
                    // The entry text is the name followed by the count of TEL values in brackets,
                    // so a contact with two numbers reads "<name> [2]"; ImportContactsAction cuts
                    // at " [" to get the name back.
                    int index = W1Midlet.getImportList(midlet).append(
                            displayname + " [" +
                                    pimContact.countValues(Contact.TEL) + "]",
                            null);
                    W1Midlet.getImportList(midlet).setSelectedIndex(index, true);
                }
            } finally {
                // Closes the list even when reading fails and the error is rethrown.
                pimList.close();
            }
        }

        // Cancel is offered only when at least one contact was listed.
        if (W1Midlet.getImportList(midlet).size() > 0) {
            W1Midlet.getImportList(midlet).addCommand(W1Midlet.getCancelCommand(midlet));
        }
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.getImportList(midlet));
    }

    LoadContactsAction(W1Midlet midlet) {
        this.midlet = midlet;
    }

    private final W1Midlet midlet;
}
