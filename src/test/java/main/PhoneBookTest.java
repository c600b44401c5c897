/*
 * Covers the phone's contacts inside the wallet: importing ticked contacts into the address book,
 * browsing the phone book, and picking a number into a contact attribute. One midlet signed in
 * before the class is shared, so what one case imports or leaves open carries into the next;
 * importList and the browsing case therefore begin by going home. The phone-book browser is a
 * ContactGroupList whose commands are fired through its own listener by reflection. One case
 * points a system property at a missing phone book to reach the error path.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.ContactGroupList;

/** Phone contacts: importing them into the wallet address book, and the phone-book browser. */
public class PhoneBookTest {
    /**
     * Set once in signIn and used by every case and helper.
     */
    static W1Midlet m;

    @BeforeClass
    public static void signIn() throws Exception {
        m = AppDriver.signIn("79004445566", "secret2");
    }

    /** Opens the import list from the address book; with the phone book unreadable, shows its error. */
    private static List importList() throws Exception {
        // Going home first lets the import start from whatever screen an earlier case left.
        AppDriver.command(m.homeCommand, AppDriver.current());
        AppDriver.openMenu(4);
        AppDriver.command(m.importCommand, AddressBookTest.titled("Address book"));
        // After a fixed 300 ms pause the current screen decides: a List means the import list
        // opened, anything else means the error alert, for which null is returned.
        Thread.sleep(300);
        return AppDriver.current() instanceof List ? AddressBookTest.titled("Import phone contacts") : null;
    }

