/*
 * UI tests for the address book. They drive the app through `AppDriver` screen by screen: a
 * command is sent, the test waits for a list with a given title, then checks its entries and
 * alerts. Invalid input is followed by `dismiss` and a short sleep before the form is used again.
 * One session shared by the class is made in `signIn`, and one test signs in as another user and
 * restores the shared one at the end. The last test checks `GroupList.filterOut` directly, with no
 * UI.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.State;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.AuthManager;
import unnamed.GroupList;
import unnamed.PaymentWebService;

/** The wallet address book: groups, contacts, their attributes and finding users. */
public class AddressBookTest {
    static W1Midlet m;

    /**
     * Runs once before all tests, so every test shares this sign-in and the data it creates.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        m = AppDriver.signIn("79001112233", "secret1");
    }

    private static List groups() throws Exception {
        // Goes home first, so the menu always opens from the same screen, then takes menu entry 4.
        AppDriver.command(m.homeCommand, AppDriver.current());
        AppDriver.openMenu(4);
        return titled("Address book");
    }

    /** Waits for a list of that title. */
    static List titled(String title) throws Exception {
        // After a short pause it polls every 25 ms, up to 400 times (about 10 s), until the
        // current screen is a List with this title. If none comes, the loop just ends and
        // `waitFor` gets whatever is current.
        Thread.sleep(300);
        for (int i = 0; i < 400 && !(AppDriver.current() instanceof List && title.equals(AppDriver.current().getTitle())); i++) {
            Thread.sleep(25);
        }
        return (List) AppDriver.waitFor(AppDriver.current());
    }

    /**
     * Shared by the create and rename steps: it sends the command, waits for the form, types the
     * name and confirms with OK.
     */
    private static void text(javax.microedition.lcdui.Command c, String value) throws Exception {
        AppDriver.command(c, m.contactList);
        Thread.sleep(300);
        m.groupField.setString(value);
        AppDriver.command(m.okCommand, m.groupForm);
    }

