/*
 * Drives the running midlet through its settings menu with AppDriver and checks what each settings
 * screen leaves behind: records read back through UserSettings, translated texts, the Culture
 * attribute kept by the back end, and the traffic counter. Each test signs in first. The open
 * helper then selects an entry of the settings list, reached as main-menu entry 11. The
 * saveAndBack helper confirms a form, checks its alert and goes home. Several checks read static
 * fields such as Localization.currentLocale and TrafficCounter.totalTraffic, so they see what
 * earlier steps of the same test set.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.ProfileOps;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.Test;
import unnamed.LoadingScreen;
import unnamed.Localization;
import unnamed.TrafficCounter;
import unnamed.UserSettings;

public class SettingsTest {

    /** Opens the settings menu and one of its entries, by selecting it. */
    private static void open(W1Midlet midlet, int entry) throws Exception {
        // List.SELECT_COMMAND acts like picking the entry; the traffic test passes the menu's OK
        // command instead.
        open(midlet, entry, List.SELECT_COMMAND);
    }

    /** Opens the settings menu and one of its entries with that command of the menu. */
    private static void open(W1Midlet midlet, int entry, Command command) throws Exception {
        AppDriver.openMenu(11);
        // waitFor hands back the settings list once it is current, so the selection below acts on
        // the live screen.
        List menu = AppDriver.waitFor(W1Midlet.getSettingsMenu(midlet));
        // The entry is selected before the command is sent, because the command acts on the list's
        // current selection.
        menu.setSelectedIndex(entry, true);
        AppDriver.command(command, menu);
    }

    /** Picks a language in the settings and returns the alert's text. */
    private static String pickLanguage(W1Midlet midlet, int index) throws Exception {
        List languages = AppDriver.waitFor(W1Midlet.getLanguageList(midlet));
        languages.setSelectedIndex(index, true);
        AppDriver.command(midlet.okCommand, languages);
        // The alert is read in the language just chosen, so the caller can check the translation
        // took effect at once.
        String text = AppDriver.alertText();
        // Dismissing here returns the caller to the language list, ready for another pick.
        AppDriver.dismiss();
        return text;
    }

    /**
     * Confirms the form with OK, expects the alert to show the translation of the given key (for
     * example Settingsed), dismisses it, and leaves the list that follows through the home
     * command.
     */
    private static void saveAndBack(W1Midlet midlet, Form form, String message) throws Exception {
        AppDriver.command(midlet.okCommand, form);
        assertEquals(Localization.translate(message), AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.command(midlet.homeCommand, AppDriver.waitFor(List.class));
    }

    @Test
    public void statusSettingsAreSavedInRmsAndAutoRefreshTurnsSavingOn() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        open(midlet, 0);
        Form form = AppDriver.waitFor(Form.class);
        // The first flag is left off, yet the check below expects saveProviders to be true: with
        // auto refresh on, saving is switched on as well.
        midlet.statusChoice.setSelectedFlags(new boolean[] {false, true, true});
        saveAndBack(midlet, form, "Settingsed");
        // A new UserSettings is loaded from the record store, so the assertion sees what was
        // stored and not the midlet's copy in memory.
        UserSettings saved = new UserSettings().load();
        assertTrue(saved.saveProviders && saved.autoRefresh && saved.hiddenStatus);
    }

    @Test
    public void displaySettingsRefuseAPageSizeThatIsNotANumber() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        open(midlet, 1);
        Form form = AppDriver.waitFor(Form.class);
        assertEquals("10", midlet.pageSizeField.getString());
        // An empty string is not a number, so OK must be refused with a format error.
        midlet.pageSizeField.setString("");
        AppDriver.command(midlet.okCommand, form);
        assertEquals("Format error!", AppDriver.alertText());
        AppDriver.dismiss();
        // The same form comes back after the alert, so it can be corrected and saved.
        AppDriver.waitFor(form);
        midlet.pageSizeField.setString("5");
        // The first order flag set and the second clear give byDate true and ascending false, as
        // asserted below.
        midlet.orderChoice.setSelectedFlags(new boolean[] {true, false});
        midlet.filterChoice.setSelectedFlags(new boolean[] {true});
        saveAndBack(midlet, form, "Settingsed");
        UserSettings saved = new UserSettings().load();
        assertEquals("5", saved.pageSize);
        assertTrue(saved.byDate && saved.filterOn);
        assertFalse(saved.ascending);
    }

    @Test
    public void notificationsAreSavedOverAnOlderVersionsSettings() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79004445566", "secret2");
        // the store holds only the three settings an older version kept
        try {
            RecordStore.deleteRecordStore("W1_settings");
        } catch (RecordStoreNotFoundException none) {
        }
        RecordStore old = RecordStore.openRecordStore("W1_settings", true);
        for (String value : new String[] {"0", "7", "1"}) {
            // Each value is one record written as its bytes; all are ASCII, so length() equals the
            // byte count.
            old.addRecord(value.getBytes(), 0, value.length());
        }
        old.closeRecordStore();
        open(midlet, 2);
        Form form = AppDriver.waitFor(Form.class);
        midlet.notifyChoice.setSelectedFlags(new boolean[] {true, false, true});
        saveAndBack(midlet, form, "Settingsed");
        UserSettings saved = new UserSettings().load();
        assertTrue(saved.notifyIncoming && !saved.notifyOutgoing && saved.notifyChanges);
        // The saved page size must equal the one in the midlet's config, whatever the older
        // records held.
        assertEquals(W1Midlet.getConfig(midlet).pageSize, saved.pageSize);
    }

    @Test
    public void theLanguageChangesTheTextsAndTheCultureReachesTheBackEnd() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79007778899", "secret3");
        // Entry 3 opens the language list: index 0 gives the Russian texts and index 1 the English
        // ones, as the checks below show.
        open(midlet, 3);
        assertEquals("Язык изменен", pickLanguage(midlet, 0));
        assertEquals("Баланс", Localization.translate("Menu_Balance"));
        assertEquals("ru-RU", W1Midlet.getLanguages(midlet).getCurrent().value);
        // The language list keeps the hyphen form ru-RU, while Localization keeps ru_RU with an
        // underscore.
        assertEquals("ru_RU", Localization.currentLocale);
        assertEquals(0, new UserSettings().load().languageIndex);
        // The back end's attributes for this user now carry the chosen culture code.
        assertTrue(ProfileOps.userAttributesXml("79007778899", true).contains("ru-RU"));
        assertEquals("Language changed", pickLanguage(midlet, 1));
        assertTrue(ProfileOps.userAttributesXml("79007778899", true).contains("en-US"));
        // Choosing English replaces the culture; it does not add a second one.
        assertFalse(ProfileOps.userAttributesXml("79007778899", true).contains("ru-RU"));

        // the next user's language is saved in their own Culture attribute
        AppDriver.command(midlet.homeCommand, W1Midlet.getLanguageList(midlet));
        // Logging out and signing in as another user shows that the culture is written for whoever
        // is signed in.
        AppDriver.command(midlet.logoutCommand, AppDriver.waitFor(midlet.mainMenu));
        AppDriver.signIn("79004445566", "secret2");
        open(midlet, 3);
        assertEquals("Language changed", pickLanguage(midlet, 1));
        assertTrue(ProfileOps.userAttributesXml("79004445566", true).contains("en-US"));
    }

    @Test
    public void aWaitScreenShownAgainWithNoNextScreenGoesBackToTheScreenBeforeIt() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        // a wait screen with no task and no next screen, shown again while it is shown
        LoadingScreen wait = new LoadingScreen(Display.getDisplay(midlet));
        Display.getDisplay(midlet).setCurrent(wait);
        Display.getDisplay(midlet).setCurrent(wait);
        // The pause gives the wait screen time to act before the main menu is expected back.
        Thread.sleep(300);
        AppDriver.waitFor(midlet.mainMenu);
    }

    @Test
    public void trafficIsCountedShownAndReset() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        // The traffic entry is opened with the menu's OK command rather than by selection.
        open(midlet, 4, midlet.okCommand);
        Form form = AppDriver.waitFor(Form.class);
        // Item 2 of the form holds the counted traffic, which is not zero after a sign-in.
        assertNotEquals("0.0000", ((StringItem) form.get(2)).getText());
        AppDriver.command(midlet.resetCommand, form);
        // Reset rebuilds the form, so it is waited for again; the check below reads
        // midlet.trafficForm.
        form = AppDriver.waitFor(Form.class);
        assertEquals("0", TrafficCounter.totalTraffic);
        // After reset the text is plain 0, not the four-decimal form compared above.
        assertEquals("0", ((StringItem) midlet.trafficForm.get(2)).getText());
    }
}
