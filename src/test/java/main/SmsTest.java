/*
 * Tests the SMS screens: sending at once or after a price check, the paged history, and message
 * templates, all checked against users in backend.State. openSms sets the static midlet field and
 * every helper reads it, so each test begins with openSms. The history List is rebuilt on every
 * load. For that reason reload and fresh wait for a List that differs from the one seen before the
 * command and is also current. The page size is a string in the midlet's config and is set before
 * the history opens.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.State;
import java.math.BigDecimal;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Test;
import unnamed.AuthManager;
import unnamed.Localization;
import unnamed.TemplateStore;

public class SmsTest {
    /**
     * Set by openSms and read by every helper below, so openSms must run first.
     */
    private static W1Midlet midlet;

    /** Signs in, opens the SMS history and waits for it; the page size is set first. */
    private static List openSms(String login, String password, String pageSize) throws Exception {
        midlet = AppDriver.signIn(login, password);
        // Set before the history opens, so its first page already uses this size.
        W1Midlet.getConfig(midlet).pageSize = pageSize;
        // The list from before opening is kept so fresh can tell when a new page has been built.
        List old = midlet.smsHistory;
        AppDriver.openMenu(9);
        return fresh(old);
    }

    /** Waits for a page of the history built after the given one. */
    private static List fresh(List old) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 s, until a List other than old is both stored
        // and on screen, then hands over to waitFor.
        for (int i = 0; i < 400 && (midlet.smsHistory == old || AppDriver.current() != midlet.smsHistory); i++) {
            Thread.sleep(25);
        }
        return AppDriver.waitFor(midlet.smsHistory);
    }

    private static List reload(javax.microedition.lcdui.Command command) throws InterruptedException {
        List old = AppDriver.waitFor(midlet.smsHistory);
        // The command rebuilds the history, so the new page is found by comparing against old.
        AppDriver.command(command, old);
        return fresh(old);
    }

    private static String compose(String phone, String text, boolean price) throws Exception {
        AppDriver.command(midlet.newSmsCommand, AppDriver.waitFor(midlet.smsHistory));
        AppDriver.waitFor(midlet.smsForm);
        midlet.smsPhoneField.setString(phone);
        midlet.smsTextField.setString(text);
        // With price set, the command asks for the price first; otherwise the SMS is sent at once.
        AppDriver.command(price ? midlet.priceSmsCommand : midlet.sendSmsCommand, midlet.smsForm);
        // The alert is left open; each caller dismisses it.
        return AppDriver.alertText();
    }

    /**
     * Dismisses the alert, waits for the screen it came from and leaves that screen with the back
     * command.
     */
    private static void backToHistory(Displayable from) throws Exception {
        AppDriver.dismiss();
        AppDriver.waitFor(from);
        AppDriver.command(midlet.backCommand, from);
    }

    @Test
    public void anSmsIsSentAtOnceAndAnEmptyOneIsRefused() throws Exception {
        int before = openSms("79001112233", "secret1", "10").size();
        // An empty text is refused before anything is sent.
        assertEquals("Empty message!", compose("79110000001", "", false));
        AppDriver.dismiss();
        AppDriver.command(midlet.backCommand, AppDriver.waitFor(midlet.smsForm));
        assertEquals(Localization.translate("SmsWasCreated"), compose("79110000001", "Hi Anna", false));
        // The back end's free SMS count for this user is 9 after the send.
        assertEquals(9, State.user("79001112233").smsLeft);
        backToHistory(midlet.smsForm);
        List list = reload(midlet.smsRefreshCommand);
        assertEquals(before + 1, list.size());
        // The new SMS is first in the list, shown as phone, colon, text.
        assertEquals("79110000001: Hi Anna", list.getString(0));
    }

    @Test
    public void aPreparedSmsShowsItsPriceAndIsSentOrDropped() throws Exception {
        openSms("79004445566", "secret2", "10");
        // With no free SMS left, this one has a price and goes through the price alert.
        State.user("79004445566").smsLeft = 0;
        // an expired session is renewed and the draft created, then sent, all the same
        State.expire(AuthManager.userAuth.sessionKey);
        String text = compose("79110000002", "Paid one", true);
        // The price is 1.50 in currency 643, the same currency whose balance is checked below.
        assertTrue(text, text.startsWith(Localization.translate("Sms_Price") + ": 1.50 (643)"));
        State.expire(AuthManager.userAuth.sessionKey);
        // OK on the price alert sends the draft; the session was expired again, so sending must
        // renew it as well.
        AppDriver.command(midlet.okCommand, midlet.smsPriceAlert);
        // Waits up to about 10 s for the price alert to give way to the result alert.
        for (int i = 0; i < 400 && AppDriver.current() == midlet.smsPriceAlert; i++) {
            Thread.sleep(25);
        }
        assertEquals(Localization.translate("SmsWasCreated"), AppDriver.alertText());
        // The 1.50 price is taken from the balance: 500.00 minus 1.50 leaves 498.50.
        assertEquals(new BigDecimal("498.50"), State.user("79004445566").balance("643").amount);
        // Once the SMS is sent, the store keeps no draft.
        assertNull(W1Midlet.getSmsStore(midlet).draft);

        // a confirmed SMS returns to the history
        AppDriver.dismiss();
        AppDriver.command(midlet.newSmsCommand, AppDriver.waitFor(midlet.smsHistory));
        AppDriver.waitFor(midlet.smsForm);
        midlet.smsTextField.setString("Dropped one");
        AppDriver.command(midlet.priceSmsCommand, midlet.smsForm);
        AppDriver.alertText();
        // Cancel on the price alert drops the draft and returns to the form.
        AppDriver.command(midlet.cancelCommand, midlet.smsPriceAlert);
        AppDriver.waitFor(midlet.smsForm);
        assertNull(W1Midlet.getSmsStore(midlet).draft);
        AppDriver.command(midlet.backCommand, midlet.smsForm);
        List list = reload(midlet.smsRefreshCommand);
        // Only the paid SMS is in the history; the dropped one was never sent.
        assertEquals(1, list.size());
        assertEquals("79110000002: Paid one", list.getString(0));
    }

    @Test
    public void theHistoryIsReadPageByPageAndAnSmsIsDeleted() throws Exception {
        // A page size of 2 spreads the three SMS below over two pages.
        List list = openSms("79007778899", "secret3", "2");
        for (int i = 1; i <= 3; i++) {
            compose("7911000000" + i, "Note " + i, false);
            AppDriver.dismiss();
            AppDriver.waitFor(midlet.smsForm);
            AppDriver.command(midlet.backCommand, midlet.smsForm);
        }
        // an expired session is renewed and the page asked again
        State.expire(AuthManager.userAuth.sessionKey);
        list = reload(midlet.smsRefreshCommand);
        // Three SMS at two per page give two pages, with the newest first.
        assertEquals("SMS 1/2", list.getTitle());
        assertEquals("79110000003: Note 3", list.getString(0));
        list = reload(midlet.smsNextCommand);
        assertEquals("SMS 2/2", list.getTitle());
        // Page 2 holds the one remaining SMS.
        assertEquals(1, list.size());
        list = reload(midlet.smsPreviousCommand);
        // Going back shows page 1 again, with Note 2 in row 1.
        assertEquals("79110000002: Note 2", list.getString(1));

        list.setSelectedIndex(1, true);
        AppDriver.command(midlet.smsDeleteCommand, list);
        assertEquals(Localization.translate("SuccesfulDelete"), AppDriver.alertText());
        AppDriver.dismiss();
        // After the delete the rebuilt page is awaited; it holds only Note 3.
        list = fresh(list);
        assertEquals(1, list.size());
        assertEquals("79110000003: Note 3", list.getString(0));
    }

    @Test
    public void aHistoryThatGrewSinceItWasReadOpensEachOfItsPages() throws Exception {
        // A new user, so the history starts empty.
        State.addUser("79077700001", "pw");
        openSms("79077700001", "pw", "1");
        try {
            for (int i = 1; i <= 4; i++) {
                if (i == 3) {
                    // Reloading before the third SMS means the history is read with two SMS, which
                    // at one per page count as two pages.
                    reload(midlet.smsRefreshCommand);
                }
                compose("7911000000" + i, "Note " + i, false);
                AppDriver.dismiss();
                AppDriver.waitFor(midlet.smsForm);
                AppDriver.command(midlet.backCommand, midlet.smsForm);
            }
            // the history was read with two SMS; the third page was not counted then
            reload(midlet.smsNextCommand);
            // Two Next steps from page 1 reach page 3, which was not counted at the last read. The
            // title shows four pages, and the page holds Note 2, the third newest.
            List list = reload(midlet.smsNextCommand);
            assertEquals("SMS 3/4", list.getTitle());
            assertEquals("79110000002: Note 2", list.getString(0));
        } finally {
            // Put back to 10 even on failure, since later tests may use the same config.
            W1Midlet.getConfig(midlet).pageSize = "10";
        }
    }

    @Test
    public void templatesAreSavedListedUsedAndDeleted() throws Exception {
        openSms("79001112233", "secret1", "10");
        AppDriver.command(midlet.newSmsCommand, AppDriver.waitFor(midlet.smsHistory));
        AppDriver.waitFor(midlet.smsForm);
        midlet.smsTextField.setString("");
        // An empty text cannot be saved as a template, just as an empty SMS cannot be sent.
        AppDriver.command(midlet.saveTemplateCommand, midlet.smsForm);
        assertEquals("Empty message!", AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.smsForm);
        midlet.smsTextField.setString("See you at the usual place tonight");
        AppDriver.command(midlet.saveTemplateCommand, midlet.smsForm);
        assertEquals(Localization.translate("SuccesfulSave"), AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.smsForm);
        // The text is cleared so the check below shows the text came from the template.
        midlet.smsTextField.setString("");

        AppDriver.command(midlet.templatesCommand, AppDriver.waitFor(midlet.smsForm));
        List templates = AppDriver.waitFor(midlet.templateList);
        int count = templates.size();
        // The new template is last, and its label is cut to 20 characters plus "...": "See you at
        // the usual" is exactly 20.
        assertEquals("See you at the usual...", templates.getString(count - 1));
        templates.setSelectedIndex(count - 1, true);
        // Selecting a template fills the SMS text with its whole text, not the shortened label.
        AppDriver.command(List.SELECT_COMMAND, templates);
        AppDriver.waitFor(midlet.smsForm);
        assertEquals("See you at the usual place tonight", midlet.smsTextField.getString());

        AppDriver.command(midlet.templatesCommand, midlet.smsForm);
        templates = AppDriver.waitFor(midlet.templateList);
        templates.setSelectedIndex(count - 1, true);
        // Delete on the template list removes the selected template; both the list and
        // TemplateStore's records drop by one.
        AppDriver.command(midlet.smsDeleteCommand, templates);
        templates = AppDriver.waitFor(midlet.templateList);
        assertEquals(count - 1, templates.size());
        assertEquals(count - 1, new TemplateStore().loadTemplates().length);
    }
}