    /** Waits for the phone book's browser showing a list of that title and size. */
    private static ContactGroupList browser(String title, int size) throws Exception {
        // Polls every 25 ms, up to 200 times or about 5 seconds, until the current screen is a
        // ContactGroupList with that title and entry count; title and size tell the browser's
        // levels apart.
        for (int i = 0; i < 200 && !(AppDriver.current() instanceof ContactGroupList
                && title.equals(AppDriver.current().getTitle()) && ((List) AppDriver.current()).size() == size); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(200);
        // The browser is then taken from m.phoneBook, so the list that matched must be that
        // field's screen.
        return (ContactGroupList) AppDriver.waitFor(m.phoneBook);
    }

    /** Fires the screen's command of that label (null: a list's select key) through the screen's own listener. */
    private static void press(Displayable screen, String label) throws Exception {
        // Reads the private selCommand field of the List class by reflection to get the list's
        // select command.
        Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        // For a List the select command is the default, used when no label matches; other screens
        // default to null.
        Command c = screen instanceof List ? (Command) f.get(screen) : null;
        // The screen's listener comes from the private getCommandListener and is invoked directly
        // at the end.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        // Each command whose label equals the one asked for replaces the default, so the last
        // match wins; a null label matches none.
        for (Object o : commands(screen)) {
            c = ((Command) o).getLabel().equals(label) ? (Command) o : c;
        }
        ((CommandListener) listener.invoke(screen)).commandAction(c, screen);
    }

    private static Vector commands(Displayable screen) throws Exception {
        // The private getCommands accessor returns the Vector of commands added to the screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    private static void choose(ContactGroupList list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        // Passing null as the label fires the list's select command.
        press(list, null);
    }

    @Test
    public void tickedContactsAreImported() throws Exception {
        List contacts = importList();
        // Four phone contacts are offered.
        assertEquals(4, contacts.size());
        assertEquals("Anna Petrova [2]", contacts.getString(0));
        // The fourth contact is ticked by default.
        assertTrue(contacts.isSelected(3));
        // Unticking entries 1 and 3 leaves entries 0 and 2 to import.
        contacts.setSelectedIndex(1, false);
        contacts.setSelectedIndex(3, false);
        AppDriver.command(m.okCommand, contacts);
        List groups = AddressBookTest.titled("Address book");
        // The imported contacts form a group at the end of the address book, named with their
        // count of 2.
        assertTrue(groups.getString(groups.size() - 1).startsWith("SIM (2)"));
        groups.setSelectedIndex(groups.size() - 1, true);
        AppDriver.command(List.SELECT_COMMAND, groups);
        // Both names are joined and checked with contains, so their order in the group does not
        // matter.
        String names = AddressBookTest.titled("SIM").getString(0) + ", " + m.groupScreen.getString(1);
        assertTrue(names, names.contains("Anna Petrova") && names.contains("Galina Orlova"));
    }

    @Test
    public void phoneBookIsBrowsedAndAContactShownAndPicked() throws Exception {
        AppDriver.command(m.homeCommand, AppDriver.current());
        AppDriver.openMenu(5);
        // Menu entry 5 opens the browser at its top level, an untitled list of two.
        ContactGroupList lists = browser("", 2);
        assertEquals("SIM", lists.getString(1));
        choose(lists, 0);
        // Entry 0 opens a list titled Phone with three contacts.
        ContactGroupList contacts = browser("Phone", 3);
        assertEquals("Galina Orlova", contacts.getString(2));
        contacts.setSelectedIndex(2, true);
        press(contacts, "Details");
        Form detail = AppDriver.waitFor(Form.class);
        assertEquals("Galina Orlova", ((StringItem) detail.get(0)).getText());
        assertEquals("+79161234567", ((StringItem) detail.get(1)).getText());
        press(detail, "Back");
        // After Back the browser shows a two-entry Phone list carrying a single command.
        assertEquals(1, commands(browser("Phone", 2)).size());
        choose(m.phoneBook, 1);
        choose(browser("Phone", 1), 0);
        // Choosing a contact at this level shows its name and number in an alert instead of a
        // detail form.
        assertEquals("Dmitry Sokolov +79031112222", AppDriver.alertText());
        AppDriver.dismiss();
        press(browser("Phone", 1), "Back");
        // Main menu leaves the browser for the midlet's main menu.
        press(browser("Phone", 2), "Main menu");
        AppDriver.waitFor(m.mainMenu);
    }

    @Test
    public void numberIsPickedIntoContactAttribute() throws Exception {
        // Imports with the default ticks.
        AppDriver.command(m.okCommand, importList());
        List groups = AddressBookTest.titled("Address book");
        // The last group is the imported one.
        groups.setSelectedIndex(groups.size() - 1, true);
        AppDriver.command(List.SELECT_COMMAND, groups);
        AppDriver.command(List.SELECT_COMMAND, AddressBookTest.titled("SIM"));
        // Waits up to about 5 seconds for the contact's info list; the field stays null until the
        // list is first created.
        for (int i = 0; i < 200 && (m.infoList == null || AppDriver.current() != m.infoList); i++) {
            Thread.sleep(25);
        }
        AppDriver.command(m.addCommand, AppDriver.waitFor(m.infoList));
        // The pick command on the attribute form opens the phone-book browser.
        AppDriver.command(W1Midlet.getPickCommand(m), AppDriver.waitFor(m.contactAttributeForm));
        // Top-level entry 1 is the SIM list, holding one contact.
        choose(browser("", 2), 1);
        choose(browser("SIM", 1), 0);
        AppDriver.waitFor(m.contactAttributeForm);
        // The picked number lands in the attribute's value field.
        assertEquals("+79031112222", m.contactValueField.getString());
        AppDriver.command(m.okCommand, m.contactAttributeForm);
        assertTrue(AppDriver.alertText().endsWith("Saved"));
    }

    @Test
    public void unreadablePhoneBookOrNothingTickedShowsError() throws Exception {
        // Points the phone book at a file that does not exist, so the import cannot read it.
        System.setProperty("wallet.phonebook", "no-such-phonebook.txt");
        try {
            importList();
            assertTrue(AppDriver.alertText().startsWith("Error class 1 [Cannot read the phone book no-such-phonebook.txt"));
            AppDriver.dismiss();
            // After dismissing the alert, the contact list is shown again.
            AppDriver.waitFor(m.contactList);
        } finally {
            // Cleared in finally so later cases read the default phone book.
            System.clearProperty("wallet.phonebook");
        }
        List contacts = importList();
        // An all-false array unticks every contact.
        contacts.setSelectedFlags(new boolean[contacts.size()]);
        AppDriver.command(m.okCommand, contacts);
        assertEquals("No contacs for import!", AppDriver.alertText());
    }
}