    @Test
    public void groupsAreCreatedFilledRenamedAndDeleted() throws Exception {
        groups();
        text(m.newGroupCommand, "Friends");
        // The new group lands at index 1 with a count of 0.
        assertTrue(titled("Address book").getString(1).startsWith("Friends (0)"));
        // a found user added to the group is counted when Back leads to the groups again
        m.contactList.setSelectedIndex(1, true);
        AppDriver.command(m.findCommand, m.contactList);
        m.findField.setString("bor");
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.findForm));
        AppDriver.command(m.addCommand, titled("Found"));
        // The alert after adding ends with the target group's name.
        assertTrue(AppDriver.alertText().endsWith("Friends"));
        AppDriver.dismiss();
        AppDriver.command(m.backCommand, AppDriver.waitFor(m.resultList));
        AppDriver.command(m.backCommand, AppDriver.waitFor(m.findForm));
        assertEquals("Friends (1)", titled("Address book").getString(1));
        m.contactList.setSelectedIndex(1, true);
        text(m.renameCommand, "");
        // An empty name is refused, and the form stays so a new name can be typed after the alert.
        assertEquals("Enter a value", AppDriver.alertText());
        AppDriver.dismiss();
        Thread.sleep(300);
        AppDriver.waitFor(m.groupForm);
        m.groupField.setString("Family");
        AppDriver.command(m.okCommand, m.groupForm);
        List list = titled("Address book");
        // Renaming keeps the member count of 1.
        assertEquals("Family (1)", list.getString(1));
        list.setSelectedIndex(1, true);
        AppDriver.command(List.SELECT_COMMAND, list);
        assertEquals("Boris", titled("Family").getString(0));
        AppDriver.command(m.homeCommand, m.groupScreen);
        assertTrue(groups().getString(1).startsWith("Family"));
        m.contactList.setSelectedIndex(1, true);
        AppDriver.command(m.deleteCommand, m.contactList);
        // After deleting, only the first entry is left.
        assertEquals(1, titled("Address book").size());
    }

    @Test
    public void usersAreFoundSeenAddedEditedAndDeleted() throws Exception {
        groups();
        AppDriver.command(m.findCommand, m.contactList);
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.findForm));
        // An empty search is refused with this alert.
        assertEquals("Enter the text to find", AppDriver.alertText());
        AppDriver.dismiss();
        Thread.sleep(300);
        m.findField.setString("bor");
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.findForm));
        List found = titled("Found");
        assertEquals("Boris", found.getString(0));
        AppDriver.command(m.detailsCommand, found);
        assertTrue(titled("Boris").getString(0).endsWith("Boris"));
        AppDriver.command(m.addCommand, found);
        // Here the alert names Contacts as the group the user was added to.
        assertTrue(AppDriver.alertText().endsWith("Contacts"));
        AppDriver.command(m.homeCommand, m.resultList);
        AppDriver.command(List.SELECT_COMMAND, groups());
        List contacts = titled("Contacts");
        // The added user is expected last in Contacts.
        int last = contacts.size() - 1;
        assertEquals("Boris", contacts.getString(last));
        contacts.setSelectedIndex(last, true);
        AppDriver.command(m.editCommand, contacts);
        AppDriver.waitFor(javax.microedition.lcdui.Form.class);
        m.contactTitleField.setString("Bob");
        AppDriver.command(m.okCommand, m.contactForm);
        contacts = titled("Contacts");
        assertEquals("Bob", contacts.getString(last));
        contacts.setSelectedIndex(last, true);
        AppDriver.command(m.deleteCommand, contacts);
        // After the delete, the list shrinks back to its earlier size.
        assertEquals(last, titled("Contacts").size());
    }

    @Test
    public void contactAttributesAndPhonesAreKept() throws Exception {
        groups();
        AppDriver.command(m.findCommand, m.contactList);
        AppDriver.waitFor(m.findForm);
        m.findField.setString("Vera");
        AppDriver.command(m.okCommand, m.findForm);
        AppDriver.command(m.addCommand, titled("Found"));
        AppDriver.dismiss();
        Thread.sleep(300);
        AppDriver.command(m.homeCommand, m.resultList);
        AppDriver.command(List.SELECT_COMMAND, groups());
        List contacts = titled("Contacts");
        contacts.setSelectedIndex(contacts.size() - 1, true);
        AppDriver.command(List.SELECT_COMMAND, contacts);
        // Counts the attribute rows before the add, so the new row is expected at index `shown`.
        int shown = titled("Vera").size();
        AppDriver.command(m.addCommand, m.infoList);
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.contactAttributeForm));
        // An empty attribute value is refused, and the form stays open for a retry.
        assertEquals("Enter a value", AppDriver.alertText());
        AppDriver.dismiss();
        Thread.sleep(300);
        m.contactValueField.setString("79005550011");
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.contactAttributeForm));
        assertTrue(AppDriver.alertText().endsWith("Saved"));
        AppDriver.dismiss();
        Thread.sleep(300);
        List info = titled("Vera");
        // Saving adds exactly one row.
        assertEquals(shown + 1, info.size());
        info.setSelectedIndex(shown, true);
        AppDriver.command(m.editCommand, info);
        m.contactValueField.setString("79005550022");
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.contactAttributeForm));
        AppDriver.dismiss();
        Thread.sleep(300);
        assertTrue(titled("Vera").getString(shown).endsWith("79005550022"));
        AppDriver.command(m.backCommand, m.infoList);
        contacts = titled("Contacts");
        contacts.setSelectedIndex(contacts.size() - 1, true);
        AppDriver.command(m.phonesCommand, contacts);
        // The phone list shows the edited number, not the first one saved.
        assertEquals("79005550022", titled("Phone numbers").getString(0));
        AppDriver.command(m.backCommand, AppDriver.current());
        contacts = titled("Contacts");
        contacts.setSelectedIndex(contacts.size() - 1, true);
        AppDriver.command(List.SELECT_COMMAND, contacts);
        List again = titled("Vera");
        again.setSelectedIndex(shown, true);
        AppDriver.command(m.deleteCommand, again);
        assertTrue(AppDriver.alertText().endsWith("Deleted"));
        AppDriver.dismiss();
        Thread.sleep(300);
        assertEquals(shown, titled("Vera").size());
    }

    @Test
    public void groupsAndAFindAreReadAgainAfterTheSessionIsRenewed() throws Exception {
        try {
            AppDriver.signIn("79007778899", "secret3");
            // Expiring the key here makes the groups request fail, so the list appears only if the
            // app renews the session.
            State.expire(AuthManager.userAuth.sessionKey);
            assertTrue(groups().getString(0).startsWith("Contacts ("));
            AppDriver.command(m.findCommand, m.contactList);
            m.findField.setString("bor");
            // Expired again while the find form is open, so the search runs on a second renewed
            // session.
            State.expire(AuthManager.userAuth.sessionKey);
            AppDriver.command(m.okCommand, AppDriver.waitFor(m.findForm));
            assertEquals("Boris", titled("Found").getString(0));
        } finally {
            // Signs in as the shared user again, so later tests do not inherit this user.
            AppDriver.signIn("79001112233", "secret1");
        }
    }

    @Test
    public void groupsAreFilteredOutByDescription() {
        GroupList list = new GroupList(0);
        list.addItem(new PaymentWebService("Friends", "1"));
        list.addItem(new PaymentWebService("Work", "2"));
        list.addItem(new PaymentWebService("Work", "2"));
        // "3" matches none of the three items, so `filtered` still holds all of them.
        list.filterOut("3");
        assertEquals(3, list.filtered.length);
        // "2" drops both items built with "2", the duplicate included, leaving only Friends.
        list.filterOut("2");
        assertEquals(1, list.filtered.length);
        assertEquals("Friends", list.filtered[0].title);
    }
}
